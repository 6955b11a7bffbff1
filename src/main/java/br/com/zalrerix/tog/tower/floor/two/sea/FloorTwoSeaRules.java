/*
 * Fixed repulsor limits and capture distance for the sea, plus deterministic IDs for its entities.
 * Repulsor methods clamp their input. The IDs are name-based UUIDs built from the session ID and a
 * fixed suffix, so the same inputs always give the same ID.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Small deterministic rules for the Floor Two sea. */
public final class FloorTwoSeaRules {
    public static final int MAX_REPULSOR_USES = 3;
    public static final int REPULSOR_DURATION_TICKS = 160;
    public static final double REPULSOR_RADIUS = 12.0;
    /**
     * Stored squared (16.0), so it is compared against squared distances without a square root.
     */
    public static final double CAPTURE_DISTANCE_SQUARED = 4.0 * 4.0;

    private FloorTwoSeaRules() {
    }

    public static int remainingUses(int usesSpent) {
        // Negative spent values count as zero, and the result never drops below zero. For example,
        // -2 gives 3, not 5, and 5 gives 0.
        return Math.max(0, MAX_REPULSOR_USES - Math.max(0, usesSpent));
    }

    public static boolean canSpendUse(int usesSpent) {
        return remainingUses(usesSpent) > 0;
    }

    public static boolean insideRepulsorRadius(double distanceSquared) {
        // Compares against 12 squared, 144. A negative squared distance is rejected.
        return distanceSquared >= 0.0 && distanceSquared <= REPULSOR_RADIUS * REPULSOR_RADIUS;
    }

    public static UUID residentId(UUID sessionId, SeaShinheuhKind kind, int index) {
        // UUID.nameUUIDFromBytes makes a type-3 UUID from the UTF-8 text. The kind path and index
        // are what separate residents within one session.
        return UUID.nameUUIDFromBytes(("tog:f2-sea:" + sessionId + ":" + kind.path() + ":" + index)
                .getBytes(StandardCharsets.UTF_8));
    }

    public static UUID whiteSteelEelId(UUID sessionId) {
        return UUID.nameUUIDFromBytes(("tog:f2-sea:" + sessionId + ":white-steel-eel")
                .getBytes(StandardCharsets.UTF_8));
    }

    public static UUID exitBubbleId(UUID sessionId) {
        return UUID.nameUUIDFromBytes(("tog:f2-sea:" + sessionId + ":exit-bubble")
                .getBytes(StandardCharsets.UTF_8));
    }
}
