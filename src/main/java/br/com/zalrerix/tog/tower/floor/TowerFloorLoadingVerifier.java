/*
 * Runs self-checks over the floor-loading logic without a server, collecting a message for each
 * broken rule instead of throwing. It feeds synthetic generic statuses through progressPercent and
 * fromGeneric and checks the chunk counts of the build targets. It also drives the chat throttle's
 * shouldReport with hand-made states. The result is valid only when the failure list is empty.
 */
package br.com.zalrerix.tog.tower.floor;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;

import java.util.ArrayList;
import java.util.List;

public final class TowerFloorLoadingVerifier {
    private TowerFloorLoadingVerifier() {
    }

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        // One total shared by every synthetic status, so the cursors 0, 1 and 500 fall at the
        // start and middle of each phase.
        int total = 1_000;
        // Ordered as a build passes through its phases, including a cursor back at 0 when BUILDING
        // and VERIFYING begin, so the loop below demands that the percent does not fall across
        // those phase changes.
        List<FloorBuildStatus> passes = List.of(
                status(FloorBuildPhase.IDLE, 0, total),
                status(FloorBuildPhase.PREFLIGHT, 500, total),
                status(FloorBuildPhase.BUILDING, 0, total),
                status(FloorBuildPhase.BUILDING, 500, total),
                status(FloorBuildPhase.VERIFYING, 0, total),
                status(FloorBuildPhase.VERIFYING, 500, total),
                status(FloorBuildPhase.READY, total, total)
        );
        // Starts below any clamped percent, so the first status always passes.
        int previous = -1;
        for (FloorBuildStatus pass : passes) {
            int progress = pass.progressPercent();
            require(progress >= previous, "generic floor progress regressed between physical passes", failures);
            previous = progress;
        }
        // previous now holds the percent of the READY status, whose cursor equals the total.
        require(
                previous == 100,
                "ready floor did not report 100 percent",
                failures
        );
        require(
                TowerFloorBuildTarget.fromGeneric(status(FloorBuildPhase.PREFLIGHT, 1, total)).stage()
                        == TowerFloorBuildTarget.Stage.VALIDATING
                        && TowerFloorBuildTarget.fromGeneric(status(FloorBuildPhase.BUILDING, 1, total)).stage()
                        == TowerFloorBuildTarget.Stage.BUILDING
                        && TowerFloorBuildTarget.fromGeneric(status(FloorBuildPhase.VERIFYING, 1, total)).stage()
                        == TowerFloorBuildTarget.Stage.FINALIZING,
                "generic build phases did not map to player-facing current steps",
                failures
        );
        // Exact footprint counts: 36 is 6 × 6 chunks for floor one's 96-block span, 784 is 28 × 28
        // for floor two's 448, and 100 is 10 × 10 for floor three's 160. Changing a footprint or
        // an anchor's chunk alignment changes these.
        require(
                TowerFloorBuildTarget.values().length == 3
                        && TowerFloorBuildTarget.FLOOR_ONE.requiredChunks() == 36
                        && TowerFloorBuildTarget.FLOOR_TWO.requiredChunks() == 784
                        && TowerFloorBuildTarget.FLOOR_THREE.requiredChunks() == 100,
                "startup preload does not cover the exact three floor footprints",
                failures
        );

        // Throttle baseline: VALIDATING, last reported at 10 percent on tick 100.
        TowerFloorLoadingChat.ReportState prior = new TowerFloorLoadingChat.ReportState(
                TowerFloorBuildTarget.Stage.VALIDATING, 10, 100L);
        TowerFloorBuildTarget.Snapshot smallAdvance = new TowerFloorBuildTarget.Snapshot(
                TowerFloorBuildTarget.Stage.VALIDATING, 14, 140, "preflight");
        TowerFloorBuildTarget.Snapshot reportableAdvance = new TowerFloorBuildTarget.Snapshot(
                TowerFloorBuildTarget.Stage.VALIDATING, 15, 150, "preflight");
        TowerFloorBuildTarget.Snapshot blocked = new TowerFloorBuildTarget.Snapshot(
                TowerFloorBuildTarget.Stage.BLOCKED, 11, 150, "conflict");
        // In order: 14 percent after 20 ticks is held back, 15 meets the five-point step, 200
        // silent ticks trigger the heartbeat, a switch to BLOCKED reports even at 11 percent, and
        // force overrides everything.
        require(
                !TowerFloorLoadingChat.shouldReport(prior, smallAdvance, 120L, false)
                        && TowerFloorLoadingChat.shouldReport(prior, reportableAdvance, 120L, false)
                        && TowerFloorLoadingChat.shouldReport(prior, smallAdvance, 300L, false)
                        && TowerFloorLoadingChat.shouldReport(prior, blocked, 120L, false)
                        && TowerFloorLoadingChat.shouldReport(prior, smallAdvance, 120L, true),
                "chat progress throttle does not preserve step, heartbeat, terminal, and forced reports",
                failures
        );
        // List.copyOf gives callers an unmodifiable list.
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    /**
     * Builds a status from the given phase, cursor and total, fills the other fields with fixed
     * values and passes the phase name as the last argument.
     */
    private static FloorBuildStatus status(FloorBuildPhase phase, int cursor, int total) {
        return new FloorBuildStatus(
                phase,
                1,
                cursor,
                total,
                0L,
                0L,
                0L,
                0L,
                List.of(),
                1,
                0,
                phase.name()
        );
    }

    private static void require(
            boolean condition,
            String message,
            List<String> failures
    ) {
        if (!condition) {
            failures.add(message);
        }
    }

    public record Verification(boolean valid, List<String> failures) {
    }
}
