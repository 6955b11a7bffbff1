package br.com.zalrerix.tog.skill.spear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.client.hud.SkillKeyMappings;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.registry.TogRegistries;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * J28: a Spear Bearer draws the class spear from the pipe (hotbar 1 in ability mode), arms Trajectory Calculation
 * and Piercing Throw on it (2, 3), charges a throw with the use key and lets go: a TrainingSpearEntity carrying both
 * enhancements flies and hits the zombie ahead.
 */
class TrainingSpearThrowTest {
    @Test
    void drawEnhanceAndThrowTheSpear(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            DestinyPlayerMoves.choosePositions(launcher, dev, "spear_bearer", "fisherman");
            ServerLevel level = dev.m_284548_();
            dev.m_146922_(0.0F);                                     // facing +Z
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            zombie.m_7678_(dev.m_20185_(), dev.m_20186_(), dev.m_20189_() + 6.0, 180.0F, 0.0F);
            zombie.m_21557_(true);
            zombie.m_20242_(true);
            level.m_7967_(zombie);
            float health = zombie.m_21223_();
            Minecraft client = Minecraft.m_91087_();
            press(client, SkillKeyMappings.ABILITY_MODE.getKey().value());
            launcher.tick(2);

            press(client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            List<ItemStack> items = dev.m_150109_().f_35974_;
            int slot = IntStream.range(0, 9).filter(i -> items.get(i).m_150930_(TogRegistries.SPEAR_BEARER_CLASS_WEAPON.get()))
                    .findFirst().orElseThrow();
            dev.m_150109_().f_35977_ = slot;                          // the player scrolls to the spear
            ItemStack spear = dev.m_21205_();
            press(client, GLFW.GLFW_KEY_2);
            launcher.tick(3);
            press(client, GLFW.GLFW_KEY_3);
            launcher.tick(3);
            assertEquals(Set.of(SpearModifier.TRAJECTORY_CALCULATION, SpearModifier.PIERCING_THROW),
                    SpearEnhancementState.activeModifiers(spear, level.m_46467_()));

            dev.f_8941_.m_6261_(dev, level, spear, InteractionHand.MAIN_HAND);
            launcher.tick(TrainingSpearBallistics.FULL_CHARGE_TICKS);
            dev.m_21253_();
            List<TrainingSpearEntity> thrown = level.m_6443_(TrainingSpearEntity.class,
                    new AABB(dev.m_20183_()).m_82400_(16), entity -> true);
            assertEquals(1, thrown.size());
            int flags = thrown.get(0).modifierFlags();
            assertTrue(SpearModifier.has(flags, SpearModifier.TRAJECTORY_CALCULATION)
                    && SpearModifier.has(flags, SpearModifier.PIERCING_THROW));
            assertTrue(dev.m_21205_().m_41619_(), "the thrown spear stays in hand");
            launcher.tick(10);
            assertTrue(zombie.m_21223_() < health, "the spear missed: " + zombie.m_21223_());
        } finally {
            launcher.stop();
        }
    }

    private static void press(Minecraft client, int key) {
        client.key(key, GLFW.GLFW_PRESS, 0);
        client.key(key, GLFW.GLFW_RELEASE, 0);
    }
}
