/*
 * After each gate queue tick, keeps at most one Forge forced-chunk ticket, for the chunk the
 * current job is waiting on. The ticket is dropped once no job is waiting, the job snapshot
 * disagrees or the job's dimension is missing. The active ticket lives in a static field that only
 * synchronized methods touch, and forcing a new chunk always releases the old ticket first. A load
 * callback removes every ticket saved under the mod id, so no ticket is carried over a restart.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.tower.gate.GateJobSnapshot;
import br.com.zalrerix.tog.tower.gate.GateQueueTickReport;
import br.com.zalrerix.tog.tower.gate.SelectionGateBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.world.ForgeChunkManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Temporarily force-loads only the chunk a queued gate job is waiting for. */
final class GateChunkTicketController {

    private static final Logger LOGGER = LoggerFactory.getLogger(GateChunkTicketController.class);
    /**
     * The single ticket currently forced, or null. It records the server so release can tell
     * whether the ticket belongs to the server it is given.
     */
    private static ActiveTicket activeTicket;

    private GateChunkTicketController() {}

    static void registerValidationCallback() {
        ForgeChunkManager.setForcedChunkLoadingCallback("tog_ascension", (level, helper) -> {
            // Transient Forge tickets are invalid after restart; never restore
            // or reinterpret saved ticket owners.
            List.copyOf(helper.getBlockTickets().keySet()).forEach(helper::removeAllTickets);
            // Entity tickets are cleared the same way. Each key set is copied before removal, so
            // tickets are not removed from a set while it is being iterated.
            List.copyOf(helper.getEntityTickets().keySet()).forEach(helper::removeAllTickets);
        });
    }

    static synchronized void afterQueueTick(MinecraftServer server, GateQueueTickReport report) {
        // Releasing on any tick without a chunk wait means a ticket lasts only while the queue
        // reports that wait.
        if (report.jobId().isEmpty() || !report.waitingForChunk()) {
            release(server);
            return;
        }
        UUID jobId = report.jobId().orElseThrow();
        Optional<GateJobSnapshot> snapshot = SelectionGateBuilder.snapshot(server, jobId);
        // The report alone is not enough; the builder's snapshot must also say the job is waiting
        // for a chunk.
        if (snapshot.isEmpty() || !snapshot.get().waitingForChunk()) {
            release(server);
            return;
        }

        GateJobSnapshot job = snapshot.get();
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, job.dimension());
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            release(server);
            return;
        }
        ChunkPos chunk = new ChunkPos(job.waitingChunkX(), job.waitingChunkZ());
        ActiveTicket desired = new ActiveTicket(server, jobId, dimension, job.anchor(), chunk);
        // Record equality covers server, job, dimension, owner position and chunk. An unchanged
        // wait is therefore a no-op, and any change re-forces the chunk.
        if (desired.equals(activeTicket)) {
            return;
        }

        release(server);
        // The job's anchor is the ticket owner. The flags add the ticket (true) and make it
        // non-ticking (false).
        ForgeChunkManager.forceChunk(level, "tog_ascension", desired.owner(),
                chunk.f_45578_, chunk.f_45579_, true, false);
        activeTicket = desired;
    }

    static synchronized void release(MinecraftServer server) {
        ActiveTicket ticket = activeTicket;
        if (ticket == null) {
            return;
        }
        // A ticket from another server instance, or in a dimension that is no longer present,
        // cannot be released here. It is only forgotten, and the load callback discards it later.
        ServerLevel level = ticket.server() == server ? server.m_129880_(ticket.dimension()) : null;
        if (level != null) {
            ForgeChunkManager.forceChunk(level, "tog_ascension", ticket.owner(),
                    ticket.chunk().f_45578_, ticket.chunk().f_45579_, false, false);
        } else {
            LOGGER.warn("Could not eagerly release Selection Gate chunk ticket {} in {}; the load validation callback will discard it.",
                    ticket.chunk(), ticket.dimension().m_135782_());
        }
        activeTicket = null;
    }

    private record ActiveTicket(
            MinecraftServer server,
            UUID jobId,
            ResourceKey<Level> dimension,
            BlockPos owner,
            ChunkPos chunk) {
    }
}
