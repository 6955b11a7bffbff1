/*
 * Describes each of the three tower floors that are built at startup: its dimension, a build
 * anchor, a block footprint around that anchor and a loading-message key. The footprint gives the
 * chunk rectangle that the preload service loads. ensureReady, tick and snapshot route to floor
 * one's saved arena data or to the floor two and floor three builders. Snapshot turns each
 * builder's own phase into one player-facing Stage with a clamped percent, a work cursor and a
 * detail string, which the chat reporter and the preload loop compare between calls.
 */
package br.com.zalrerix.tog.tower.floor;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;
import br.com.zalrerix.tog.tower.floor.one.FloorOneArenaSavedData;
import br.com.zalrerix.tog.tower.floor.three.FloorThreeBlueprint;
import br.com.zalrerix.tog.tower.floor.three.FloorThreeBuilder;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBlueprint;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBuilder;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public enum TowerFloorBuildTarget {
    /**
     * Footprint offsets are inclusive: -48..47 spans 96 blocks per axis, and the verifier expects
     * 36 chunks, that is 6 × 6.
     */
    FLOOR_ONE(TowerFloorKeys.FLOOR_ONE, FloorOneArenaSavedData.anchor(), -48, 47, -48, 47, "message.tog_ascension.floor_loading.floor_one"),
    /**
     * -224..223 spans 448 blocks per axis; the verifier expects 784 chunks, that is 28 × 28.
     */
    FLOOR_TWO(TowerFloorKeys.FLOOR_TWO, FloorTwoBlueprint.BUILD_ANCHOR, -224, 223, -224, 223, "message.tog_ascension.floor_loading.floor_two"),
    /**
     * -80..79 spans 160 blocks per axis; the verifier expects 100 chunks, that is 10 × 10.
     */
    FLOOR_THREE(TowerFloorKeys.FLOOR_THREE, FloorThreeBlueprint.BUILD_ANCHOR, -80, 79, -80, 79, "message.tog_ascension.floor_loading.floor_three");

    private final ResourceKey<Level> dimension;
    private final BlockPos anchor;
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final String displayNameKey;

    TowerFloorBuildTarget(
            ResourceKey<Level> dimension,
            BlockPos anchor,
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            String displayNameKey
    ) {
        this.dimension = dimension;
        this.anchor = anchor.m_7949_();
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.displayNameKey = displayNameKey;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public String displayNameKey() {
        return displayNameKey;
    }

    /**
     * Chunk holding the position derived from the anchor and the minimum X and Z offsets; together
     * with maximumChunk it bounds the inclusive rectangle that the preload loads.
     */
    public ChunkPos minimumChunk() {
        return new ChunkPos(anchor.m_7918_(minX, 0, minZ));
    }

    public ChunkPos maximumChunk() {
        return new ChunkPos(anchor.m_7918_(maxX, 0, maxZ));
    }

    public int requiredChunks() {
        ChunkPos minimum = minimumChunk();
        ChunkPos maximum = maximumChunk();
        // Inclusive at both ends, so the +1s count the edge chunks: a rectangle from chunk 0 to 5
        // on each axis gives 6 × 6 = 36. The first coordinate field is the one loadRequiredChunks
        // walks as X.
        return (maximum.f_45578_ - minimum.f_45578_ + 1) * (maximum.f_45579_ - minimum.f_45579_ + 1);
    }

    /**
     * Returns whatever the floor's own readiness check reports; the preload service logs a false
     * result as a build that could not start, then still attempts that floor's preload.
     */
    public boolean ensureReady(MinecraftServer server) {
        return switch (this) {
            case FLOOR_ONE -> FloorOneArenaSavedData.get(server).ensureReady();
            case FLOOR_TWO -> FloorTwoBuilder.ensureReady(server);
            case FLOOR_THREE -> FloorThreeBuilder.ensureReady(server);
        };
    }

    /**
     * Advances the floor's build by one slice; the preload loop calls it repeatedly and compares
     * snapshots between calls to detect progress.
     */
    public void tick(MinecraftServer server) {
        switch (this) {
            case FLOOR_ONE -> FloorOneArenaSavedData.get(server).tick(server);
            case FLOOR_TWO -> FloorTwoBuilder.tick(server);
            case FLOOR_THREE -> FloorThreeBuilder.tick(server);
        }
    }

    public Snapshot snapshot(MinecraftServer server) {
        // Floor one keeps its own set of phases in its saved data, so it is mapped here: shell
        // building counts as BUILDING, water filling as FINALIZING, and the lower-cased phase name
        // becomes the detail.
        if (this == FLOOR_ONE) {
            FloorOneArenaSavedData data = FloorOneArenaSavedData.get(server);
            Stage stage = switch (data.phase()) {
                case IDLE -> Stage.IDLE;
                case VALIDATING -> Stage.VALIDATING;
                case BUILDING_SHELL -> Stage.BUILDING;
                case FILLING_WATER -> Stage.FINALIZING;
                case READY -> Stage.READY;
                case BLOCKED -> Stage.BLOCKED;
            };
            return new Snapshot(
                    stage,
                    data.progressPercent(),
                    data.buildCursor(),
                    data.phase().name().toLowerCase(Locale.ROOT)
            );
        }
        // Every target other than FLOOR_ONE and FLOOR_TWO reads floor three's builder status here.
        FloorBuildStatus status = this == FLOOR_TWO
                ? FloorTwoBuilder.status(server)
                : FloorThreeBuilder.status(server);
        return fromGeneric(status);
    }

    /**
     * Package-visible so the verifier can check the mapping with synthetic statuses: PREFLIGHT
     * shows as VALIDATING and VERIFYING as FINALIZING.
     */
    static Snapshot fromGeneric(FloorBuildStatus status) {
        Stage stage = switch (status.phase()) {
            case IDLE -> Stage.IDLE;
            case PREFLIGHT -> Stage.VALIDATING;
            case BUILDING -> Stage.BUILDING;
            case VERIFYING -> Stage.FINALIZING;
            case READY -> Stage.READY;
            case BLOCKED -> Stage.BLOCKED;
        };
        return new Snapshot(stage, status.progressPercent(), status.cursor(), status.detail());
    }

    public enum Stage {
        IDLE("message.tog_ascension.floor_loading.stage.idle"),
        VALIDATING("message.tog_ascension.floor_loading.stage.validating"),
        BUILDING("message.tog_ascension.floor_loading.stage.building"),
        FINALIZING("message.tog_ascension.floor_loading.stage.finalizing"),
        READY("message.tog_ascension.floor_loading.stage.ready"),
        BLOCKED("message.tog_ascension.floor_loading.stage.blocked");

        private final String translationKey;

        Stage(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }

        /**
         * READY and BLOCKED end a build: the preload loop stops on them, and the chat reporter
         * reports a change into either one at once.
         */
        public boolean terminal() {
            return this == READY || this == BLOCKED;
        }
    }

    public record Snapshot(Stage stage, int percent, int workCursor, String detail) {
        /**
         * Clamps incoming values so consumers need no range checks: a percent of 130 becomes 100,
         * -5 becomes 0, a negative cursor becomes 0, and a null detail becomes an empty string,
         * which keeps the preload loop's detail equals call from failing.
         */
        public Snapshot {
            percent = Math.max(0, Math.min(100, percent));
            workCursor = Math.max(0, workCursor);
            detail = detail == null ? "" : detail;
        }
    }
}
