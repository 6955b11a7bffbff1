/*
 * Runs the gate subsystem's lifecycle for one server at a time: start wires up the floor-one
 * transfer hook and a gate locator, tick advances the gate build queue and the work that depends
 * on it, and stop undoes the wiring. Static fields record the active server, and tick restarts the
 * runtime whenever it sees a different server. Completed build jobs are copied into the anchor
 * index by reconcileCompletedJobs, which start runs once and tick repeats. Bootstrap and tick
 * failures are logged and swallowed rather than passed up to the event caller.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.entry.TowerEntryHooks;
import br.com.zalrerix.tog.tower.floor.one.FloorOneArenaSavedData;
import br.com.zalrerix.tog.tower.floor.one.FloorOneTransferService;
import br.com.zalrerix.tog.tower.gate.GateBuildBudget;
import br.com.zalrerix.tog.tower.gate.GateBuildMode;
import br.com.zalrerix.tog.tower.gate.GateJobPhase;
import br.com.zalrerix.tog.tower.gate.GateJobSnapshot;
import br.com.zalrerix.tog.tower.gate.GateQueueTickReport;
import br.com.zalrerix.tog.tower.gate.SelectionGateBuilder;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GateRuntime {

    private static final Logger LOGGER = LoggerFactory.getLogger(GateRuntime.class);
    private static final GateBuildBudget TICK_BUDGET = GateBuildBudget.conservativeDefaults();

    /**
     * Job ids whose anchor registration threw are kept here and skipped by later reconciliations,
     * so a failing job is not retried on every pass; start and stop empty the set.
     */
    private static final Set<UUID> RECONCILIATION_FAILURES = new HashSet<>();

    private static MinecraftServer activeServer;
    private static TowerEntryHooks.GateLocator activeLocator;

    private GateRuntime() {
    }

    /**
     * Repeated calls for the server that is already active return at once; switching servers first
     * releases the old server's chunk tickets.
     */
    static synchronized void start(MinecraftServer server) {
        if (activeServer == server) {
            return;
        }
        if (activeServer != null) {
            GateChunkTicketController.release(activeServer);
        }
        TowerEntryHooks.resetGateLocatorForServerLifecycle();
        FloorOneTransferHooks.resetForeignServer(server);
        if (!FloorOneTransferHooks.isInstalled(server)) {
            // The hook is ready unless the floor-one arena phase is BLOCKED, and a transfer
            // succeeds exactly when FloorOneTransferService.request returns true.
            FloorOneTransferHooks.install(server, new FloorOneTransferHook() {
                @Override
                public boolean ready(ServerPlayer player, GlobalPos sourceGate, ServerLevel floorOne) {
                    return FloorOneArenaSavedData.get(server).phase() != FloorOneArenaSavedData.Phase.BLOCKED;
                }

                @Override
                public boolean transfer(ServerPlayer player, GlobalPos sourceGate, ServerLevel floorOne) {
                    return FloorOneTransferService.request(player);
                }
            });
        }
        activeServer = server;
        RECONCILIATION_FAILURES.clear();
        // The locator answers only for players on this server; a player belonging to any other
        // server gets an empty result.
        activeLocator = (player, radiusChunks) -> {
            if (player.m_20194_() != server) {
                return Optional.empty();
            }
            return GateAnchorSavedData.get(server)
                    .findNearest(player, radiusChunks)
                    .map(GateAnchor::globalPortal);
        };
        TowerEntryHooks.installGateLocator(activeLocator);
        reconcileCompletedJobs(server);
        // Bootstrap errors are only logged here; tick calls
        // SelectionGateBootstrapService.reconcile periodically, which gives the persisted job
        // another chance.
        try {
            SelectionGateBootstrapService.start(server);
        } catch (RuntimeException exception) {
            LOGGER.error("Selection Gate pre-login bootstrap failed safely; its persisted job will be reconciled by ticks.", exception);
        }
    }

    /**
     * This method is not synchronized itself, but it delegates to the synchronized start whenever
     * the server differs from the active one.
     */
    static void tick(MinecraftServer server) {
        if (activeServer != server) {
            start(server);
        }
        try {
            GateQueueTickReport report = SelectionGateBuilder.tick(server, TICK_BUDGET);
            GateChunkTicketController.afterQueueTick(server, report);
            // Reconciliation runs when this tick finished a job, and otherwise when the counter
            // from server.m_129783_().m_46467_() is a multiple of 20; the proximity scan runs when
            // it is a multiple of CHECK_INTERVAL_TICKS, 10, so a counter of 40 triggers both.
            if (report.resultingPhase() == GateJobPhase.COMPLETE
                    || server.m_129783_().m_46467_() % 20L == 0L) {
                reconcileCompletedJobs(server);
                SelectionGateBootstrapService.reconcile(server);
            }
            if (server.m_129783_().m_46467_() % GateProximityDetector.CHECK_INTERVAL_TICKS == 0L) {
                GateProximityDetector.tick(server);
            }
        } catch (RuntimeException exception) {
            LOGGER.error("Selection Gate runtime tick failed safely; no unbounded work will be attempted.", exception);
        }
    }

    static synchronized void stop(MinecraftServer server) {
        if (activeServer != server) {
            return;
        }
        GateChunkTicketController.release(server);
        if (activeLocator != null) {
            TowerEntryHooks.uninstallGateLocator(activeLocator);
        }
        FloorOneTransferHooks.reset(server);
        activeLocator = null;
        activeServer = null;
        RECONCILIATION_FAILURES.clear();
    }

    private static void reconcileCompletedJobs(MinecraftServer server) {
        // Registers an anchor for each snapshot that is a BUILD job in COMPLETE phase, has no
        // anchor yet for its job id, and has not failed before; nothing is done while physical
        // bootstrap is suppressed.
        if (SelectionGateBootstrapService.suppressPhysicalBootstrap(server)) {
            return;
        }
        GateAnchorSavedData anchors = GateAnchorSavedData.get(server);
        for (GateJobSnapshot snapshot : SelectionGateBuilder.snapshots(server)) {
            if (snapshot.mode() != GateBuildMode.BUILD
                    || snapshot.phase() != GateJobPhase.COMPLETE
                    || anchors.byJobId(snapshot.jobId()).isPresent()
                    || RECONCILIATION_FAILURES.contains(snapshot.jobId())) {
                continue;
            }
            try {
                anchors.registerCompleted(server, snapshot);
            } catch (RuntimeException exception) {
                RECONCILIATION_FAILURES.add(snapshot.jobId());
                LOGGER.error("Could not register completed Selection Gate job {} in the entry index.", snapshot.jobId(), exception);
            }
        }
    }
}
