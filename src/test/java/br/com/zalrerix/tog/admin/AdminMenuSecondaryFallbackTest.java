package br.com.zalrerix.tog.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.screen.AdminRpgScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J32: the seal's menu for a saved profile whose primary is the second position offers another secondary. */
class AdminMenuSecondaryFallbackTest {
    @Test
    void unchangedCommitKeepsPrimaryAndOffersFirstPositionAsSecondary(@TempDir Path dir) throws Exception {
        File world = dir.resolve("world").toFile();
        // Dev's saved profile: primary spear_bearer (the second position), no secondary.
        CompoundTag profile = new CompoundTag();
        profile.m_128405_("dataVersion", 9);
        profile.m_128359_("primaryPositionId", AdminCharacterCatalog.POSITIONS.get(1).toString());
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
        launcher.runCommand(dev, "/tog admin tool give Dev");
        dev.f_8941_.m_6261_(dev, dev.m_9236_(), dev.m_21205_(), InteractionHand.MAIN_HAND);
        launcher.tick(2);

        Minecraft client = Minecraft.m_91087_();
        assertInstanceOf(AdminRpgScreen.class, client.f_91080_);
        Button confirm = client.f_91080_.m_6702_().stream()
                .filter(child -> child instanceof Button button
                        && button.m_6035_().equals(Component.m_237115_("screen.tog_ascension.admin_rpg.confirm")))
                .map(Button.class::cast).findFirst().orElseThrow();
        client.click(confirm.m_252754_() + 2, confirm.m_252907_() + 2, 0);
        launcher.tick(2);

        ITowerPlayerData data = TowerPlayerService.find(dev).orElseThrow();
        assertEquals(Optional.of(AdminCharacterCatalog.POSITIONS.get(1)), data.primaryPositionId());
        assertEquals(Optional.of(AdminCharacterCatalog.POSITIONS.get(0)), data.secondaryPositionId());
        launcher.stop();
    }
}
