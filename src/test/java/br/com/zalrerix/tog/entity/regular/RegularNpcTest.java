package br.com.zalrerix.tog.entity.regular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.registry.TogRegistries;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Regular hatched from its egg rolls an identity within the caps, is untouchable by a player outside a
 * tournament, fights a monster with its techniques, goes down instead of dying and is finished after the decision
 * window; tournament squads get one outline colour each, a squadless one its own.
 */
class RegularNpcTest {
    @Test
    void eggRegularRollsFightsGoesDownAndSquadsGetOutlineColours(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(false);
        launcher.startServer(dir.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        ServerLevel level = dev.m_284548_();
        BlockPos ground = dev.m_20183_().m_7495_();
        // A 12-block margin around the block under the player catches the hatched Regular wherever
        // it lands.
        AABB around = new AABB(ground).m_82400_(12.0);

        ItemStack egg = new ItemStack(TogRegistries.REGULAR_SPAWN_EGG.get());
        dev.m_21008_(InteractionHand.MAIN_HAND, egg);
        dev.f_8941_.m_7179_(dev, level, egg, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false));
        List<RegularEntity> hatched = level.m_45976_(RegularEntity.class, around);
        assertEquals(1, hatched.size());
        RegularEntity regular = hatched.get(0);
        // Rolled health may vary but never exceeds MAX_HEALTH_CAP.
        assertTrue(regular.m_21233_() <= RegularEntity.MAX_HEALTH_CAP);
        assertFalse(regular.m_21205_().m_41619_()); // its position's class weapon

        // Outside a tournament a player's blow is refused by the battle rules.
        dev.m_5706_(regular);
        // Health still at maximum shows the player's blow was refused outside a tournament.
        assertEquals(regular.m_21233_(), regular.m_21223_());

        // A monster beside it is hunted and struck.
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_7678_(regular.m_20185_() + 2.0, regular.m_20186_(), regular.m_20189_(), 0.0F, 0.0F);
        zombie.m_21557_(true);
        level.m_7967_(zombie);
        // Waits at most 200 ticks, stopping at the first damage to the zombie.
        for (int i = 0; i < 200 && zombie.m_21223_() == zombie.m_21233_(); i++) launcher.tick();
        assertTrue(zombie.m_21223_() < zombie.m_21233_());

        // A lethal hit downs it; after the 30 s decision window it is finished.
        regular.m_6469_(level.m_269111_().m_269333_(zombie), 100.0F);
        assertTrue(regular.isDowned() && regular.m_6084_());
        // 30 s is 600 ticks at 20 ticks per second, and 601 steps just past the window.
        launcher.tick(601);
        assertFalse(regular.m_6084_());

        // Tournament squads: one colour per squad; a squadless Regular gets a colour of its own.
        UUID battle = UUID.randomUUID(), red = UUID.randomUUID(), blue = UUID.randomUUID();
        RegularEntity r1 = spawn(level, ground, 0, battle, red), r2 = spawn(level, ground, 1, battle, red);
        RegularEntity b1 = spawn(level, ground, 2, battle, blue), loner = spawn(level, ground, 3, null, null);
        // The outline colours are checked only after 40 ticks, not on spawn.
        launcher.tick(40);
        // 0 counts as no colour, so every Regular, squadless or not, must get a non-zero one.
        assertNotEquals(0, r1.allianceOutlineColor());
        assertEquals(r1.allianceOutlineColor(), r2.allianceOutlineColor());
        assertNotEquals(r1.allianceOutlineColor(), b1.allianceOutlineColor());
        assertNotEquals(0, loner.allianceOutlineColor()); // a squadless Regular is its own group
        assertNotEquals(r1.allianceOutlineColor(), loner.allianceOutlineColor());
        assertNotEquals(b1.allianceOutlineColor(), loner.allianceOutlineColor());
        launcher.stop();
    }

    private static RegularEntity spawn(ServerLevel level, BlockPos ground, int i, UUID battle, UUID squad) {
        RegularEntity regular = TogRegistries.REGULAR.get().m_20615_(level);
        // Spawns are spaced two blocks apart along x, 6.5 blocks off along z, so they don't
        // overlap.
        regular.m_7678_(ground.m_123341_() + 0.5 + 2 * i, ground.m_123342_() + 1, ground.m_123343_() + 6.5, 0.0F, 0.0F);
        regular.m_21557_(true);
        // A null battle leaves the Regular outside any tournament, which is what makes it
        // squadless.
        if (battle != null) regular.setupTournament(battle, squad);
        level.m_7967_(regular);
        return regular;
    }
}
