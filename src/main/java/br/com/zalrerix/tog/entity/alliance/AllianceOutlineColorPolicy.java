package br.com.zalrerix.tog.entity.alliance;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Deterministic graph coloring of nearby outline groups.
 */
public final class AllianceOutlineColorPolicy {
    /**
     * Reserved default for groups that have not been seeded or refreshed.
     */
    public static final int UNASSIGNED_COLOR = 0x000000;

    /**
     * In blocks; compared as a squared distance.
     */
    public static final double NEARBY_DISTANCE = 128.0D;

    /**
     * Squared once so the neighbour test avoids a square root; 128 blocks gives 16384.
     */
    private static final double NEARBY_DISTANCE_SQR = NEARBY_DISTANCE * NEARBY_DISTANCE;

    /**
     * Curated RGB outline colors, tried before any generated color.
     */
    private static final int[] PALETTE = {
            0x00D9FF, 0xFF5A70, 0x7CFF6B, 0xFFD23F, 0xB879FF,
            0xFF8C42, 0x33FFD1, 0xFF66D8, 0x86A8FF, 0xC7FF4A,
            0xFF4DB8, 0x6BFFB8, 0xFFB347, 0x9D8CFF, 0x45E6A8,
            0xFF7F7F, 0x4DD2FF, 0xF2FF66, 0xD46BFF, 0x5CFF5C,
            0xFF6F3C, 0x66B3FF, 0xFF4D4D, 0xB8FF66
    };

    private AllianceOutlineColorPolicy() {
    }

    /**
     * Stable palette color for a key, ignoring any neighbours.
     */
    public static int preferredColor(AllianceOutlineKey key) {
        // floorMod keeps the index in 0..23 even for a negative hash, and the long divisor keeps
        // the arithmetic in 64 bits.
        return PALETTE[(int) Math.floorMod(stableHash(key), (long) PALETTE.length)];
    }

    /**
     * Resolves every group against already resolved nearby groups. A valid
     * previous color is retained, so only colliding groups are recolored.
     */
    public static Map<AllianceOutlineKey, Integer> resolve(Collection<GroupSnapshot> snapshots) {
        // Sorting needs AllianceOutlineKey's total order; two snapshots with the same key would
        // both be processed and the later one would overwrite the first in the map.
        List<GroupSnapshot> orderedSnapshots = snapshots.stream()
                .sorted(Comparator.comparing(GroupSnapshot::key))
                .toList();
        if (orderedSnapshots.isEmpty()) return Map.of();

        // Only keys earlier in sorted order are in this map when a later group looks up its
        // neighbours.
        Map<AllianceOutlineKey, Integer> resolvedColors = new HashMap<>();
        for (int i = 0; i < orderedSnapshots.size(); i++) {
            Set<Integer> nearbyColors = new HashSet<>();
            GroupSnapshot current = orderedSnapshots.get(i);

            // Processing by canonical key makes neighbour colors and thus the
            // solution independent of the input list's iteration order.
            for (int j = 0; j < i; j++) {
                GroupSnapshot other = orderedSnapshots.get(j);
                if (areNearby(current, other)) {
                    // Every earlier key was put in the map in a previous pass, so this lookup
                    // never returns null.
                    nearbyColors.add(resolvedColors.get(other.key()));
                }
            }

            // Values outside 1..0xFFFFFF, including negatives and alpha bits, count as unassigned
            // and force a fresh pick.
            int existingColor = sanitizeColor(current.currentColor());
            // Keeping a non-colliding previous color stops groups from flickering when a neighbour
            // appears or leaves.
            int selectedColor = existingColor != UNASSIGNED_COLOR && !nearbyColors.contains(existingColor)
                    ? existingColor
                    : colorAvoiding(current.key(), nearbyColors);
            resolvedColors.put(current.key(), selectedColor);
        }
        // The returned map is immutable; callers must not expect to add to it.
        return Map.copyOf(resolvedColors);
    }

