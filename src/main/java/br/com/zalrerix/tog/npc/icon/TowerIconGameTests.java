/*
 * Exercises the tower icon catalogue inside a running game world. Each test fails with a message
 * and returns at its first broken expectation, and it succeeds only after all of its checks pass.
 * The first test runs TowerIconVerifier, then walks TogCharacterRegistries.towerIcons() by index,
 * pairing each entry with the spawn egg at the same index, so both lists must keep one order. The
 * second builds Rachel, Karaka and Urek icons to check disposition, mutual protection and NBT
 * caps. The third spawns Rachel and two zombies to check that a ranged technique hits only its
 * target.
 */
package br.com.zalrerix.tog.npc.icon;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.registry.TogRegistries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class TowerIconGameTests {
    private TowerIconGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void catalogRegistryAndSpawnEggContract(GameTestHelper helper) {
        // The verifier's failures are joined with "; " so one message reports every broken rule at
        // once, and the per-entry checks below never run while any exist.
        TowerIconVerifier.Verification verification = TowerIconVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Tower icon contract failed: "
                    + String.join("; ", verification.failures()));
            return;
        }
        for (int index = 0; index < TogCharacterRegistries.towerIcons().size(); index++) {
            TogCharacterRegistries.TowerIconRegistration registration =
                    TogCharacterRegistries.towerIcons().get(index);
            // Each registered type must build a TowerIconEntity whose profile is the very enum
            // constant of its registration, and whose entity-type registry key equals that
            // profile's id.
            TowerIconEntity entity = registration.entityType().get().m_20615_(helper.m_177100_());
            if (entity == null || entity.profile() != registration.profile()
                    || !registration.profile().id().equals(
                            BuiltInRegistries.f_256780_
                                    .m_7981_(registration.entityType().get()))) {
                helper.m_177284_("Entity factory/profile mismatch for " + registration.profile().id());
                return;
            }
            // The egg comes from the same index, so an egg list out of step with towerIcons()
            // fails here. Its item key must be the profile path plus "_spawn_egg" in the mod
            // namespace, e.g. rachel_spawn_egg.
            RegistryObject<Item> egg = TogRegistries.TOWER_ICON_SPAWN_EGGS.get(index);
            if (!(egg.get() instanceof ForgeSpawnEggItem)
                    || !TogAscension.id(registration.profile().id().m_135815_() + "_spawn_egg")
                            .equals(BuiltInRegistries.f_257033_.m_7981_(egg.get()))) {
                helper.m_177284_("Spawn egg mismatch for " + registration.profile().id());
                return;
            }
        }
        helper.m_177412_();
    }

    /**
     * Rachel's profile is not hostile and Karaka's is, so both dispositions are covered, while
     * Urek's profile sits exactly at every stat cap.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void dispositionProtectionAndCapsAreServerAuthoritative(
            GameTestHelper helper) {
        TowerIconEntity rachel = TogCharacterRegistries.RACHEL.get()
                .m_20615_(helper.m_177100_());
        TowerIconEntity karaka = TogCharacterRegistries.KARAKA.get()
                .m_20615_(helper.m_177100_());
        TowerIconEntity restored = TogCharacterRegistries.UREK_MAZINO_FLOOR_21.get()
                .m_20615_(helper.m_177100_());
        if (rachel == null || karaka == null || restored == null) {
            helper.m_177284_("Could not construct tower icon entities");
            return;
        }
        boolean rachelAggressive = rachel.attacksPlayersWithoutProvocation();
        boolean karakaAggressive = karaka.attacksPlayersWithoutProvocation();
        // Neither icon may target the other, and Rachel must refuse 1.0 damage sourced from
        // Karaka, whatever their dispositions.
        boolean rachelCanAttackKaraka = rachel.m_6779_(karaka);
        boolean karakaCanAttackRachel = karaka.m_6779_(rachel);
        boolean protectedDamageAccepted = rachel.m_6469_(
                karaka.m_269291_().m_269333_(karaka), 1.0F);
        if (rachelAggressive || !karakaAggressive || rachelCanAttackKaraka
                || karakaCanAttackRachel || protectedDamageAccepted) {
            helper.m_177284_("Aggression/protection failed: rachelAggressive="
                    + rachelAggressive + ", karakaAggressive=" + karakaAggressive
                    + ", rachelCanAttackKaraka=" + rachelCanAttackKaraka
                    + ", karakaCanAttackRachel=" + karakaCanAttackRachel
                    + ", protectedDamageAccepted=" + protectedDamageAccepted);
            return;
        }
        TowerIconEntity source = TogCharacterRegistries.UREK_MAZINO_FLOOR_21.get()
                .m_20615_(helper.m_177100_());
        if (source == null) {
            helper.m_177284_("Could not construct cap source");
            return;
        }
        // Health, attack, armour and speed base values plus current health are pushed to 9999, far
        // above every cap, before this source is saved and its data loaded into the restored
        // entity.
        source.m_21051_(Attributes.f_22276_).m_22100_(9999.0D);
        source.m_21051_(Attributes.f_22281_).m_22100_(9999.0D);
        source.m_21051_(Attributes.f_22284_).m_22100_(9999.0D);
        source.m_21051_(Attributes.f_22279_).m_22100_(9999.0D);
        source.m_21153_(9999.0F);
        CompoundTag saved = new CompoundTag();
        source.m_20240_(saved);
        restored.m_20258_(saved);
        TowerIconProfile profile = restored.profile();
        // After loading, each of the four attributes must equal the restored profile's value
        // exactly, health must not exceed the profile maximum, two further flags must be false and
        // the no_campaign_credit tag must be present. For Urek that means 400 health, 32 attack,
        // 24 armour and 0.40 speed.
        if (restored.m_21133_(Attributes.f_22276_) != profile.maxHealth()
                || restored.m_21133_(Attributes.f_22281_) != profile.attackDamage()
                || restored.m_21133_(Attributes.f_22284_) != profile.armor()
                || restored.m_21133_(Attributes.f_22279_) != profile.movementSpeed()
                || restored.m_21223_() > profile.maxHealth()
                || restored.m_6149_() || restored.m_21531_()
                || !restored.m_19880_().contains("tog_ascension.no_campaign_credit")) {
            helper.m_177284_("Tower icon NBT escaped its profile caps or reward guard");
            return;
        }
        helper.m_177412_();
    }

    /**
     * Spawns real entities with a 40-tick timeout: Rachel at (1,2,1), the target zombie 4 blocks
     * away at (5,2,1), and a bystander 2 blocks from the target at (5,2,3).
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void namedTechniqueDamagesOnlyTheRevalidatedTarget(
            GameTestHelper helper) {
        TowerIconEntity rachel = helper.m_177321_(
                TogCharacterRegistries.RACHEL.get(), 1, 2, 1);
        Zombie target = helper.m_177321_(EntityType.f_20501_, 5, 2, 1);
        Zombie bystander = helper.m_177321_(EntityType.f_20501_, 5, 2, 3);
        // Picks Rachel's first RANGED_BLAST technique, rachel_compressed_shinsoo, whose range of
        // 13.0 reaches the target 4 blocks away.
        TowerIconProfile.Technique technique = TowerIconProfile.RACHEL.techniques()
                .stream()
                .filter(value -> value.effect() == TowerIconProfile.Effect.RANGED_BLAST)
                .findFirst()
                .orElse(null);
        if (technique == null) {
            helper.m_177284_("Rachel's named ranged technique is absent");
            return;
        }
        float targetBefore = target.m_21223_();
        float bystanderBefore = bystander.m_21223_();
        // Passes only if the executor reports success, the target lost health and the bystander's
        // health is exactly unchanged.
        if (!TowerIconSkillExecutor.execute(rachel, target, technique)
                || target.m_21223_() >= targetBefore
                || bystander.m_21223_() != bystanderBefore) {
            helper.m_177284_("Named technique did not remain a bounded target-only server effect");
            return;
        }
        helper.m_177412_();
    }
}
