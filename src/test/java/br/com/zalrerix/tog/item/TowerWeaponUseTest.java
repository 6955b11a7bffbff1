package br.com.zalrerix.tog.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.one.cameo.FloorOneCameoSavedData;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Right-click attacks of the tower weapons as the holder uses them; Black March only thrusts under an authorised loan. */
class TowerWeaponUseTest {
    /**
     * Every case is laid out around this one fixed spot. The player looks south, so dz is distance
     * ahead and dx is sideways.
     */
    private static final double X = 300.5, Y = 120.0, Z = 300.5;

    @Test
    void eachWeaponsRightClickLandsItsAttack(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(false);
        launcher.startServer(dir.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        ServerLevel level = dev.m_284548_();
        dev.m_7678_(X, Y, Z, 0.0F, 0.0F); // looking south (+Z)

        // test_needle: a thrust at a target 3 blocks ahead, a cooldown and one point of wear.
        Zombie a = zombie(level, 0.0, 3.0);
        ItemStack needle = use(dev, TogRegistries.TEST_NEEDLE.get());
        assertTrue(a.m_21223_() < a.m_21233_());
        assertTrue(dev.m_36335_().m_41519_(needle.m_41720_()));
        assertEquals(1, needle.m_41773_());

        // black_march without a loan is refused and hurts nothing; with Dev's authorised loan it thrusts.
        clear(level);
        Zombie b = zombie(level, 0.0, 3.0);
        // Target b is untouched by the refused use, so damage after the loan can only come from
        // the loaned thrust.
        use(dev, TogRegistries.BLACK_MARCH.get());
        assertEquals(b.m_21233_(), b.m_21223_());
        assertTrue(dev.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text())
                .contains("message.tog_ascension.black_march.not_owner")));
        FloorOneCameoSavedData ledger = FloorOneCameoSavedData.get(launcher.server());
        // The loan is reserved, bound to the stack and committed, in that order, before the stack
        // is used.
        UUID loan = ledger.reserveLoan(dev.m_20148_()).loanId();
        ItemStack loaned = new ItemStack(TogRegistries.BLACK_MARCH.get());
        BlackMarchItem.bindLoan(loaned, dev.m_20148_(), loan);
        assertTrue(ledger.commitLoan(dev.m_20148_(), loan));
        dev.m_21008_(InteractionHand.MAIN_HAND, loaned);
        dev.f_8941_.m_6261_(dev, level, loaned, InteractionHand.MAIN_HAND);
        assertTrue(b.m_21223_() < b.m_21233_());

        // green_april lashes a target 5.5 blocks ahead, beyond a needle's reach, for one point of wear.
        clear(level);
        Zombie c = zombie(level, 0.0, 5.5);
        ItemStack lash = use(dev, TogRegistries.GREEN_APRIL.get());
        assertTrue(c.m_21223_() < c.m_21233_());
        assertEquals(1, lash.m_41773_());

        // luminous_june's radiant cleave hits two targets in the forward cone and slows them.
        clear(level);
        Zombie left = zombie(level, -1.5, 3.0), right = zombie(level, 1.5, 3.0);
        use(dev, TogRegistries.LUMINOUS_JUNE.get());
        assertTrue(left.m_21023_(MobEffects.f_19597_) && right.m_21023_(MobEffects.f_19597_));
        assertTrue(left.m_21223_() < left.m_21233_() && right.m_21223_() < right.m_21233_());

        // red_october's severing line hits what is on the line and weakens it, not what is beside it.
        clear(level);
        // onLine is 6.5 ahead on the centre line. beside is 2.5 to the side and must stay at full
        // health.
        Zombie onLine = zombie(level, 0.0, 6.5), beside = zombie(level, 2.5, 4.0);
        use(dev, TogRegistries.RED_OCTOBER.get());
        assertTrue(onLine.m_21023_(MobEffects.f_19613_) && onLine.m_21223_() < onLine.m_21233_());
        assertEquals(beside.m_21233_(), beside.m_21223_());

        // shinsoo_repulsor outside the sea trial is refused.
        ItemStack repulsor = use(dev, TogRegistries.SHINSOO_REPULSOR.get());
        // No cooldown after use shows the repulsor was refused, not used.
        assertFalse(dev.m_36335_().m_41519_(repulsor.m_41720_()));
        assertTrue(dev.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text())
                .contains("message.tog_ascension.floor_two.sea.repulsor_invalid")));
        launcher.stop();
    }

    private static ItemStack use(ServerPlayer player, Item item) {
        ItemStack stack = new ItemStack(item);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_6261_(player, player.m_9236_(), stack, InteractionHand.MAIN_HAND);
        return stack;
    }

    /**
     * Earlier targets are removed so a case cannot hit or count a zombie from a previous case.
     */
    private static void clear(ServerLevel level) { // one set of targets at a time
        level.m_6443_(Zombie.class, new AABB(X - 9, Y - 9, Z - 9, X + 9, Y + 9, Z + 9), z -> true).forEach(Zombie::m_146870_);
    }

    private static Zombie zombie(ServerLevel level, double dx, double dz) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // Yaw 180 turns each zombie north, toward the player.
        zombie.m_7678_(X + dx, Y, Z + dz, 180.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_20242_(true);
        level.m_7967_(zombie);
        return zombie;
    }
}