    /**
     * Two groups are nearby if any pair of their positions shares a dimension and lies within 128
     * blocks, so cost grows with the product of the position counts.
     */
    private static boolean areNearby(GroupSnapshot left, GroupSnapshot right) {
        for (GroupPosition leftPosition : left.positions()) {
            for (GroupPosition rightPosition : right.positions()) {
                if (leftPosition.level().equals(rightPosition.level())
                        && leftPosition.position().m_82557_(rightPosition.position()) <= NEARBY_DISTANCE_SQR) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts at the stable hash position and scans the palette first. Once that
     * bounded table is exhausted, it keeps trying deterministic biased RGB
     * candidates until a nearby color is free.
     */
    static int colorAvoiding(AllianceOutlineKey key, Set<Integer> nearbyColors) {
        // The start index matches preferredColor, so a group without collisions gets its preferred
        // color.
        long hash = stableHash(key);
        int start = (int) Math.floorMod(hash, (long) PALETTE.length);
        for (int offset = 0; offset < PALETTE.length; offset++) {
            int color = PALETTE[(start + offset) % PALETTE.length];
            if (!nearbyColors.contains(color)) return color;
        }

        // Palette exhausted: try hash-derived colors until one is free.
        for (long salt = 1L; ; salt++) {
            int color = generatedColor(key, salt);
            // Skipping zero is defensive, because the OR with 0x404040 already rules it out.
            if (color != UNASSIGNED_COLOR && !nearbyColors.contains(color)) return color;
        }
    }

    private static int generatedColor(AllianceOutlineKey key, long salt) {
        // Each salt moves the mix input by the 64-bit golden-ratio constant, so successive
        // candidates are spread apart.
        long candidate = mix64(stableHash(key) + salt * 0x9E3779B97F4A7C15L);

        // Keeps every channel within 0x40..0xFF so the outline stays bright.
        return ((int) candidate & 0x00BFBFBF) | 0x00404040;
    }

    /**
     * The fields are folded in the same order that compareTo uses; changing that order changes
     * every group's color.
     */
    private static long stableHash(AllianceOutlineKey key) {
        // Built only from stable values, never from process-random identity hashes.
        long hash = mix64(key.system().toString().hashCode());
        hash = mix64(hash ^ key.contextId().getMostSignificantBits());
        hash = mix64(hash ^ key.contextId().getLeastSignificantBits());
        hash = mix64(hash ^ key.allianceId().getMostSignificantBits());
        return mix64(hash ^ key.allianceId().getLeastSignificantBits());
    }

    /**
     * Finalizer with 64-bit avalanche, so a single-bit change in the input alters most output
     * bits.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static int sanitizeColor(int value) {
        return value > 0 && value <= 0xFFFFFF ? value : UNASSIGNED_COLOR;
    }

    public record GroupSnapshot(AllianceOutlineKey key, List<GroupPosition> positions, int currentColor) {
        public GroupSnapshot(AllianceOutlineKey key, List<GroupPosition> positions) {
            this(key, positions, UNASSIGNED_COLOR);
        }

        public GroupSnapshot {
            Objects.requireNonNull(key, "key");
            // The list is copied so later changes to the caller's list cannot change the snapshot;
            // a null list throws here.
            positions = List.copyOf(positions);
            if (positions.isEmpty()) {
                throw new IllegalArgumentException("An outline group needs at least one position");
            }
        }

        /**
         * Every position is placed in the overworld key, which suits only tests and
         * single-dimension callers.
         */
        public static GroupSnapshot sameLevel(AllianceOutlineKey key, List<Vec3> positions) {
            return new GroupSnapshot(key,
                    positions.stream().map(position -> new GroupPosition(Level.f_46428_, position)).toList());
        }
    }

    /**
     * @param level dimension of the position; only positions in the same
     *              dimension can be nearby
     */
    public record GroupPosition(ResourceKey<Level> level, Vec3 position) {
        public GroupPosition {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(position, "position");
        }
    }
}
