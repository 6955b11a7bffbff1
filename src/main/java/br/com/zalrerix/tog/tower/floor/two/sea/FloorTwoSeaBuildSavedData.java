/*
 * Keeps the incremental build state for the Floor Two sea, tied to a fresh blueprint, the
 * FLOOR_TWO key and the build anchor. It is stored in the overworld's data storage under one name
 * and created or loaded there. Whenever the stored status reports a blueprint version mismatch,
 * get asks for a retry.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBuildSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/** Durable physical-build state for the remote Floor Two aquarium. */
public final class FloorTwoSeaBuildSavedData extends IncrementalFloorBuildSavedData {
    private static final String DATA_NAME = "tog_ascension_floor_two_sea_build";

    private FloorTwoSeaBuildSavedData() {
        super(new FloorTwoSeaBlueprint(), TowerFloorKeys.FLOOR_TWO, FloorTwoSeaBlueprint.BUILD_ANCHOR);
    }

    /**
     * this() must run first so the blueprint, floor key and anchor are set before loadState reads
     * the tag.
     */
    private FloorTwoSeaBuildSavedData(CompoundTag tag) {
        this();
        loadState(tag);
    }

    public static FloorTwoSeaBuildSavedData get(MinecraftServer server) {
        FloorTwoSeaBuildSavedData data = server.m_129783_().m_8895_().m_164861_(
                FloorTwoSeaBuildSavedData::new,
                FloorTwoSeaBuildSavedData::new,
                DATA_NAME);
        // This is checked on every get, so a mismatched build is retried each time the data is
        // fetched.
        if ("blueprint_version_mismatch".equals(data.status().detail())) {
            data.retry();
        }
        return data;
    }

    /**
     * Builds data straight from a tag, outside the server storage, so the verifier can inspect it.
     */
    static FloorTwoSeaBuildSavedData loadForVerification(CompoundTag tag) {
        return new FloorTwoSeaBuildSavedData(tag);
    }
}
