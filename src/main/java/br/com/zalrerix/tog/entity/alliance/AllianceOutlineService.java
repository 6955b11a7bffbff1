/*
 * Picks a shared outline color for each group of entities that carry the same alliance key, so
 * groups near each other do not end up with the same color. seedAndMarkDirty colors one entity's
 * alliance straight away. It scans every loaded participant and keeps the allies' most common
 * color unless a nearby rival group already shows it. refresh regroups all living participants
 * across the server and hands the whole grouping to AllianceOutlineColorPolicy.resolve in one
 * pass. In both paths a color of 0 means unassigned, and it is never counted or avoided.
 */
package br.com.zalrerix.tog.entity.alliance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class AllianceOutlineService {
    /**
     * Squared so it can be compared against squared distances without a square root; it is a
     * 128-block radius, which is 16384 squared.
     */
    private static final double NEARBY_DISTANCE_SQR = 128.0 * 128.0;

    private AllianceOutlineService() {
    }

    /** Gives the participant and its loaded allies a shared color that avoids nearby other groups. */
    public static void seedAndMarkDirty(final Entity entity) {
        // Only works on the server side, and only for entities that are participants; anything
        // else is a silent no-op.
        if (!(entity.m_9236_() instanceof final ServerLevel sourceLevel)
                || !(entity instanceof final AllianceOutlineParticipant source)) {
            return;
        }

        // Entities with no explicit key fall back to a one-member key of their own, so an unkeyed
        // entity's alliance is just itself.
        final AllianceOutlineKey sourceKey = effectiveKey(entity, source);
        final List<LoadedParticipant> loaded = new ArrayList<>();
        final List<LoadedParticipant> alliance = new ArrayList<>();
        final Map<Integer, Integer> alliedColors = new HashMap<>();

        // Scans every level on the server, not just the source's, so allies in other dimensions
        // still join the alliance and get recolored.
        for (final ServerLevel level : sourceLevel.m_7654_().m_129785_()) {
            for (final Entity candidate : level.m_8583_()) {
                // The source is left out, so its own current color never counts toward the allied
                // vote.
                if (candidate == entity
                        || !candidate.m_6084_()
                        || !(candidate instanceof final AllianceOutlineParticipant participant)) {
                    continue;
                }
                final AllianceOutlineKey key = effectiveKey(candidate, participant);
                final LoadedParticipant loadedParticipant =
                        new LoadedParticipant(candidate, participant, key);
                // Every participant is kept, allies included, because the rival pass below needs
                // the full list and filters by key itself.
                loaded.add(loadedParticipant);
                if (!sourceKey.equals(key)) {
                    continue;
                }
                alliance.add(loadedParticipant);
                final int color = participant.allianceOutlineColor();
                if (color != 0) {
                    alliedColors.merge(color, 1, Integer::sum);
                }
            }
        }

        final Set<Integer> nearbyEnemyColors = new HashSet<>();
        for (final LoadedParticipant candidate : loaded) {
            if (sourceKey.equals(candidate.key())) {
                continue;
            }
            final int color = candidate.participant().allianceOutlineColor();
            // A rival color only counts when that rival is within range of the source or of any
            // ally in the same level; far-away groups may reuse the color.
            if (color != 0 && isNearAlliance(entity, alliance, candidate.entity())) {
                nearbyEnemyColors.add(color);
            }
        }

        final int preferred = mostCommonColor(alliedColors);
        // Keeps the allies' majority color when no nearby rival uses it, so a newly loaded member
        // adopts its group's color. For example, allies colored {5, 5, 3} with a nearby rival on 5
        // fall back to the policy instead of 3.
        final int color = preferred != 0 && !nearbyEnemyColors.contains(preferred)
                ? preferred
                : AllianceOutlineColorPolicy.colorAvoiding(sourceKey, nearbyEnemyColors);
        source.setAllianceOutlineColor(color);
        // The whole alliance is overwritten, including allies whose color was a minority or 0, so
        // the group ends with one color.
        alliance.forEach(member -> member.participant().setAllianceOutlineColor(color));
        AllianceOutlineEvents.markDirty(sourceLevel);
    }

    /** Recomputes the outline colors of all loaded participants across every level. */
    public static boolean refresh(final MinecraftServer server) {
        return refresh(server.m_129785_());
    }

    /**
     * Builds groups first and resolves colors after, so the policy sees every group's positions
     * and current colors together.
     */
    private static boolean refresh(final Iterable<ServerLevel> levels) {
        final Map<AllianceOutlineKey, MutableGroup> groups = new HashMap<>();
        for (final ServerLevel level : levels) {
            for (final Entity entity : level.m_8583_()) {
                if (!entity.m_6084_()
                        || !(entity instanceof final AllianceOutlineParticipant participant)) {
                    continue;
                }
                final AllianceOutlineKey key = effectiveKey(entity, participant);
                groups.computeIfAbsent(key, ignored -> new MutableGroup()).add(entity, participant);
            }
        }

        // With no participants loaded there is nothing to resolve, and false tells the caller that
        // no color was touched.
        if (groups.isEmpty()) {
            return false;
        }
        final List<AllianceOutlineColorPolicy.GroupSnapshot> snapshots = groups.entrySet().stream()
                .map(entry -> new AllianceOutlineColorPolicy.GroupSnapshot(
                        entry.getKey(),
                        entry.getValue().positions,
                        entry.getValue().currentColor()))
                .toList();
        final Map<AllianceOutlineKey, Integer> resolved =
                AllianceOutlineColorPolicy.resolve(snapshots);

        groups.forEach((key, group) -> {
            // A group that the policy leaves out of its result is reset to 0, meaning no color.
            final int color = resolved.getOrDefault(key, 0);
            group.participants.forEach(participant -> participant.setAllianceOutlineColor(color));
        });
        return true;
    }

    private static AllianceOutlineKey effectiveKey(
            final Entity entity, final AllianceOutlineParticipant participant) {
        final AllianceOutlineKey explicit = participant.allianceOutlineKey();
        return explicit != null ? explicit : AllianceOutlineKey.individual(entity.m_20148_());
    }

    /**
     * Returns the color with the highest count and breaks ties toward the smaller value, so the
     * result does not depend on map order. For example, {5:2, 3:2, 9:1} gives 3 in either
     * iteration order. An empty map gives 0.
     */
    private static int mostCommonColor(final Map<Integer, Integer> counts) {
        int selected = 0;
        int count = 0;
        for (final var entry : counts.entrySet()) {
            final int candidate = entry.getKey();
            final int candidateCount = entry.getValue();
            if (candidateCount > count || (candidateCount == count && candidate < selected)) {
                selected = candidate;
                count = candidateCount;
            }
        }
        return selected;
    }

    private static boolean isNearAlliance(
            final Entity participant,
            final List<LoadedParticipant> alliance,
            final Entity other) {
        if (participant.m_9236_() == other.m_9236_()
                && participant.m_20280_(other) <= NEARBY_DISTANCE_SQR) {
            return true;
        }
        for (final LoadedParticipant member : alliance) {
            if (member.entity().m_9236_() == other.m_9236_()
                    && member.entity().m_20280_(other) <= NEARBY_DISTANCE_SQR) {
                return true;
            }
        }
        return false;
    }

    private record LoadedParticipant(
            Entity entity,
            AllianceOutlineParticipant participant,
            AllianceOutlineKey key) {}

    private static final class MutableGroup {
        /**
         * Filled in step with participants, one position per member; each position records its
         * level and the entity's location.
         */
        private final List<AllianceOutlineColorPolicy.GroupPosition> positions = new ArrayList<>();
        private final List<AllianceOutlineParticipant> participants = new ArrayList<>();

        private void add(
                final Entity entity,
                final AllianceOutlineParticipant participant) {
            this.positions.add(new AllianceOutlineColorPolicy.GroupPosition(
                    entity.m_9236_().m_46472_(),
                    entity.m_20182_()));
            this.participants.add(participant);
        }

        /**
         * Zero colors are skipped, so a group where nobody has a color reports 0. Otherwise it
         * reports the majority color, using the same tie rule.
         */
        private int currentColor() {
            final Map<Integer, Integer> counts = new HashMap<>();
            for (final AllianceOutlineParticipant participant : participants) {
                final int color = participant.allianceOutlineColor();
                if (color == 0) {
                    continue;
                }
                counts.merge(color, 1, Integer::sum);
            }
            return mostCommonColor(counts);
        }
    }
}
