/*
 * Keeps the world's Selection Gate anchors in server saved data, keyed by job id, and admits at
 * most one through registration. registerManual and registerCompleted both check the canonical
 * singleton position and the build height, then store through putNew, which rejects a duplicate id
 * or any second anchor and marks the data dirty. If the saved data has a newer dataVersion, the
 * loaded tag is kept untouched, every mutating method refuses to run through ensureWritable, and
 * saving writes that tag back. validate checks a stored anchor against the live level and, for
 * completed anchors, against the builder job. findNearest returns only the sole canonical
 * Overworld anchor.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.tower.gate.GateBounds;
import br.com.zalrerix.tog.tower.gate.GateBuildMode;
import br.com.zalrerix.tog.tower.gate.GateJobPhase;
import br.com.zalrerix.tog.tower.gate.GateJobSnapshot;
import br.com.zalrerix.tog.tower.gate.SelectionGateBuilder;
import br.com.zalrerix.tog.tower.gate.SelectionGateSingleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Versioned source of truth for registered/completed Selection Gates. */
public final class GateAnchorSavedData extends SavedData {

    private static final Logger LOGGER = LoggerFactory.getLogger(GateAnchorSavedData.class);
    private static final String DATA_NAME = "tog_ascension_gate_anchors";
    /**
     * Version written on save. Loading a tag with a higher version switches this instance into
     * read-only preservation.
     */
    private static final int DATA_VERSION = 1;

    /**
     * Insertion-ordered map from job id to anchor. putNew keeps it to one entry, but load adds
     * entries without that limit.
     */
    private final Map<UUID, GateAnchor> anchors = new LinkedHashMap<>();
    /**
     * Stays at DATA_VERSION for fresh data; load sets it from the tag, clamped at zero.
     */
    private int loadedDataVersion = DATA_VERSION;
    /**
     * Copy of the whole loaded tag, set only when the tag's version is newer, and returned as is
     * on save.
     */
    private CompoundTag preservedFutureData;

