package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.network.TogNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Awards class/Position XP to a player's primary and secondary Positions.
 *
 * <p>Kill rewards are marked on the target through a persistent tag so a
 * single entity is rewarded at most once.</p>
 */
public final class ClassXpService {
    public static final long CREATIVE_CONSUMABLE_RAW_XP = 1_000L;

    private static final String KILL_REWARD_TAG = "TogClassXpGranted";

    private ClassXpService() { }

    /**
     * Returns NONE for null input, an already-tagged target or a target worth no XP.
     */
    public static Award awardKill(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null || target.getPersistentData().m_128471_(KILL_REWARD_TAG)) {
            return Award.NONE;
        }

        long rawXp = ClassXpRewardPolicy.rawXpFor(target);
        if (rawXp <= 0L) return Award.NONE;

        Award award = awardRaw(player, rawXp);
        // The tag is set only when some XP was actually gained, so a kill that awarded nothing,
        // such as one with no Positions chosen, can still be rewarded later.
        if (award.applied()) {
            // Mark the target so the same kill cannot be rewarded again.
            target.getPersistentData().m_128379_(KILL_REWARD_TAG, true);
        }
        return award;
    }

    /**
     * Awards the kill and, when any XP was gained, shows the awarded amounts
     * on the player's action bar.
     */
    public static Award awardKillAndNotify(ServerPlayer player, LivingEntity target) {
        Award award = awardKill(player, target);
        if (award.applied()) {
            player.m_5661_(Component.m_237110_(
                    "message.tog_ascension.class_xp.kill",
                    award.primaryAwarded(), award.secondaryAwarded()), true);
        }
        return award;
    }

    /**
     * Both Positions must be set and differ; otherwise nothing is awarded and no state is sent.
     */
    public static Award awardRaw(ServerPlayer player, long rawXp) {
        if (player == null || rawXp <= 0L) return Award.NONE;

        ITowerPlayerData profile = TowerPlayerService.find(player).orElse(null);
        if (profile == null || profile.primaryPositionId().isEmpty()
                || profile.secondaryPositionId().isEmpty()) {
            return Award.NONE;
        }

        ResourceLocation primary = profile.primaryPositionId().orElseThrow();
        ResourceLocation secondary = profile.secondaryPositionId().orElseThrow();
        if (primary.equals(secondary)) return Award.NONE;

        // Totals are read before awarding so the gained amounts can be derived by difference.
        SkillPlayerSavedData.StateView before = SkillService.INSTANCE.state(player);
        long primaryBefore = before.positionXp().getOrDefault(primary, 0L);
        long secondaryBefore = before.positionXp().getOrDefault(secondary, 0L);

        // The same raw value is passed to both Positions.
        long primaryTotal = SkillService.INSTANCE.awardPositionXp(player, primary, rawXp);
        long secondaryTotal = SkillService.INSTANCE.awardPositionXp(player, secondary, rawXp);
        // Gains are clamped at zero so a total that did not rise never reports a negative gain.
        long primaryAwarded = Math.max(0L, primaryTotal - primaryBefore);
        long secondaryAwarded = Math.max(0L, secondaryTotal - secondaryBefore);
        if (primaryAwarded == 0L && secondaryAwarded == 0L) return Award.NONE;

        // The client is synced only when at least one Position gained XP.
        TogNetwork.sendSkillState(player, SkillSnapshotFactory.create(player, false));
        return new Award(rawXp, primaryAwarded, secondaryAwarded, primaryTotal, secondaryTotal);
    }

    /** Outcome of an award: the raw input, the amounts gained and the resulting totals. */
    public record Award(
            long rawXp,
            long primaryAwarded,
            long secondaryAwarded,
            long primaryTotal,
            long secondaryTotal) {
        private static final Award NONE = new Award(0L, 0L, 0L, 0L, 0L);

        public boolean applied() {
            return primaryAwarded > 0L || secondaryAwarded > 0L;
        }
    }
}
