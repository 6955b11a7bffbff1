/*
 * Drives the tower floors' physical builds at server start so they are finished, or at least
 * advanced, before normal play. start first asks each target to ensureReady. Then, under one
 * five-minute deadline shared by all floors, it preloads them in enum order. For each floor, the
 * footprint's chunks are loaded synchronously and the target is ticked in a loop until it reaches
 * a terminal stage, hits the slice cap, stalls or runs out of time. Unfinished builds are left to
 * the server tick handler, which uses suppressPhysicalPreload to skip the same game-test servers.
 */
package br.com.zalrerix.tog.tower.floor;

import java.util.concurrent.TimeUnit;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TowerFloorPreloadService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TowerFloorPreloadService.class);
    /**
     * Upper bound on tick calls per floor in one startup run, independent of the time limit.
     */
    private static final int MAX_SLICES_PER_FLOOR = 8_192;
    /**
     * Number of consecutive slices with unchanged stage, cursor and detail before a floor's loop
     * is abandoned.
     */
    private static final int MAX_STALLED_SLICES = 8;
    /**
     * One budget for all floors together: an early floor that uses most of it leaves later floors
     * fewer slices or none.
     */
    private static final long MAX_STARTUP_NANOS = TimeUnit.MINUTES.toNanos(5L);
    private static final long PROGRESS_LOG_NANOS = TimeUnit.SECONDS.toNanos(5L);

    private TowerFloorPreloadService() {
    }

    /**
     * Game-test servers skip both the startup preload and the per-tick floor building.
     */
    public static boolean suppressPhysicalPreload(MinecraftServer server) {
        return server instanceof GameTestServer;
    }

    public static void start(MinecraftServer server) {
        if (suppressPhysicalPreload(server)) {
            LOGGER.info(
                    "Tower floor physical preload is suppressed in GameTestServer; contract tests remain active."
            );
            return;
        }

        // The deadline is fixed once here and passed into every preload and chunk load, so time
        // spent loading chunks counts against it too.
        long deadline = System.nanoTime() + MAX_STARTUP_NANOS;
        for (TowerFloorBuildTarget target : TowerFloorBuildTarget.values()) {
            // Every floor gets its ensureReady call before any construction starts; a failure is
            // only logged, and the floor still goes on to preload. The snapshot is taken twice for
            // the log.
            if (!target.ensureReady(server)) {
                LOGGER.error(
                        "{} preload could not start: stage={}, detail={}.",
                        target.name(),
                        target.snapshot(server).stage(),
                        target.snapshot(server).detail()
                );
            }
        }

        for (TowerFloorBuildTarget target : TowerFloorBuildTarget.values()) {
            // Checked before each floor, so an exhausted budget skips the remaining floors rather
            // than starting them.
            if (System.nanoTime() >= deadline) {
                LOGGER.warn(
                        "Tower floor startup preload reached its global five-minute bound; remaining persisted builds will continue incrementally."
                );
                return;
            }
            preload(server, target, deadline);
        }
    }

    private static void preload(
            MinecraftServer server,
            TowerFloorBuildTarget target,
            long deadline
    ) {
        TowerFloorBuildTarget.Snapshot initial = target.snapshot(server);
        // A floor already READY or BLOCKED needs no chunks loaded and no slices run.
        if (initial.stage().terminal()) {
            LOGGER.info(
                    "{} preload skipped because its physical build is already {}.",
                    target.name(),
                    initial.stage()
            );
            return;
        }

        ServerLevel level = server.m_129880_(target.dimension());
        // When no level is returned for the dimension, the floor is left untouched.
        if (level == null) {
            LOGGER.error(
                    "{} preload cannot load its registered dimension {}.",
                    target.name(),
                    target.dimension().m_135782_()
            );
            return;
        }

        // May stop early at the deadline, so the logged count can be below requiredChunks.
        int loadedChunks = loadRequiredChunks(level, target, deadline);
        LOGGER.info(
                "{} preload synchronously loaded {}/{} authored chunks; beginning bounded construction.",
                target.name(),
                loadedChunks,
                target.requiredChunks()
        );

        long started = System.nanoTime();
        long nextProgressLog = started + PROGRESS_LOG_NANOS;
        int slices = 0;
        int stalledSlices = 0;
        TowerFloorBuildTarget.Snapshot before = target.snapshot(server);
        // Three exits besides a stall: a terminal stage, the slice cap and the shared deadline.
        // Because before is replaced after each slice, reaching a terminal stage ends the loop at
        // the next check.
        while (!before.stage().terminal()
                && slices < MAX_SLICES_PER_FLOOR
                && System.nanoTime() < deadline) {
            target.tick(server);
            slices++;
            TowerFloorBuildTarget.Snapshot after = target.snapshot(server);
            // Progress means any change in stage, cursor or detail. Percent is not compared, so a
            // cursor that moves without changing the percent still counts as progress.
            if (after.stage() == before.stage()
                    && after.workCursor() == before.workCursor()
                    && after.detail().equals(before.detail())) {
                stalledSlices++;
            } else {
                stalledSlices = 0;
            }
            // With MAX_STALLED_SLICES at 8, the eighth unchanged slice in a row ends the loop;
            // this only stops startup ticking and leaves the build's state as it is.
            if (stalledSlices >= MAX_STALLED_SLICES) {
                LOGGER.error(
                        "{} preload made no progress for {} slices at {}% (stage={}, detail={}); startup loop stopped safely.",
                        target.name(),
                        stalledSlices,
                        after.percent(),
                        after.stage(),
                        after.detail()
                );
                before = after;
                break;
            }
            before = after;

            long now = System.nanoTime();
            // Logs at most once per five seconds of wall time, measured from the previous log.
            if (now >= nextProgressLog) {
                LOGGER.info(
                        "{} startup preload: {}% — {} ({} slices, {} ms).",
                        target.name(),
                        before.percent(),
                        before.stage(),
                        slices,
                        TimeUnit.NANOSECONDS.toMillis(now - started)
                );
                nextProgressLog = now + PROGRESS_LOG_NANOS;
            }
        }

        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        // Read fresh after the loop, so the final log reflects the state after the last slice.
        TowerFloorBuildTarget.Snapshot result = target.snapshot(server);
        if (result.stage() == TowerFloorBuildTarget.Stage.READY) {
            LOGGER.info(
                    "{} physical preload completed before normal logins in {} slices / {} ms.",
                    target.name(),
                    slices,
                    elapsedMillis
            );
        } else if (result.stage() == TowerFloorBuildTarget.Stage.BLOCKED) {
            LOGGER.error(
                    "{} physical preload blocked at {}% after {} ms: {}.",
                    target.name(),
                    result.percent(),
                    elapsedMillis,
                    result.detail()
            );
        } else {
            // Covers every non-terminal exit: the slice cap, the deadline or a stall.
            LOGGER.warn(
                    "{} physical preload yielded at {}% (stage={}, detail={}) after {} slices / {} ms; the persisted transaction will continue incrementally.",
                    target.name(),
                    result.percent(),
                    result.stage(),
                    result.detail(),
                    slices,
                    elapsedMillis
            );
        }
    }

    private static int loadRequiredChunks(
            ServerLevel level,
            TowerFloorBuildTarget target,
            long deadline
    ) {
        ChunkPos minimum = target.minimumChunk();
        ChunkPos maximum = target.maximumChunk();
        int loaded = 0;
        // Z runs in the outer loop and X in the inner one, both including the maximum chunk, which
        // matches the count in requiredChunks.
        for (int chunkZ = minimum.f_45579_; chunkZ <= maximum.f_45579_; chunkZ++) {
            for (int chunkX = minimum.f_45578_; chunkX <= maximum.f_45578_; chunkX++) {
                // Checked before each chunk, so an exhausted budget returns the number loaded so
                // far.
                if (System.nanoTime() >= deadline) {
                    return loaded;
                }
                // One call per chunk of the footprint; its return value is not used.
                level.m_6325_(chunkX, chunkZ);
                loaded++;
            }
        }
        return loaded;
    }
}