    /**
     * Looks up the instance stored under DATA_NAME, using load when saved data exists and the
     * no-argument constructor otherwise.
     */
    public static GateAnchorSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                GateAnchorSavedData::load,
                GateAnchorSavedData::new,
                DATA_NAME);
    }

    /**
     * Requires writable data, then rejects any position other than the canonical singleton and any
     * bounds outside the level's build height. The record is keyed by a random UUID and gets
     * status REGISTERED.
     */
    public GateAnchor registerManual(ServerLevel level, BlockPos anchor, Direction entranceFacing) {
        ensureWritable();
        Direction facing = GateGeometry.horizontal(entranceFacing);
        if (!SelectionGateSingleton.matches(level, anchor, facing)) {
            throw new IllegalArgumentException(
                    "Only the canonical Overworld Selection Gate at X/Z 0/0 may be registered");
        }
        // Bounds derive only from anchor and facing, so they are checked against the level's
        // vertical range before anything is stored.
        GateBounds bounds = GateBounds.around(anchor, facing);
        if (!GateGeometry.fitsBuildHeight(level, bounds)) {
            throw new IllegalArgumentException("Selection Gate bounds exceed the dimension build height");
        }
        GateAnchor record = new GateAnchor(
                level.m_46472_(), anchor, GateGeometry.portalFor(anchor, facing),
                UUID.randomUUID(), GateAnchorStatus.REGISTERED, facing, bounds);
        // putNew throws IllegalStateException if an anchor is already stored, so a second manual
        // registration fails even at the same position.
        putNew(record);
        return record;
    }

    public Optional<GateAnchor> registerCompleted(MinecraftServer server, GateJobSnapshot snapshot) {
        ensureWritable();
        // Only a finished BUILD job counts; any other mode or phase returns empty without touching
        // the data.
        if (snapshot.mode() != GateBuildMode.BUILD || snapshot.phase() != GateJobPhase.COMPLETE) {
            return Optional.empty();
        }
        // Repeating the call for a job that is already stored returns the stored record instead of
        // throwing in putNew.
        GateAnchor existing = anchors.get(snapshot.jobId());
        if (existing != null) {
            return Optional.of(existing);
        }
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, snapshot.dimension());
        ServerLevel level = server.m_129880_(dimension);
        // An unknown dimension, a non-canonical position or out-of-range bounds give empty here,
        // where registerManual throws.
        if (level == null
                || !SelectionGateSingleton.matches(level, snapshot.anchor(), snapshot.entranceFacing())
                || !GateGeometry.fitsBuildHeight(level, snapshot.bounds())) {
            return Optional.empty();
        }
        GateAnchor record = new GateAnchor(
                dimension, snapshot.anchor(), GateGeometry.portalFor(snapshot.anchor(), snapshot.entranceFacing()),
                snapshot.jobId(), GateAnchorStatus.COMPLETE, snapshot.entranceFacing(), snapshot.bounds());
        // This can still throw when an anchor with a different id is already stored, since putNew
        // allows only one.
        putNew(record);
        return Optional.of(record);
    }

    public Optional<GateAnchor> byJobId(UUID jobId) {
        return Optional.ofNullable(anchors.get(jobId));
    }

    public List<GateAnchor> anchors() {
        // Returns an unmodifiable copy, so callers cannot change the map through the list.
        return List.copyOf(anchors.values());
    }

    /**
     * Package-private. Nothing changes and the result is false unless the checks below pass; on
     * success the data is marked dirty so the removal gets saved.
     */
    boolean withdrawForBlueprintUpgrade(UUID jobId) {
        ensureWritable();
        GateAnchor existing = anchors.get(jobId);
        // Only the sole Overworld anchor at the canonical horizontal identity may be withdrawn.
        if (existing == null || anchors.size() != 1
                || !existing.dimension().equals(Level.f_46428_)
                || !SelectionGateSingleton.matchesHorizontalIdentity(
                        existing.anchor(), existing.entranceFacing())) {
            return false;
        }
        anchors.remove(jobId);
        m_77762_();
        return true;
    }

    public boolean writable() {
        // False only when the loaded tag has a higher dataVersion. A tag with no version reads as
        // 0 and stays writable.
        return loadedDataVersion <= DATA_VERSION;
    }

    /**
     * Accepts a candidate only when no anchor exists yet and it is the canonical
     * Overworld Selection Gate with matching portal and bounds.
     */
    static boolean acceptsSingletonCandidateForVerification(
            List<GateAnchor> existing, GateAnchor candidate, int minBuildHeight, int maxBuildHeight) {
        // Null arguments are a rejection rather than an exception. The facing must equal the
        // singleton's fixed facing, not merely be horizontal.
        if (existing == null || candidate == null || !existing.isEmpty()
                || !candidate.dimension().equals(Level.f_46428_)
                || candidate.entranceFacing() != SelectionGateSingleton.ENTRANCE_FACING) {
            return false;
        }
        // An empty canonical position rejects every candidate, because the filter below then finds
        // nothing.
        Optional<BlockPos> canonical =
                SelectionGateSingleton.canonicalAnchor(minBuildHeight, maxBuildHeight);
        // The portal and bounds must equal what portalFor and GateBounds.around derive, so a
        // record whose stored values differ from the derived ones is refused.
        return canonical.filter(candidate.anchor()::equals).isPresent()
                && candidate.portal().equals(GateGeometry.portalFor(
                        candidate.anchor(), candidate.entranceFacing()))
                && candidate.bounds().equals(GateBounds.around(
                        candidate.anchor(), candidate.entranceFacing()));
    }

    /**
     * Intersection is tested only against anchors in the same dimension.
     */
    public boolean overlaps(ResourceKey<Level> dimension, GateBounds bounds) {
        return anchors.values().stream().anyMatch(anchor ->
                anchor.dimension().equals(dimension) && anchor.bounds().intersects(bounds));
    }

    public Optional<GateAnchor> findNearest(ServerPlayer player, int radiusChunks) {
        // A zero or negative radius finds nothing. Otherwise chunks become blocks at 16 each, so a
        // radius of 4 chunks is 64 blocks.
        if (radiusChunks <= 0) {
            return Optional.empty();
        }
        return findNearest(player.m_284548_().m_46472_(), player.m_20182_(), radiusChunks * 16.0);
    }

    public Optional<GateAnchor> findNearest(ServerPlayer player, double radiusBlocks) {
        // A NaN, infinite, zero or negative radius returns empty before any distance is computed.
        if (!Double.isFinite(radiusBlocks) || radiusBlocks <= 0.0) {
            return Optional.empty();
        }
        return findNearest(player.m_284548_().m_46472_(), player.m_20182_(), radiusBlocks);
    }

    /**
     * Collects every issue that applies instead of stopping at the first. The one exception is a
     * missing dimension, which ends the check at once because every later test needs the level.
     */
    public GateAnchorValidation validate(MinecraftServer server, GateAnchor anchor) {
        List<GateAnchorIssue> issues = new ArrayList<>();
        ServerLevel level = server.m_129880_(anchor.dimension());
        if (level == null) {
            issues.add(GateAnchorIssue.DIMENSION_UNAVAILABLE);
            return new GateAnchorValidation(anchor, issues);
        }
        if (!GateGeometry.fitsBuildHeight(level, anchor.bounds())) {
            issues.add(GateAnchorIssue.OUTSIDE_BUILD_HEIGHT);
        }
        if (!GateGeometry.portalFor(anchor.anchor(), anchor.entranceFacing()).equals(anchor.portal())) {
            issues.add(GateAnchorIssue.PORTAL_MISMATCH);
        }
        // The block test runs only when the chunk is loaded, so PORTAL_CHUNK_UNLOADED and
        // PORTAL_BLOCK_MISSING never appear together.
        if (!level.m_46805_(anchor.portal())) {
            issues.add(GateAnchorIssue.PORTAL_CHUNK_UNLOADED);
        } else if (level.m_8055_(anchor.portal()).m_60795_()) {
            issues.add(GateAnchorIssue.PORTAL_BLOCK_MISSING);
        }
        // Only COMPLETE anchors are cross-checked against their builder job; REGISTERED anchors
        // skip this step.
        if (anchor.status() == GateAnchorStatus.COMPLETE) {
            Optional<GateJobSnapshot> job = SelectionGateBuilder.snapshot(server, anchor.jobId());
            if (job.isEmpty()) {
                issues.add(GateAnchorIssue.COMPLETE_JOB_MISSING);
            } else {
                GateJobSnapshot snapshot = job.get();
                // Any difference in mode, phase, dimension id, anchor or bounds adds the single
                // COMPLETE_JOB_MISMATCH issue. The entrance facing is not compared.
                if (snapshot.mode() != GateBuildMode.BUILD
                        || snapshot.phase() != GateJobPhase.COMPLETE
                        || !snapshot.dimension().equals(anchor.dimension().m_135782_())
                        || !snapshot.anchor().equals(anchor.anchor())
                        || !snapshot.bounds().equals(anchor.bounds())) {
                    issues.add(GateAnchorIssue.COMPLETE_JOB_MISMATCH);
                }
            }
        }
        return new GateAnchorValidation(anchor, issues);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Newer data is written back as a copy of the loaded tag. The passed tag and the in-memory
        // map are ignored, so this runtime never rewrites that data.
        if (loadedDataVersion > DATA_VERSION && preservedFutureData != null) {
            return preservedFutureData.m_6426_();
        }
        tag.m_128405_("dataVersion", DATA_VERSION);
        // Each anchor becomes one compound, with positions as packed longs and the dimension,
        // status and facing as strings, in the same keys that load reads.
        ListTag entries = new ListTag();
        for (GateAnchor anchor : anchors.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("jobId", anchor.jobId());
            entry.m_128359_("dimension", anchor.dimension().m_135782_().toString());
            entry.m_128356_("anchor", anchor.anchor().m_121878_());
            entry.m_128356_("portal", anchor.portal().m_121878_());
            entry.m_128359_("status", anchor.status().name());
            entry.m_128359_("entranceFacing", anchor.entranceFacing().m_122433_());
            entry.m_128356_("boundsMin", anchor.bounds().min().m_121878_());
            entry.m_128356_("boundsMax", anchor.bounds().max().m_121878_());
            entries.add(entry);
        }
        tag.m_128365_("anchors", entries);
        return tag;
    }

    private Optional<GateAnchor> findNearest(
            ResourceKey<Level> dimension, Vec3 origin, double radiusBlocks) {
        // Only a world with exactly one anchor, and that anchor canonical, yields a result.
        if (anchors.size() != 1) {
            return Optional.empty();
        }
        // Distances are compared squared. Starting at the squared radius lets an anchor exactly on
        // the radius still match through the <= test; for example, radius 64 gives 4096, and a
        // portal 64 blocks away qualifies.
        double maximumSquared = radiusBlocks * radiusBlocks;
        GateAnchor nearest = null;
        double nearestSquared = maximumSquared;
        for (GateAnchor anchor : anchors.values()) {
            // An anchor is skipped unless the player's dimension is also the Overworld and the
            // anchor sits at the canonical horizontal identity.
            if (!anchor.dimension().equals(dimension)
                    || !anchor.dimension().equals(Level.f_46428_)
                    || !SelectionGateSingleton.matchesHorizontalIdentity(
                            anchor.anchor(), anchor.entranceFacing())) {
                continue;
            }
            double distanceSquared = Vec3.m_82512_(anchor.portal()).m_82557_(origin);
            if (distanceSquared <= nearestSquared) {
                nearest = anchor;
                nearestSquared = distanceSquared;
            }
        }
        return Optional.ofNullable(nearest);
    }

    /**
     * The checks run in this order, so a repeated id reports the duplicate message even though the
     * map is also non-empty.
     */
    private void putNew(GateAnchor record) {
        if (anchors.containsKey(record.jobId())) {
            throw new IllegalStateException("Duplicate Selection Gate job/registration id");
        }
        // The world holds at most one Selection Gate anchor.
        if (!anchors.isEmpty()) {
            throw new IllegalStateException("The world already has its sole Selection Gate anchor");
        }
        anchors.put(record.jobId(), record);
        m_77762_();
    }

    private void ensureWritable() {
        if (!writable()) {
            throw new IllegalStateException("Gate anchor data is newer than this runtime");
        }
    }

    private static GateAnchorSavedData load(CompoundTag tag) {
        GateAnchorSavedData data = new GateAnchorSavedData();
        // A missing version reads as 0 and negatives are clamped to 0; both count as older,
        // writable data.
        data.loadedDataVersion = Math.max(0, tag.m_128451_("dataVersion"));
        // For newer data, a copy of the full tag is kept and the method returns before parsing
        // entries, so the map stays empty while the data is read-only.
        if (data.loadedDataVersion > DATA_VERSION) {
            data.preservedFutureData = tag.m_6426_();
            LOGGER.error(
                    "Gate anchor dataVersion {} is newer than supported {}; preserving it without mutation.",
                    data.loadedDataVersion, DATA_VERSION);
            return data;
        }
        // 10 is the NBT compound tag type.
        ListTag entries = tag.m_128437_("anchors", 10);
        // Each entry is parsed on its own, so a malformed one is logged and skipped while the rest
        // still load.
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            try {
                if (!entry.m_128403_("jobId")) {
                    throw new IllegalArgumentException("missing jobId");
                }
                ResourceLocation dimensionId = ResourceLocation.m_135820_(entry.m_128461_("dimension"));
                // A null dimension is turned into an exception so that it reaches the same catch
                // as other malformed fields.
                if (dimensionId == null) {
                    throw new IllegalArgumentException("invalid dimension");
                }
                // An unrecognized or vertical facing ends up as NORTH, because the GateAnchor
                // constructor normalizes it.
                Direction facing = Direction.m_122402_(entry.m_128461_("entranceFacing"));
                GateBounds bounds = new GateBounds(
                        BlockPos.m_122022_(entry.m_128454_("boundsMin")),
                        BlockPos.m_122022_(entry.m_128454_("boundsMax")));
                GateAnchor anchor = new GateAnchor(
                        ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
                        BlockPos.m_122022_(entry.m_128454_("anchor")),
                        BlockPos.m_122022_(entry.m_128454_("portal")),
                        entry.m_128342_("jobId"),
                        GateAnchorStatus.read(entry.m_128461_("status")),
                        facing,
                        bounds);
                // The first entry for an id wins and later duplicates are logged and dropped.
                // These entries do not pass through putNew's one-anchor limit.
                if (data.anchors.putIfAbsent(anchor.jobId(), anchor) != null) {
                    LOGGER.warn("Ignoring duplicate persisted Selection Gate id {}.", anchor.jobId());
                }
            } catch (RuntimeException exception) {
                LOGGER.warn("Ignoring malformed Selection Gate anchor at list index {}.", i, exception);
            }
        }
        return data;
    }
}
