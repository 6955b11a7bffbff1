package br.com.zalrerix.tog.skill.lighthouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.skill.SkillUseStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** J26: a Light Bearer viewing through the lighthouse holds "right" at yaw 0; the lighthouse goes toward -X. */
class LighthouseStrafeTest {
    @Test
    void strafeRightAtYawZeroMovesLighthouseTowardMinusX(@TempDir Path dir) throws Exception {
        File world = dir.resolve("world").toFile();
        // Dev's saved profile: Light Bearer / Fisherman, positions chosen, tower powers usable in the overworld.
        CompoundTag profile = new CompoundTag();
        profile.m_128405_("dataVersion", 9);
        profile.m_128359_("storyStage", "positions_chosen");
        profile.m_128359_("primaryPositionId", "tog_ascension:light_bearer");
        profile.m_128359_("secondaryPositionId", "tog_ascension:fisherman");
        profile.m_128379_("overworldTowerPowersUnlocked", true);
        CompoundTag caps = new CompoundTag();
        caps.m_128365_("tog_ascension:player_data", profile);
        CompoundTag player = new CompoundTag();
        player.m_128359_("Dimension", "minecraft:overworld");
        player.m_128365_("ForgeCaps", caps);
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        new File(world, "playerdata").mkdirs();
        NbtIo.m_128944_(player, new File(world, "playerdata/" + id + ".dat"));

        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(world, false);
        ServerPlayer dev = launcher.login("Dev", 4);
        dev.m_146922_(0.0F);
        assertEquals(SkillUseStatus.SUCCESS, SkillService.INSTANCE.tryUse(dev,
                new ResourceLocation("tog_ascension", "light_deploy_lighthouse")).status());
        assertEquals(SkillUseStatus.SUCCESS, SkillService.INSTANCE.tryUse(dev,
                new ResourceLocation("tog_ascension", "light_remote_view")).status());
        launcher.tick(2);
        LighthouseEntity lighthouse = LighthouseService.resolveForRemoteView(dev);
        assertNotNull(lighthouse);
        double x = lighthouse.m_20185_();
        double z = lighthouse.m_20189_();

        // The player holds the "right" movement key (D); the camera controller sends it as strafe +1.
        Minecraft.m_91087_().key(GLFW.GLFW_KEY_D, GLFW.GLFW_PRESS, 0);
        launcher.tick(12);
        assertTrue(LighthouseSessionService.isViewing(dev));
        assertTrue(lighthouse.m_20185_() < x - 1.0, "x " + x + " -> " + lighthouse.m_20185_());
        assertEquals(z, lighthouse.m_20189_(), 0.1);
        launcher.stop();
    }
}
