/*
 * Validates Selection Gate build and dry-run requests and submits them to the server-wide
 * GateBuildQueueSavedData, then forwards ticking, inspection, retry, relocation and removal calls
 * to it. Enqueueing runs in a fixed order: it checks the thread and that the level belongs to the
 * server, normalizes the facing, requires the canonical position for BUILD, checks the gate's
 * bounds fit the level height, and verifies the blueprint for the seed. Only then does it create a
 * GateBuildRequest and pass it on with level.m_46467_(). Seeds are either supplied by the caller
 * or derived from the level and anchor.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class SelectionGateBuilder {

    /**
     * Mixed into deterministicSeed so derived seeds are not just the XOR of the level value and
     * the packed anchor.
     */
    private static final long SEED_SALT = 0x544f475f47415445L;
    public static final int PLACEMENT_POLICY_VERSION = 2;

    private SelectionGateBuilder() {
    }

    public static GateBuildHandle enqueueBuild(
            MinecraftServer server,
            ServerLevel level,
            BlockPos anchor,
            Direction entranceFacing
    ) {
        // The seed is derived from the level and anchor, so repeated calls for the same level and
        // anchor give the same seed and blueprint.
        return enqueue(server, level, anchor, entranceFacing, deterministicSeed(level, anchor), GateBuildMode.BUILD);
    }

    public static GateBuildHandle enqueueBuild(
            MinecraftServer server,
            ServerLevel level,
            BlockPos anchor,
            Direction entranceFacing,
            long seed
    ) {
        return enqueue(server, level, anchor, entranceFacing, seed, GateBuildMode.BUILD);
    }

    public static GateBuildHandle enqueueBuildIdempotent(
            MinecraftServer server,
            ServerLevel level,
            UUID jobId,
            BlockPos anchor,
            Direction entranceFacing,
            long seed
    ) {
        // The caller's jobId goes to the queue overload that takes an id; the queue decides what
        // happens when that id is repeated.
        return enqueue(server, level, anchor, entranceFacing, seed, GateBuildMode.BUILD, jobId);
    }

    public static GateBuildHandle enqueueDryRun(
            MinecraftServer server,
            ServerLevel level,
            BlockPos anchor,
            Direction entranceFacing,
            long seed
    ) {
        // DRY_RUN skips the canonical-position check in enqueue but must still fit the build
        // height and pass blueprint verification.
        return enqueue(server, level, anchor, entranceFacing, seed, GateBuildMode.DRY_RUN);
    }

    public static GateQueueTickReport tick(MinecraftServer server, GateBuildBudget budget) {
        // Like every queue accessor here, this throws IllegalStateException off the server thread
        // before the saved data is fetched.
        requireServerThread(server);
        return GateBuildQueueSavedData.get(server).tick(server, budget);
    }

    public static GateQueueTickReport tickJob(MinecraftServer server, UUID jobId, GateBuildBudget budget) {
        requireServerThread(server);
        return GateBuildQueueSavedData.get(server).tickJob(server, jobId, budget);
    }

    public static Optional<GateJobSnapshot> snapshot(MinecraftServer server, UUID jobId) {
        requireServerThread(server);
        return GateBuildQueueSavedData.get(server).snapshot(jobId);
    }

    public static List<GateJobSnapshot> snapshots(MinecraftServer server) {
        requireServerThread(server);
        return GateBuildQueueSavedData.get(server).snapshots();
    }

    public static boolean retryBlocked(MinecraftServer server, UUID jobId) {
        requireServerThread(server);
        return GateBuildQueueSavedData.get(server).retryBlocked(jobId);
    }

    public static boolean retryBlockedForPlacementPolicyMigration(MinecraftServer server, UUID jobId) {
        requireServerThread(server);
        return GateBuildQueueSavedData.get(server).retryBlockedForPlacementPolicyMigration(jobId);
    }

    /**
     * Moves a never-mutated BUILD job to the supplied canonical anchor. Returns {@code false} when
     * the level belongs to another server or the anchor/facing is not the canonical one.
     */
    public static boolean relocateUnmutatedBuild(
            MinecraftServer server,
            ServerLevel level,
            UUID jobId,
            BlockPos canonicalAnchor,
            Direction entranceFacing,
            long seed
    ) {
        requireServerThread(server);
        // Unlike enqueue, a foreign server or a non-canonical anchor returns false instead of
        // throwing, and the facing is checked as passed, without normalizing.
        if (level.m_7654_() != server || !SelectionGateSingleton.matches(level, canonicalAnchor, entranceFacing)) {
            return false;
        }
        // A seed whose blueprint fails verification still throws, so a job is never moved onto a
        // failing blueprint.
        SelectionGateBlueprintVerifier.Verification verification =
                SelectionGateBlueprintVerifier.verify(seed);
        if (!verification.valid()) {
            throw new IllegalStateException("Selection Gate blueprint contract failed: " + verification.failures());
        }
        GateBuildRequest replacement = new GateBuildRequest(
                level.m_46472_(), canonicalAnchor, entranceFacing, seed, GateBuildMode.BUILD
        );
        return GateBuildQueueSavedData.get(server)
                .relocateUnmutatedBuild(jobId, replacement, level.m_46467_());
    }

    public static boolean removeFinished(MinecraftServer server, UUID jobId) {
        requireServerThread(server);
        return GateBuildQueueSavedData.get(server).removeFinished(jobId);
    }

    public static Set<ChunkPos> requiredChunks(GateBounds bounds) {
        // Shifting right by 4 floors the division by 16, so negative coordinates land in the
        // correct chunk: min X -1 gives chunk -1 and max X 17 gives chunk 1, covering chunks -1, 0
        // and 1.
        int minChunkX = bounds.min().m_123341_() >> 4;
        int maxChunkX = bounds.max().m_123341_() >> 4;
        int minChunkZ = bounds.min().m_123343_() >> 4;
        int maxChunkZ = bounds.max().m_123343_() >> 4;
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (int z = minChunkZ; z <= maxChunkZ; z++) {
            for (int x = minChunkX; x <= maxChunkX; x++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        // Set.copyOf hands back an unmodifiable set, so callers cannot change the result.
        return Set.copyOf(chunks);
    }

    public static long deterministicSeed(ServerLevel level, BlockPos anchor) {
        // The three inputs are XORed and then put through one mixing pass, so the same level value
        // and anchor always give the same seed.
        return mix64(level.m_7328_() ^ anchor.m_121878_() ^ SEED_SALT);
    }

    private static GateBuildHandle enqueue(
            MinecraftServer server, ServerLevel level, BlockPos anchor, Direction facing,
            long seed, GateBuildMode mode
    ) {
        // A null job id makes the main overload call the queue enqueue that takes no id.
        return enqueue(server, level, anchor, facing, seed, mode, null);
    }

    private static GateBuildHandle enqueue(
            MinecraftServer server, ServerLevel level, BlockPos anchor, Direction facing,
            long seed, GateBuildMode mode, UUID stableJobId
    ) {
        requireServerThread(server);
        if (level.m_7654_() != server) {
            throw new IllegalArgumentException("ServerLevel does not belong to the supplied MinecraftServer");
        }
        // The facing is normalized first, so the canonical check, the bounds and the request all
        // use the same direction.
        Direction normalized = GateOrientation.normalize(facing);
        if (mode == GateBuildMode.BUILD
                && !SelectionGateSingleton.matches(level, anchor, normalized)) {
            throw new IllegalArgumentException("The sole Selection Gate BUILD must use the canonical Overworld anchor X/Z 0/0, safe Y and NORTH facing");
        }
        GateBounds bounds = GateBounds.around(anchor, normalized);
        // The minimum Y is inclusive and the maximum exclusive: a bounds max equal to
        // level.m_151558_() is rejected.
        if (bounds.min().m_123342_() < level.m_141937_()
                || bounds.max().m_123342_() >= level.m_151558_()) {
            throw new IllegalArgumentException("Selection Gate does not fit build height: "
                    + bounds.min().m_123342_() + ".." + bounds.max().m_123342_());
        }
        SelectionGateBlueprintVerifier.Verification verification =
                SelectionGateBlueprintVerifier.verify(seed);
        // A failed blueprint is treated as a broken contract, so it throws IllegalStateException,
        // while bad arguments throw IllegalArgumentException.
        if (!verification.valid()) {
            throw new IllegalStateException("Selection Gate blueprint contract failed: " + verification.failures());
        }
        GateBuildRequest request = new GateBuildRequest(
                level.m_46472_(), anchor, normalized, seed, mode
        );
        GateBuildQueueSavedData queue = GateBuildQueueSavedData.get(server);
        return stableJobId == null
                ? queue.enqueue(request, level.m_46467_())
                : queue.enqueue(stableJobId, request, level.m_46467_());
    }

    private static void requireServerThread(MinecraftServer server) {
        if (!server.m_18695_()) {
            throw new IllegalStateException("Selection Gate queue must only be accessed on the server thread");
        }
    }

    private static long mix64(long z) {
        // Each step is invertible modulo 2^64: XOR with its own right shift, or multiplication by
        // an odd constant. Distinct inputs therefore always give distinct seeds.
        z ^= z >>> 30;
        z *= 0xbf58476d1ce4e5b9L;
        z ^= z >>> 27;
        z *= 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

}
