/*
 * Runs the skill-system contracts inside the game test harness, mostly by calling the verifier
 * classes and turning a non-valid result into one joined failure message. Several tests also
 * exercise real state. These cover the SkillPlayerSavedData obtained from the test level
 * (loadouts, XP and the lighthouse grant flag), enhancement flags stored on a spear ItemStack, and
 * a spawned spear, wall and zombie for the ricochet. Each test reports the first broken rule and
 * returns at once, so later checks run only when earlier ones held, and the final call of a test
 * is reached only when all its checks pass. The persistence checks read stored values before
 * writing, or use a fresh ID, so they hold whether or not the saved data already has entries.
 */
package br.com.zalrerix.tog.skill.gametest;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.item.ClassXpItem;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.skill.ClassXpRewardPolicy;
import br.com.zalrerix.tog.skill.SkillCatalogVerifier;
import br.com.zalrerix.tog.skill.SkillDefinition;
import br.com.zalrerix.tog.skill.SkillDefinitionLoader;
import br.com.zalrerix.tog.skill.SkillLoadoutVerifier;
import br.com.zalrerix.tog.skill.SkillPlayerSavedData;
import br.com.zalrerix.tog.skill.SkillProgressMath;
import br.com.zalrerix.tog.skill.YeonTreeVerifier;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseVerifier;
import br.com.zalrerix.tog.skill.spear.SpearEnhancementState;
import br.com.zalrerix.tog.skill.spear.SpearKitVerifier;
import br.com.zalrerix.tog.skill.spear.SpearModifier;
import br.com.zalrerix.tog.skill.spear.TrainingSpearEntity;
import br.com.zalrerix.tog.skill.wave.WaveKitVerifier;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the skill catalog and skill persistence. */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class SkillCatalogGameTests {
    private SkillCatalogGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void catalogContainsFiftyPositionAndTenYeonSkills(GameTestHelper helper) {
        // The verifier receives only the values, so key-level checks such as the required
        // remote-view skill are done here on the snapshot map itself.
        Map<ResourceLocation, SkillDefinition> snapshot = SkillDefinitionLoader.INSTANCE.snapshot();
        SkillCatalogVerifier.Verification verification = SkillCatalogVerifier.verify(snapshot.values());
        if (!verification.valid()) {
            helper.m_177284_("Source-aware skill catalog invalid: " + String.join("; ", verification.failures()));
            return;
        }
        if (!snapshot.containsKey(TogAscension.id("light_remote_view"))) {
            helper.m_177284_("Required " + "light_remote_view skill is missing");
            return;
        }
        // The three counts together pin the catalog: 50 position plus 10 family must equal a map
        // size of 60. For example, 50 and 10 with 61 entries means one skill belongs to neither
        // source.
        long positionCount = snapshot.values().stream().filter(SkillCatalogVerifier::isPositionSource).count();
        long familyCount = snapshot.values().stream().filter(SkillCatalogVerifier::isFamilySource).count();
        if (positionCount != 50L || familyCount != 10L || snapshot.size() != 60) {
            helper.m_177284_("Source counts must remain 50 Position + 10 Yeon family");
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void yeonGatesAndNoGriefBoundsRemainStrict(GameTestHelper helper) {
        YeonTreeVerifier.Verification verification = YeonTreeVerifier.verify(SkillDefinitionLoader.INSTANCE.snapshot());
        if (!verification.valid()) {
            helper.m_177284_("Yeon vertical-slice contract invalid: " + String.join("; ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void persistedLoadoutAndSecondaryXpRespectBounds(GameTestHelper helper) {
        // Secondary Position XP is paid at 60 percent: 100 raw XP must give 100 as primary and 60
        // as secondary, so any change of rate or rounding at that amount fails.
        if (SkillProgressMath.awardedXp(100L, false) != 100L
                || SkillProgressMath.awardedXp(100L, true) != 60L) {
            helper.m_177284_("Primary/secondary Position XP must remain 100%/60%");
            return;
        }
        SkillPlayerSavedData data = SkillPlayerSavedData.get(helper.m_177100_().m_7654_());
        // A name-based UUID gives the same player ID on every run, so this test's writes build up
        // in the saved data across runs.
        UUID playerId = UUID.nameUUIDFromBytes("tog-skill-gametest".getBytes(StandardCharsets.UTF_8));
        ResourceLocation skillId = TogAscension.id("fisherman_center_stance");
        // The skill is unlocked before it is assigned to slot 0; the loadout verifier at the end
        // checks the state these two calls leave behind.
        data.unlock(playerId, skillId);
        data.assign(playerId, 0, skillId);
        // Because this player can already hold family XP, the expected value is derived from the
        // stored amount rather than assumed to be 75.
        long familyXpBefore = data.view(playerId).positionXp().getOrDefault(SkillCatalogVerifier.YEON, 0L);
        // Mirrors a saturating add. With 10 XP stored the expectation is 85; with Long.MAX_VALUE -
        // 10 stored, adding 75 would overflow, so the expectation is clamped to Long.MAX_VALUE.
        long expectedFamilyXp = familyXpBefore > Long.MAX_VALUE - 75L
            ? Long.MAX_VALUE
            : familyXpBefore + 75L;
        long awardedFamilyXp = data.addPositionXp(playerId, SkillCatalogVerifier.YEON, 75L);
        long persistedFamilyXp = data.view(playerId).positionXp().getOrDefault(SkillCatalogVerifier.YEON, 0L);
        // Both the returned value and a fresh read of the map must match, so a correct return that
        // was never written back fails, and so does the reverse.
        if (awardedFamilyXp != expectedFamilyXp || persistedFamilyXp != expectedFamilyXp) {
            helper.m_177284_("Family mastery XP did not persist in the source-aware XP map: before="
                + familyXpBefore + ", expected=" + expectedFamilyXp
                + ", returned=" + awardedFamilyXp + ", persisted=" + persistedFamilyXp);
            return;
        }
        SkillLoadoutVerifier.Verification verification = SkillLoadoutVerifier.verify(
            data.view(playerId), SkillDefinitionLoader.INSTANCE.snapshot()
        );
        if (!verification.valid()) {
            helper.m_177284_("Persisted skill state invalid: " + String.join("; ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }


    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void classXpKillAndConsumableRewardsRemainBounded(GameTestHelper helper) {
        ClassXpRewardPolicy.Verification verification = ClassXpRewardPolicy.verify();
        if (!verification.valid()) {
            helper.m_177284_("Class XP reward policy invalid: " + String.join("; ", verification.failures()));
            return;
        }
        if (!(TogRegistries.CLASS_XP_1000.get() instanceof ClassXpItem item)
                || item.rawXpAmount() != 1000L
                || item.rawXpAmount() != 1000L) {
            helper.m_177284_("Creative class-XP consumable is missing or no longer grants exactly 1,000 raw XP");
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void lighthouseOwnershipLeaseAndRangeRemainBounded(GameTestHelper helper) {
        LighthouseVerifier.Verification verification = LighthouseVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Lighthouse policy invalid: " + String.join("; ", verification.failures()));
            return;
        }
        SkillPlayerSavedData data = SkillPlayerSavedData.get(helper.m_177100_().m_7654_());
        // A random UUID makes the first mark land on an unseen player, so it must return true. The
        // second call on the same ID must return false, and the stored flag must read true.
        UUID grantProbe = UUID.randomUUID();
        if (!data.markLighthouseItemGranted(grantProbe) || data.markLighthouseItemGranted(grantProbe)
                || !data.view(grantProbe).lighthouseItemGranted()) {
            helper.m_177284_("Lighthouse starter-item grant flag is not persisted idempotently");
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void spearKitKeepsBallisticsAndEnhancementsBounded(GameTestHelper helper) {
        SpearKitVerifier.Verification verification = SpearKitVerifier.verify(SkillDefinitionLoader.INSTANCE.snapshot());
        if (!verification.valid()) {
            helper.m_177284_("Spear Bearer revamp contract invalid: " + String.join("; ", verification.failures()));
            return;
        }
        ItemStack spear = new ItemStack(TogRegistries.SPEAR_BEARER_CLASS_WEAPON.get());
        // Both modifiers are armed at the same tick, taken from the level's current game time,
        // which the activity and expiry checks below use as their base.
        long now = helper.m_177100_().m_46467_();
        SpearEnhancementState.arm(spear, SpearModifier.REINFORCEMENT, now);
        SpearEnhancementState.arm(spear, SpearModifier.PIPE_VOLLEY, now);
        // activeFlags returns a bit set, so both modifier bits must be present together for the
        // stacking check to pass.
        int active = SpearEnhancementState.activeFlags(spear, now);
        if (!SpearModifier.has(active, SpearModifier.REINFORCEMENT)
                || !SpearModifier.has(active, SpearModifier.PIPE_VOLLEY)) {
            helper.m_177284_("Spear upgrades did not stack on the manifested ItemStack");
            return;
        }
        // One tick past the reinforcement window the check expects no bit at all, so every armed
        // modifier, including the volley, must have lapsed by then.
        if (SpearEnhancementState.activeFlags(
                spear,
                now + SpearModifier.REINFORCEMENT.durationTicks() + 1L
        ) != 0) {
            helper.m_177284_("Temporary spear upgrades did not expire within their bounded window");
            return;
        }
        // After clear, no stored enhancement data may remain on the stack; flags that are merely
        // expired still fail.
        SpearEnhancementState.clear(spear);
        if (SpearEnhancementState.hasStoredEnhancements(spear)) {
            helper.m_177284_("Consumed spear upgrades were not cleared from ItemStack NBT");
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void calculatedRicochetBouncesDamagesEntitiesAndPreservesBlocks(GameTestHelper helper) {
        // The wall block sits at relative x 3, in the row the spear travels along. The zombie
        // stands in the same x column two blocks further along z, close to the impact point but
        // off the flight line.
        BlockPos wall = helper.m_177449_(new BlockPos(3, 2, 2));
        helper.m_177100_().m_46597_(wall, Blocks.f_50069_.m_49966_());
        Player owner = helper.m_177368_();
        Zombie target = helper.m_177326_(EntityType.f_20501_, new Vec3(3.5D, 2.0D, 4.5D));
        float healthBefore = target.m_21223_();
        // The spear carries only the lighthouse-correction bit as its modifier flags, so any
        // bounce and blast seen later come from that modifier alone.
        TrainingSpearEntity spear = new TrainingSpearEntity(
            helper.m_177100_(),
            owner,
            SpearModifier.LIGHTHOUSE_CORRECTION.bit(),
            1.0F,
            false,
            InteractionHand.MAIN_HAND
        );
        // Starting at relative x 1.5 with a +X motion of 1.2, the spear closes the 1.5 gap to the
        // wall face at x 3 in about 1.25 ticks, well before the delayed checks.
        Vec3 start = helper.m_177227_(new Vec3(1.5D, 2.5D, 2.5D));
        spear.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        spear.m_20334_(1.2D, 0.0D, 0.0D);
        helper.m_177100_().m_7967_(spear);
        // The checks run once, four ticks after spawning. By then the spear must have hit, bounced
        // and triggered its blast, and the wall must still hold the block placed above.
        helper.m_177306_(4L, () -> {
            if (!helper.m_177100_().m_8055_(wall).m_60713_(Blocks.f_50069_)) {
                helper.m_177284_("Calculated Ricochet changed its impact block");
                return;
            }
            // A reflected spear is still present and travelling back along -X.
            if (spear.m_213877_() || spear.m_20184_().f_82479_ >= 0.0D) {
                helper.m_177284_("Calculated Ricochet did not reflect from the vertical wall");
                return;
            }
            // The negated less-than also treats a NaN health reading as no damage.
            if (!(target.m_21223_() < healthBefore)) {
                helper.m_177284_("Calculated Ricochet mini explosion did not damage the nearby valid entity");
                return;
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void waveKitStacksIdentityInsideHardCaps(GameTestHelper helper) {
        // This test only calls WaveKitVerifier and touches no world state, unlike the spear and
        // lighthouse tests.
        WaveKitVerifier.Verification verification = WaveKitVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Wave Controller revamp contract invalid: " + String.join("; ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }
}
