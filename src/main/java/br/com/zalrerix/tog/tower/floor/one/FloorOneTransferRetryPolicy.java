/*
 * Decides when Floor One transfer steps may run again and when to stop. It allows at most two
 * teleport attempts and four arrival confirmations, and each failure is followed by a delay in
 * game ticks that grows with the number of completed attempts. The arithmetic saturates at
 * Long.MAX_VALUE instead of overflowing, which pushes the next attempt past any reachable tick.
 */
package br.com.zalrerix.tog.tower.floor.one;

final class FloorOneTransferRetryPolicy {
    static final int MAX_TELEPORT_ATTEMPTS = 2;
    static final int MAX_CONFIRMATION_ATTEMPTS = 4;

    private static final long TELEPORT_BACKOFF_TICKS = 20L;
    private static final long CONFIRMATION_BACKOFF_TICKS = 5L;

    private FloorOneTransferRetryPolicy() {
    }

    static boolean isDue(long gameTime, long nextAttemptGameTime) {
        return gameTime >= nextAttemptGameTime;
    }

    static boolean teleportAttemptsExhausted(int completedAttempts) {
        return completedAttempts >= MAX_TELEPORT_ATTEMPTS;
    }

    static boolean confirmationAttemptsExhausted(int completedAttempts) {
        return completedAttempts >= MAX_CONFIRMATION_ATTEMPTS;
    }

    static boolean shouldAttemptTeleport(boolean currentlyInDestination, boolean previouslyArrived,
            int completedAttempts) {
        return !currentlyInDestination && !previouslyArrived && !teleportAttemptsExhausted(completedAttempts);
    }

    static long nextTeleportAttemptGameTime(long gameTime, int completedAttempts) {
        return saturatingAdd(gameTime, exponentialDelay(TELEPORT_BACKOFF_TICKS, 2L, completedAttempts));
    }

    static long nextConfirmationAttemptGameTime(long gameTime, int completedAttempts) {
        return saturatingAdd(gameTime, exponentialDelay(CONFIRMATION_BACKOFF_TICKS, 4L, completedAttempts));
    }

    /**
     * The exponent is the number of completed attempts minus one, clamped to 0..8, so the first
     * failure waits only the base delay. Teleports then wait 20 and 40 ticks. Confirmations, with
     * multiplier 4, wait 5, 20, 80 and 320 ticks.
     */
    private static long exponentialDelay(long base, long multiplier, int completedAttempts) {
        int exponent = Math.max(0, Math.min(8, completedAttempts - 1));
        long delay = base;
        for (int index = 0; index < exponent; index++) {
            if (delay > Long.MAX_VALUE / multiplier) {
                return Long.MAX_VALUE;
            }
            delay *= multiplier;
        }
        return delay;
    }

    /**
     * A negative input also returns Long.MAX_VALUE, so a bad time value schedules the attempt as
     * never due instead of due at once.
     */
    private static long saturatingAdd(long left, long right) {
        if (left < 0 || right < 0 || left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }
}
