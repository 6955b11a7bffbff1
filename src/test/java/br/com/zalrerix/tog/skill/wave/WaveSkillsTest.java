package br.com.zalrerix.tog.skill.wave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.dialogue.CinematicDialogueScreen;
import br.com.zalrerix.tog.client.hud.SkillKeyMappings;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.ClassXpService;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.skill.SkillUnlockResult;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * A Wave Controller on Floor One (ability mode) charges a baang with hotbar 1 and releases it with a second
 * press; the homing bolts hurt the zombie ahead, and seen in third person (F5) the caster is drawn holding it.
 * Hotbar 2 turns shinsoo reinforcement (flight) on and off. With Floor Two reached and 2000 XP, Shinsoo Rain and
 * Second Baang unlocked and slotted (7, 8): Second Baang opens a 600-tick window with one more bolt per baang, then
 * closes; rain falls; hotbar 3 manifests the orb.
 */
class WaveSkillsTest {
    @Test
    void baangReinforcementModeWindowRainAndOrb(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            DestinyPlayerMoves.choosePositions(launcher, dev, "wave_controller", "fisherman");
            ServerLevel level = dev.m_284548_();
            dev.m_146922_(0.0F);                                     // facing +Z
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            zombie.m_7678_(dev.m_20185_() + 0.7, dev.m_20186_(), dev.m_20189_() + 7.0, 180.0F, 0.0F);
            zombie.m_21557_(true);
            level.m_7967_(zombie);
            float health = zombie.m_21223_();
            Minecraft client = Minecraft.m_91087_();
            press(launcher, client, SkillKeyMappings.ABILITY_MODE.getKey().value());
            launcher.tick(2);

            float[] drawnRightArmPitch = {Float.NaN};
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                    (RenderPlayerEvent.Post event) -> drawnRightArmPitch[0] = event.getRenderer().m_7200_().f_102811_.f_104203_);
            press(launcher, client, GLFW.GLFW_KEY_F5);

            int bolts = baang(launcher, client, dev);
            assertTrue(bolts > 0);
            assertEquals(-1.46F, drawnRightArmPitch[0], 1.0E-4F, "the casting pose was not drawn");
            launcher.tick(40);
            assertTrue(zombie.m_21223_() < health, "the bolts missed: " + zombie.m_21223_());

            press(launcher, client, GLFW.GLFW_KEY_2);
            launcher.tick(3);
            assertTrue(dev.m_150110_().f_35936_);
            press(launcher, client, GLFW.GLFW_KEY_2);
            launcher.tick(3);
            assertFalse(dev.m_150110_().f_35936_);

            // Floor Two reached (the story takes the player there; its dialogues are read as they come) and 2000 XP;
            // tier-II position skills have no unlock step in play, so the skill service's unlock stands in for it.
            assertTrue(TowerPlayerService.confirmFloorTwoArrival(dev));
            launcher.tick(40);
            ClassXpService.awardRaw(dev, 2000L);
            for (String skill : List.of("wave_shinsoo_rain", "wave_second_baang")) {
                assertEquals(SkillUnlockResult.UNLOCKED, SkillService.INSTANCE.unlock(dev, id(skill)));
            }
            TogNetwork.sendSkillAssignment(6, id("wave_shinsoo_rain"));
            TogNetwork.sendSkillAssignment(7, id("wave_second_baang"));
            launcher.tick(100);                                      // the baang cooldown and its bolts run out
            press(launcher, client, GLFW.GLFW_KEY_8);
            launcher.tick(3);
            assertEquals(bolts + 1, baang(launcher, client, dev));
            launcher.tick(600);                                      // the Second Baang window closes
            assertEquals(bolts, baang(launcher, client, dev));

            press(launcher, client, GLFW.GLFW_KEY_7);
            launcher.tick(3);
            assertEquals(1, around(dev, ShinsooRainEntity.class, 12).size());
            press(launcher, client, GLFW.GLFW_KEY_3);
            launcher.tick(3);
            assertEquals(ShinsooOrbEntity.MODE_ORBITAL_CORE, around(dev, ShinsooOrbEntity.class, 8).get(0).mode());
        } finally {
            launcher.stop();
        }
    }

    /** Charges a baang (hotbar 1), draws a frame, waits for the charge, releases it (1 again); the number of bolts let go. */
    private static int baang(StandInLauncher launcher, Minecraft client, ServerPlayer dev) {
        press(launcher, client, GLFW.GLFW_KEY_1);
        launcher.tick(3);
        List<ShinsooOrbEntity> charge = around(dev, ShinsooOrbEntity.class, 8);
        assertEquals(ShinsooOrbEntity.MODE_CHARGED_BAANG, charge.get(0).mode());
        client.render(0.0F, 0, 0);
        launcher.tick(charge.get(0).castTicks());
        press(launcher, client, GLFW.GLFW_KEY_1);
        launcher.tick(2);
        assertTrue(around(dev, ShinsooOrbEntity.class, 8).isEmpty(), "the charge construct stays");
        return around(dev, ShinsooBaangEntity.class, 16).size();
    }

    private static <T extends Entity> List<T> around(ServerPlayer dev, Class<T> type, double range) {
        return dev.m_284548_().m_6443_(type, new AABB(dev.m_20183_()).m_82400_(range), entity -> !entity.m_213877_());
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("tog_ascension", path);
    }

    private static void press(StandInLauncher launcher, Minecraft client, int key) {
        while (client.f_91080_ instanceof CinematicDialogueScreen) FloorOnePlayerMoves.read(launcher);   // the story speaks
        client.key(key, GLFW.GLFW_PRESS, 0);
        client.key(key, GLFW.GLFW_RELEASE, 0);
    }
}
