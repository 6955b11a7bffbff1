/*
 * Per-player limits for skill-related client packets, keyed by UUID. There are three independent
 * fixed-window budgets, for general skill packets, camera aborts and camera control, and all of
 * them go through allowIn. Two further maps remember the highest accepted sequence number for the
 * sequence-checked streams. All state is static and shared across the process. Entries are removed
 * only by clear, for one player, and clearAll, for everyone.
 */
package br.com.zalrerix.tog.skill.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SkillPacketRateLimiter {
    /**
     * Every caller of allow shares this map, so the different caps callers pass (12, 8) count
     * against one window per player.
     */
    private static final Map<UUID, Window>
        WINDOWS =
            new ConcurrentHashMap<>();
    private static final Map<UUID, Window>
        CAMERA_ABORT_WINDOWS =
            new ConcurrentHashMap<>();
    private static final Map<UUID, Window>
        CAMERA_CONTROL_WINDOWS =
            new ConcurrentHashMap<>();
    /**
     * Written only by acceptSequence, and kept apart from the camera-control sequence map.
     */
    private static final Map<UUID, Long>
        LAST_SEQUENCE =
            new ConcurrentHashMap<>();
    private static final Map<UUID, Long>
        LAST_CAMERA_CONTROL_SEQUENCE =
            new ConcurrentHashMap<>();

    private SkillPacketRateLimiter() {
    }

    static boolean allow(
        UUID player,
        long tick,
        int perSecond
    ) {
        return allowIn(
            WINDOWS,
            player,
            tick,
            perSecond
        );
    }

    /**
     * Accepts only strictly increasing sequences per player; negative values and repeats fail. For
     * example, after 5 is stored, 5 and 3 are rejected and 6 is stored. The check and the put run
     * under one lock on the map, so two threads cannot both accept the same value.
     */
    static boolean acceptSequence(
        UUID player,
        long sequence
    ) {
        if (sequence < 0L) {
            return false;
        }
        synchronized (LAST_SEQUENCE) {
            Long previous = LAST_SEQUENCE
                .get(player);
            if (previous != null
                && sequence <= previous) {
                return false;
            }
            LAST_SEQUENCE.put(
                player,
                sequence
            );
            return true;
        }
    }

    static boolean allowCameraAbort(
        UUID player,
        long tick
    ) {
        return allowIn(
            CAMERA_ABORT_WINDOWS,
            player,
            tick,
            4
        );
    }

    /**
     * The sequence is checked before allowIn, so a stale packet never consumes budget. It is
     * stored only after the window allows the packet, so a packet refused for budget leaves the
     * last sequence unchanged and a later packet with that number can still pass.
     */
    static boolean allowCameraControl(
        UUID player,
        long tick,
        long sequence
    ) {
        if (sequence < 0L) {
            return false;
        }
        synchronized (
            LAST_CAMERA_CONTROL_SEQUENCE
        ) {
            Long previous =
                LAST_CAMERA_CONTROL_SEQUENCE
                    .get(player);
            if (previous != null
                && sequence
                    <= previous) {
                return false;
            }
            if (!allowIn(
                CAMERA_CONTROL_WINDOWS,
                player,
                tick,
                10
            )) {
                return false;
            }
            LAST_CAMERA_CONTROL_SEQUENCE.put(
                player,
                sequence
            );
            return true;
        }
    }

    /**
     * Implements a fixed 20-tick window; the first call for a player opens a window at that tick.
     * Example with perSecond 4: calls at ticks 100 to 103 pass (count 1 to 4), a fifth call at 110
     * fails, and a call at 120 resets startedAt to 120 and passes with count 1. computeIfAbsent
     * creates each window atomically, and the per-window lock keeps count consistent.
     */
    private static boolean allowIn(
        Map<UUID, Window> windows,
        UUID player,
        long tick,
        int perSecond
    ) {
        Window window = windows.computeIfAbsent(
            player,
            ignored -> new Window(tick)
        );
        synchronized (window) {
            // Restart the 20-tick window when it has elapsed or the game time went backwards.
            if (
                tick < window.startedAt
                    || tick - window.startedAt
                        >= 20L
            ) {
                window.startedAt = tick;
                window.count = 0;
            }
            if (window.count
                >= perSecond) {
                return false;
            }
            window.count++;
            return true;
        }
    }

    /**
     * Drops every window and sequence entry for one player, so their next packet starts with fresh
     * budgets and accepts any non-negative sequence.
     */
    public static void clear(UUID player) {
        WINDOWS.remove(player);
        CAMERA_ABORT_WINDOWS.remove(player);
        CAMERA_CONTROL_WINDOWS.remove(
            player
        );
        LAST_SEQUENCE.remove(player);
        LAST_CAMERA_CONTROL_SEQUENCE
            .remove(player);
    }

    public static void clearAll() {
        WINDOWS.clear();
        CAMERA_ABORT_WINDOWS.clear();
        CAMERA_CONTROL_WINDOWS.clear();
        LAST_SEQUENCE.clear();
        LAST_CAMERA_CONTROL_SEQUENCE.clear();
    }

    /**
     * Counter guarded by its own monitor inside allowIn. startedAt is the tick at which the
     * current window opened, and count is the number of calls accepted since then.
     */
    private static final class Window {
        private long startedAt;
        private int count;

        private Window(long startedAt) {
            this.startedAt = startedAt;
        }
    }
}
