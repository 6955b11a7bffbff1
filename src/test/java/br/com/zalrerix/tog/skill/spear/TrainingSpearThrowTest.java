package br.com.zalrerix.tog.skill.spear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.dialogue.CinematicDialogueScreen;
import br.com.zalrerix.tog.client.hud.SkillKeyMappings;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.skill.ClassXpService;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.skill.SkillUnlockResult;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * A Spear Bearer draws the class spear from the pipe (hotbar 1 in ability mode), arms Trajectory Calculation
 * and Piercing Throw on it (2, 3), charges a throw with the use key, its predicted path drawn, and lets go: a
 * TrainingSpearEntity carrying both enhancements flies and hits the zombie ahead. Later, on Floor Two with Lighthouse Correction armed, a throw at a
 * wall ricochets back.
 */
class TrainingSpearThrowTest {
    @Test
    void drawEnhanceThrowAndRicochet(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            DestinyPlayerMoves.choosePositions(launcher, dev, "spear_bearer", "fisherman");
            ServerLevel level = dev.m_284548_();
            dev.m_146922_(0.0F);                                     // facing +Z
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            // Six blocks ahead along +Z, in the line of the throw.
            zombie.m_7678_(dev.m_20185_(), dev.m_20186_(), dev.m_20189_() + 6.0, 180.0F, 0.0F);
            zombie.m_21557_(true);
            zombie.m_20242_(true);
            level.m_7967_(zombie);
            // Taken before the throw, to show the hit below.
            float health = zombie.m_21223_();
            Minecraft client = Minecraft.m_91087_();
            press(launcher, client, SkillKeyMappings.ABILITY_MODE.getKey().value());
            launcher.tick(2);

            // Hotbar 1 in ability mode draws the class spear from the pipe.
            press(launcher, client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            ItemStack spear = holdSpear(launcher, client, dev);
            press(launcher, client, GLFW.GLFW_KEY_2);
            launcher.tick(3);
            press(launcher, client, GLFW.GLFW_KEY_3);
            launcher.tick(3);
            // Both enhancements must be active at the current game time; the check takes the time,
            // so modifiers can lapse.
            assertEquals(Set.of(SpearModifier.TRAJECTORY_CALCULATION, SpearModifier.PIERCING_THROW),
                    SpearEnhancementState.activeModifiers(spear, level.m_46467_()));

            // Held back with the use key, the drawn spear shows its predicted path; let go, it flies.
            client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
            // Held for FULL_CHARGE_TICKS so the throw is fully charged.
            launcher.tick(TrainingSpearBallistics.FULL_CHARGE_TICKS);
            // Reset so any vertices counted come from this one frame, which must draw the
            // predicted path.
            client.m_91269_().m_110104_().endedVertices = 0;
            client.render(0.0F, 0, 0);
            assertTrue(client.m_91269_().m_110104_().endedVertices > 0);
            client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
            launcher.tick(1);
            // Exactly one spear within 16 blocks of the player.
            List<TrainingSpearEntity> thrown = level.m_6443_(TrainingSpearEntity.class,
                    new AABB(dev.m_20183_()).m_82400_(16), entity -> true);
            assertEquals(1, thrown.size());
            int flags = thrown.get(0).modifierFlags();
            assertTrue(SpearModifier.has(flags, SpearModifier.TRAJECTORY_CALCULATION)
                    && SpearModifier.has(flags, SpearModifier.PIERCING_THROW));
            assertTrue(dev.m_21205_().m_41619_(), "the thrown spear stays in hand");
            // Ten ticks for the spear to cover the six blocks to the zombie.
            launcher.tick(10);
            assertTrue(zombie.m_21223_() < health, "the spear missed: " + zombie.m_21223_());

            // Floor Two's third chapter and 4000 XP; tier-III position skills have no unlock step in play, so the
            // skill service's unlock stands in for it. Lighthouse Correction (slot 7) makes the next throw bounce
            // off the wall ahead.
            assertTrue(TowerPlayerService.confirmFloorTwoArrival(dev) && TowerPlayerService.advanceFloorTwoChapter2(dev)
                    && TowerPlayerService.advanceFloorTwoChapter3(dev));
            launcher.tick(100);
            // The 4000 XP the unlock below needs, awarded raw.
            ClassXpService.awardRaw(dev, 4000L);
            ResourceLocation correction = new ResourceLocation("tog_ascension", "spear_lighthouse_correction");
            assertEquals(SkillUnlockResult.UNLOCKED, SkillService.INSTANCE.unlock(dev, correction));
            // Index 6 is the slot that hotbar key 7 uses below.
            TogNetwork.sendSkillAssignment(6, correction);
            // The first spear was thrown, so the spear is drawn from the pipe again.
            press(launcher, client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            holdSpear(launcher, client, dev);
            press(launcher, client, GLFW.GLFW_KEY_7);
            launcher.tick(3);
            assertTrue(SpearEnhancementState.activeModifiers(dev.m_21205_(), dev.m_284548_().m_46467_())
                    .contains(SpearModifier.LIGHTHOUSE_CORRECTION));
            // Faced straight ahead again, so the throw runs level into the wall along +Z.
            dev.m_146922_(0.0F);
            dev.m_146926_(0.0F);
            // A 5×5 stone face five blocks ahead, centred on the throw line, so the level throw is
            // sure to hit it.
            BlockPos wall = BlockPos.m_274561_(dev.m_20185_(), dev.m_20188_(), dev.m_20189_() + 5.0);
            for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++) {         // a stone wall ahead
                dev.m_284548_().m_46597_(wall.m_7918_(dx, dy, 0), Blocks.f_50069_.m_49966_());
            }
            client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
            launcher.tick(TrainingSpearBallistics.FULL_CHARGE_TICKS);
            client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
            launcher.tick(1);
            TrainingSpearEntity bouncing = dev.m_284548_().m_6443_(TrainingSpearEntity.class,
                    new AABB(dev.m_20183_()).m_82400_(8), entity -> !entity.m_213877_()).get(0);
            launcher.tick(6);
            // The ricochet count is read from the spear's saved tag; above 0 after six ticks means
            // it bounced off the wall.
            CompoundTag saved = new CompoundTag();
            bouncing.m_7380_(saved);
            assertTrue(saved.m_128451_("TogWallRicochets") > 0, "no ricochet: " + saved);
        } finally {
            launcher.stop();
        }
    }

