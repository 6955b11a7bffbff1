package br.com.zalrerix.tog.skill.wave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.client.hud.SkillKeyMappings;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * J27: a Wave Controller on Floor One charges a baang (hotbar 1), releases it with a second press and the homing
 * bolts hurt the zombie ahead; hotbar 2 turns shinsoo reinforcement (flight) on and off; hotbar 3 manifests the orb.
 */
class WaveSkillsTest {
    @Test
    void baangReinforcementAndOrb(@TempDir Path dir) {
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
            press(client, SkillKeyMappings.ABILITY_MODE.getKey().value());
            launcher.tick(2);

            press(client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            List<ShinsooOrbEntity> charge = orbs(level, dev);
            assertEquals(1, charge.size());
            assertEquals(ShinsooOrbEntity.MODE_CHARGED_BAANG, charge.get(0).mode());
            launcher.tick(charge.get(0).castTicks());
            press(client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            assertTrue(orbs(level, dev).isEmpty(), "the charge construct stays");
            assertFalse(level.m_6443_(ShinsooBaangEntity.class, new AABB(dev.m_20183_()).m_82400_(16), b -> true).isEmpty());
            launcher.tick(40);
            assertTrue(zombie.m_21223_() < health, "the bolts missed: " + zombie.m_21223_());

            press(client, GLFW.GLFW_KEY_2);
            launcher.tick(3);
            assertTrue(dev.m_150110_().f_35936_);
            press(client, GLFW.GLFW_KEY_2);
            launcher.tick(3);
            assertFalse(dev.m_150110_().f_35936_);

            press(client, GLFW.GLFW_KEY_3);
            launcher.tick(3);
            assertEquals(ShinsooOrbEntity.MODE_ORBITAL_CORE, orbs(level, dev).get(0).mode());
        } finally {
            launcher.stop();
        }
    }

    private static List<ShinsooOrbEntity> orbs(ServerLevel level, ServerPlayer dev) {
        return level.m_6443_(ShinsooOrbEntity.class, new AABB(dev.m_20183_()).m_82400_(8), orb -> !orb.m_213877_());
    }

    private static void press(Minecraft client, int key) {
        client.key(key, GLFW.GLFW_PRESS, 0);
        client.key(key, GLFW.GLFW_RELEASE, 0);
    }
}
