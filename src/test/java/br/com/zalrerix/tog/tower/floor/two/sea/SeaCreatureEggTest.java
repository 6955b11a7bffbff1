/*
 * Hatches every registered sea spawn egg and the eel egg by using each one on the ground in front
 * of a logged-in player, lets the server tick, and then checks each hatched creature's maximum
 * health, its target and how many distinct kinds appeared. A second part spawns an exit bubble and
 * a test ball next to the same player, checks that the player's interaction with the bubble is
 * refused, and checks that neither entity can be found by its UUID after more ticks. The private
 * helpers hold the shared steps: `hatch` does the item use with a fresh stack, and `place`
 * positions an entity and adds it to the level.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.zalrerix.tog.entity.WhiteSteelEelEntity;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneTestBallEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player's six sea eggs and the Eel egg hatch lasting creatures, the three predators hunt the player and the
 * three passive kinds do not; an exit bubble outside a captured session refuses the player, and it and an unbound
 * test ball vanish.
 */
class SeaCreatureEggTest {
    @Test
    void eggCreaturesHuntOrIdleAndStrayBubbleAndBallVanish(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(false);
        launcher.startServer(dir.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        ServerLevel level = dev.m_284548_();
        BlockPos ground = dev.m_20183_().m_7495_();

        List<? extends Item> eggs = TogRegistries.SEA_SHINHEUH_SPAWN_EGGS.stream().map(egg -> egg.get()).toList();
        // Eggs are spread 4 blocks apart along x from offset -10 and 8 blocks along z, so for i =
        // 0..5 the offsets are -10, -6, -2, 2, 6, 10 and no two eggs land on the same cell; the
        // eel egg goes 8 blocks the other way along z.
        for (int i = 0; i < eggs.size(); i++) hatch(dev, eggs.get(i), ground.m_7918_(4 * i - 10, 0, 8));
        hatch(dev, TogRegistries.WHITE_STEEL_EEL_SPAWN_EGG.get(), ground.m_7918_(0, 0, -8));
        // The 25 ticks run before any target is read, so the predators have ticks in which to pick
        // the player.
        launcher.tick(25);

        // A box 30 blocks each way around the ground block is wider than the ±10 x and ±8 z
        // spread, so every hatched creature is counted.
        AABB area = new AABB(ground).m_82400_(30.0);
        List<FloorTwoSeaShinheuhEntity> creatures = level.m_45976_(FloorTwoSeaShinheuhEntity.class, area);
        assertEquals(6, creatures.size());
        for (FloorTwoSeaShinheuhEntity creature : creatures) {
            // The 0.001 tolerance absorbs float rounding when the kind's health is compared with
            // the entity's maximum health.
            assertEquals(creature.kind().health(), creature.m_21233_(), 0.001);
            // Aggressive kinds must target the player and passive kinds must have no target; the
            // kind's name is the failure message, so a failure shows which kind was wrong.
            assertEquals(creature.kind().aggressive() ? dev : null, creature.m_5448_(), creature.kind().name());
        }
        // Together with the count of six, this check means that no kind was missed.
        assertEquals(SeaShinheuhKind.values().length,
                creatures.stream().map(FloorTwoSeaShinheuhEntity::kind).distinct().count());
        assertEquals(1, level.m_45976_(WhiteSteelEelEntity.class, area).size());

        FloorTwoExitBubbleEntity bubble = TogRegistries.FLOOR_TWO_EXIT_BUBBLE.get().m_20615_(level);
        FloorOneTestBallEntity ball = TogRegistries.FLOOR_ONE_TEST_BALL.get().m_20615_(level);
        place(level, bubble, dev.m_20182_().m_82520_(1.0, 0.0, 0.0));
        place(level, ball, dev.m_20182_().m_82520_(0.0, 0.0, 2.0));
        // The bubble sits one block from the player, and using it outside a captured session must
        // not report a consumed action.
        assertFalse(dev.m_36157_(bubble, InteractionHand.MAIN_HAND).m_19077_());
        launcher.tick(42);
        // A UUID lookup that returns null means the entity is no longer in the level after the 42
        // ticks.
        assertNull(level.m_8791_(bubble.m_20148_()));
        assertNull(level.m_8791_(ball.m_20148_()));
        launcher.stop();
    }

    private static void hatch(ServerPlayer player, Item egg, BlockPos on) {
        ItemStack stack = new ItemStack(egg);
        // The egg is put in the main hand because the use call reads the hand named in it.
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_7179_(player, player.m_9236_(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(on), Direction.UP, on, false));
        // Emptying the hand afterwards keeps the player from holding a used or leftover egg into
        // the next hatch or the bubble interaction.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    private static void place(ServerLevel level, Entity entity, Vec3 at) {
        // Yaw and pitch are set to zero so that each placed entity starts facing the same way
        // before it is added.
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        level.m_7967_(entity);
    }
}