    /** Out of ability mode, the player picks the class spear's hotbar slot with its number key; the spear in hand. */
    private static ItemStack holdSpear(StandInLauncher launcher, Minecraft client, ServerPlayer dev) {
        List<ItemStack> items = dev.m_150109_().f_35974_;
        // The first of hotbar slots 0–8 that holds the class spear; if none does, the test fails.
        int slot = IntStream.range(0, 9)
                .filter(i -> items.get(i).m_150930_(TogRegistries.SPEAR_BEARER_CLASS_WEAPON.get())).findFirst().orElseThrow();
        // Ability mode is switched off so the number key picks the slot, then back on so later
        // keys use skills.
        press(launcher, client, SkillKeyMappings.ABILITY_MODE.getKey().value());
        launcher.tick(2);
        // GLFW's codes for keys 1–9 run in sequence, so GLFW_KEY_1 + slot is that slot's key.
        press(launcher, client, GLFW.GLFW_KEY_1 + slot);
        launcher.tick(2);
        press(launcher, client, SkillKeyMappings.ABILITY_MODE.getKey().value());
        launcher.tick(2);
        return dev.m_21205_();
    }

    private static void press(StandInLauncher launcher, Minecraft client, int key) {
        while (client.f_91080_ instanceof CinematicDialogueScreen) FloorOnePlayerMoves.read(launcher);   // the story speaks
        client.key(key, GLFW.GLFW_PRESS, 0);
        client.key(key, GLFW.GLFW_RELEASE, 0);
    }
}
