/*
 * Sends a player throttled chat lines about a floor build's progress, keeping the last report for
 * each player and floor in a static map. report reads the floor's snapshot and asks shouldReport
 * whether a forced, first, terminal, step or heartbeat condition holds. If one does, it sends a
 * coloured status line and records what it sent. The clear methods drop that state for one floor,
 * for one player or for everything; the tower events call clearPlayer on logout and clearAll on
 * server stop.
 */
package br.com.zalrerix.tog.tower.floor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class TowerFloorLoadingChat {
    /**
     * Minimum rise in percent since the last report that earns a new line: from 10, a 14 is held
     * back and a 15 is sent.
     */
    static final int REPORT_STEP_PERCENT = 5;
    /**
     * Heartbeat: 10 × 20 = 200 game ticks of silence trigger a report even without progress.
     */
    static final long MAX_SILENCE_TICKS = 10L * 20L;
    private static final Map<ReportKey, ReportState> LAST_REPORTS = new HashMap<>();

    private TowerFloorLoadingChat() {
    }

    public static void report(
            ServerPlayer player,
            TowerFloorBuildTarget target,
            boolean force
    ) {
        TowerFloorBuildTarget.Snapshot snapshot = target.snapshot(player.f_8924_);
        long gameTime = player.f_8924_.m_129783_().m_46467_();
        ReportKey key = new ReportKey(player.m_20148_(), target);
        ReportState previous = LAST_REPORTS.get(key);
        if (!shouldReport(previous, snapshot, gameTime, force)) {
            return;
        }

        // The shown percent never drops below what the player was last told: a previous 40 and a
        // snapshot of 35 report 40, and that 40 is the base the next step check measures from.
        int reportedPercent = previous == null
                ? snapshot.percent()
                : Math.max(previous.percent(), snapshot.percent());
        ChatFormatting color = switch (snapshot.stage()) {
            case READY -> ChatFormatting.GREEN;
            case BLOCKED -> ChatFormatting.RED;
            default -> ChatFormatting.AQUA;
        };
        player.m_5661_(Component.m_237110_(
                "message.tog_ascension.floor_loading.status",
                Component.m_237115_(target.displayNameKey()),
                reportedPercent,
                Component.m_237115_(snapshot.stage().translationKey())
        ).m_130940_(color), false);
        // Stored only after sending, so a skipped call leaves the earlier time and percent as the
        // base for the next check.
        LAST_REPORTS.put(key, new ReportState(snapshot.stage(), reportedPercent, gameTime));
    }

    public static void clear(UUID playerId, TowerFloorBuildTarget target) {
        LAST_REPORTS.remove(new ReportKey(playerId, target));
    }

    public static void clearPlayer(UUID playerId) {
        // Removes the player's entries for all floors, unlike clear, which removes one.
        LAST_REPORTS.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    public static void clearAll() {
        LAST_REPORTS.clear();
    }

    static boolean shouldReport(
            ReportState previous,
            TowerFloorBuildTarget.Snapshot snapshot,
            long gameTime,
            boolean force
    ) {
        // A forced call, or the first call for this player and floor, always reports.
        if (force || previous == null) {
            return true;
        }
        // Entering READY or BLOCKED is reported even at an unchanged percent; staying in the same
        // terminal stage falls through to the step and heartbeat checks.
        if (snapshot.stage().terminal() && snapshot.stage() != previous.stage()) {
            return true;
        }
        if (snapshot.percent() >= previous.percent() + REPORT_STEP_PERCENT) {
            return true;
        }
        // Example: last report at tick 100 and no step by tick 300; the 200 ticks elapsed reach
        // MAX_SILENCE_TICKS, so a report is sent.
        return gameTime - previous.gameTime() >= MAX_SILENCE_TICKS;
    }

    record ReportState(TowerFloorBuildTarget.Stage stage, int percent, long gameTime) {
    }

    private record ReportKey(UUID playerId, TowerFloorBuildTarget target) {
    }
}
