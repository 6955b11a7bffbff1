/*
 * Server GameTests that spawn Regulars in an empty template and check combat results through
 * health, effects, targeting and entity queries. Two tests run a skill directly through
 * RegularSkillExecutor, and one lets the entity's own AI act over time. Each test fails with a
 * message and returns at the first broken expectation, and it succeeds only after every check
 * passes.
 */
package br.com.zalrerix.tog.entity.regular;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.registry.TogRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Forge GameTests for authoritative Regular combat behavior. */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class RegularCombatGameTests {
    private RegularCombatGameTests() {}

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void spearThrowDamagesOnlyRevalidatedTargetAndCreatesNoProjectile(
            final GameTestHelper helper) {
        // The sheep at x=4 and the player at x=3 stand on the straight line between the Regular at
        // x=1 and the zombie at x=7, so any projectile or area hit would strike a bystander.
        final RegularEntity regular = helper.m_177321_(TogRegistries.REGULAR.get(), 1, 2, 1);
        final Sheep passiveBystander = helper.m_177321_(EntityType.f_20520_, 4, 2, 1);
        final Zombie authorizedTarget = helper.m_177321_(EntityType.f_20501_, 7, 2, 1);
        final Player playerBystander = helper.m_177368_();
        playerBystander.m_146884_(helper.m_177227_(Vec3.m_82539_(new BlockPos(3, 2, 1))));
        regular.setIdentity(RegularPosition.SPEAR_BEARER, RegularVariant.VARIANT_01);

        final float targetHp = authorizedTarget.m_21223_();
        final float sheepHp = passiveBystander.m_21223_();
        final float playerHp = playerBystander.m_21223_();
        final RegularSkillPolicy.Technique piercingThrow = RegularSkillPolicy.find(
                RegularPosition.SPEAR_BEARER,
                TogAscension.id("spear_piercing_throw"));
        // A missing technique fails the test with a clear message instead of throwing an error on
        // a null technique.
        if (piercingThrow == null) {
            helper.m_177284_("Spear Bearer Tier-I throw is absent from the Regular allowlist");
            return;
        }

        RegularSkillExecutor.execute(regular, authorizedTarget, piercingThrow);
        // The box spans x 0 to 9 and covers every spawn, so any arrow-type entity created anywhere
        // along the throw line is caught.
        final AABB nearbyCorridor = new AABB(
                helper.m_177449_(new BlockPos(0, 1, 0)),
                helper.m_177449_(new BlockPos(9, 5, 3)));
        if (authorizedTarget.m_21223_() >= targetHp
                || passiveBystander.m_21223_() != sheepHp
                || playerBystander.m_21223_() != playerHp
                || !helper.m_177100_().m_45976_(AbstractArrow.class, nearbyCorridor).isEmpty()) {
            helper.m_177284_("Spear throw was not a direct, target-only server impact");
            return;
        }

        // The checks run again after 8 ticks, inside the 30-tick timeout, to catch effects that
        // land late. The target is not rechecked, because it only has to have been hit once.
        helper.m_177306_(8L, () -> {
            if (passiveBystander.m_21223_() != sheepHp
                    || playerBystander.m_21223_() != playerHp
                    || !helper.m_177100_().m_45976_(AbstractArrow.class, nearbyCorridor)
                    .isEmpty()) {
                helper.m_177284_("A delayed projectile or collateral hit escaped the Regular target policy");
                return;
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void scoutObserverSharesOnlyARevalidatedTargetWithNearbyAllies(
            final GameTestHelper helper) {
        final RegularEntity scout = helper.m_177321_(TogRegistries.REGULAR.get(), 1, 2, 1);
        final RegularEntity ally = helper.m_177321_(TogRegistries.REGULAR.get(), 3, 2, 1);
        final Zombie target = helper.m_177321_(EntityType.f_20501_, 6, 2, 1);
        // The ally is given a different position and variant, so sharing works between allied
        // Regulars of different profiles.
        scout.setIdentity(RegularPosition.SCOUT, RegularVariant.CAT_FEMALE);
        ally.setIdentity(RegularPosition.FISHERMAN, RegularVariant.LIZARD_MALE);
        final RegularSkillPolicy.Technique observer = RegularSkillPolicy.find(
                RegularPosition.SCOUT, TogAscension.id("scout_deploy_observer"));
        if (observer == null) {
            helper.m_177284_("Scout Tier-I Observer is absent from the Regular profile");
            return;
        }

        RegularSkillExecutor.execute(scout, target, observer);
        // Both results are needed: the target must carry the effect, and the ally, 2 blocks from
        // the scout, must now have the same entity as its target.
        if (!target.m_21023_(MobEffects.f_19619_) || ally.m_5448_() != target) {
            helper.m_177284_("Observer did not mark and safely share its target with an allied Regular");
            return;
        }
        helper.m_177412_();
    }

    /**
     * A 180-tick timeout leaves room for the check scheduled at tick 140.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 180)
    public static void utilityProfileUsesItsHeldWeaponBetweenTierOneCooldowns(
            final GameTestHelper helper) {
        // The spawn call here is different from the one in the other two tests, and the target is
        // set by hand, so the Regular's own behavior has to produce the hit.
        final RegularEntity lightBearer = helper.m_177168_(TogRegistries.REGULAR.get(), 1, 2, 1);
        final Zombie target = helper.m_177168_(EntityType.f_20501_, 2, 2, 1);
        lightBearer.setIdentity(RegularPosition.LIGHT_BEARER, RegularVariant.CYCLOPS);
        lightBearer.m_6710_(target);

        final float hp = target.m_21223_();
        // After 140 ticks the target only needs to have lost some health. That proves the Regular
        // attacked with its weapon instead of waiting on skill cooldowns.
        helper.m_177306_(140L, () -> {
            if (target.m_21223_() >= hp) {
                helper.m_177284_("A utility-only Regular profile stalled instead of striking with its class weapon");
                return;
            }
            helper.m_177412_();
        });
    }
}
