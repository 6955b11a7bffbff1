/*
 * Decides how much raw class XP a kill is worth. RegularEntity kills earn a flat amount. Other
 * Mobs whose entity type is registered under the tog_ascension namespace earn twice their max
 * health, clamped to a fixed range. Everything else earns nothing. verify() checks the clamping
 * and the Position split in SkillProgressMath against fixed cases, and collects a message for each
 * mismatch.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.npc.AbstractStoryNpcEntity;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneTestBallEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/** Pure raw-XP policy for kill rewards, with a self-check. */
public final class ClassXpRewardPolicy {
    public static final long REGULAR_RAW_XP = 25L;
    public static final long MIN_MOD_MOB_RAW_XP = 25L;
    public static final long MAX_MOD_MOB_RAW_XP = 250L;
    public static final double XP_PER_MAX_HEALTH = 2D;

    private ClassXpRewardPolicy() { }

    /**
     * Raw XP for a killing blow. Returns zero for null targets, non-mobs, story
     * NPCs, Headon, the floor-one test ball and mobs from other namespaces.
     */
    public static long rawXpFor(LivingEntity target) {
        if (target == null) return 0L;
        // This check runs before the exclusion and namespace checks, so a RegularEntity earns the
        // flat amount without passing them.
        if (target instanceof RegularEntity) return REGULAR_RAW_XP;
        if (!(target instanceof Mob)
                || target instanceof AbstractStoryNpcEntity
                || target instanceof HeadonEntity
                || target instanceof FloorOneTestBallEntity) return 0L;

        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (key == null || !"tog_ascension".equals(key.m_135827_())) return 0L;

        return boundedModMobXp(target.m_21233_());
    }

    public static long boundedModMobXp(double maxHealth) {
        // NaN, infinite, zero or negative health earn nothing rather than the minimum.
        if (!Double.isFinite(maxHealth) || maxHealth <= 0D) return 0L;

        // Example: 62.5 max health gives round(125.0) = 125, which is inside the range; 1 health
        // gives 2, raised to 25; 10,000 gives 20,000, cut to 250.
        long scaled = Math.round(maxHealth * XP_PER_MAX_HEALTH);
        return Math.max(MIN_MOD_MOB_RAW_XP, Math.min(MAX_MOD_MOB_RAW_XP, scaled));
    }

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        require(boundedModMobXp(Double.NaN) == 0L, "NaN health awarded XP", failures);
        require(boundedModMobXp(0D) == 0L, "zero health awarded XP", failures);
        require(boundedModMobXp(1D) == MIN_MOD_MOB_RAW_XP, "minimum mod-mob XP was not clamped", failures);
        require(boundedModMobXp(62.5D) == 125L, "health-scaled mod-mob XP changed", failures);
        require(boundedModMobXp(10_000D) == MAX_MOD_MOB_RAW_XP, "maximum mod-mob XP was not clamped", failures);
        require(SkillProgressMath.awardedXp(1_000L, false) == 1_000L
                && SkillProgressMath.awardedXp(1_000L, true) == 600L,
                "class XP no longer respects the 100%/60% Position split", failures);
        // valid is true only when no case failed; List.copyOf gives the record an unmodifiable
        // snapshot of the messages.
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    private static void require(boolean condition, String failure, List<String> failures) {
        if (!condition) failures.add(failure);
    }

    public record Verification(boolean valid, List<String> failures) { }
}
