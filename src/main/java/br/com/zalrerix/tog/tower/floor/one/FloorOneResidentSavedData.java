/*
 * Keeps the UUIDs of the two Floor One residents, a Headon and a White Steel Eel, in one
 * saved-data record held in the overworld's data storage. ensureResidents fills any missing UUID
 * in three steps. It first loads the arena chunks, then searches the arena box for an entity
 * carrying that resident's tag and discards extra tagged copies. Only when none is found does it
 * spawn a new tagged, persistent entity. A UUID that is obtained marks the data dirty so that
 * m_7176_ writes it, while a UUID that stays null is tried again on the next call.
 */
package br.com.zalrerix.tog.tower.floor.one;

import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.entity.WhiteSteelEelEntity;
import br.com.zalrerix.tog.registry.TogRegistries;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FloorOneResidentSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(FloorOneResidentSavedData.class);

    private static final String DATA_NAME = "tog_ascension_floor_one_residents";
    private static final String TAG_HEADON_UUID = "headonUuid";
    private static final String TAG_EEL_UUID = "whiteSteelEelUuid";
    /**
     * The search box reaches 50 blocks either side of the anchor on X and Z, and from 2 below to
     * 52 above it. Recovery only finds residents inside this box.
     */
    private static final AABB ARENA_BOUNDS = new AABB(FloorOneArenaSavedData.anchor().m_7918_(-50, -2, -50), FloorOneArenaSavedData.anchor().m_7918_(50, 52, 50));

    private @Nullable UUID headonUuid;
    private @Nullable UUID eelUuid;

    /**
     * Reads from the overworld's storage whatever level the floor is in, and creates an empty
     * record the first time it is used.
     */
    public static FloorOneResidentSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FloorOneResidentSavedData::load, FloorOneResidentSavedData::new, DATA_NAME);
    }

    public void ensureResidents(ServerLevel floor) {
        // Chunks are loaded before searching because the tagged-entity queries only see entities
        // in loaded chunks. Without this, a resident could be missed and spawned a second time.
        if (headonUuid == null || eelUuid == null) {
            loadRecoveryChunks(floor);
        }
        if (headonUuid == null) {
            headonUuid = recoverHeadon(floor);
            if (headonUuid == null) {
                headonUuid = spawnHeadon(floor);
            }
            // Dirty is set only when a UUID was recovered or spawned. If both steps fail, the
            // field stays null and the next call tries again.
            if (headonUuid != null) {
                m_77762_();
            }
        }
        if (eelUuid == null) {
            eelUuid = recoverEel(floor);
            if (eelUuid == null) {
                eelUuid = spawnEel(floor);
            }
            if (eelUuid != null) {
                m_77762_();
            }
        }
    }

    /**
     * Loads every chunk overlapping X from anchor −22 to +22 and Z from anchor −34 to +22, which
     * covers both spawn points. floorDiv rounds toward negative infinity, so with anchor X 0 the X
     * range is chunks −2 to 1, where plain division would give −1 for −22/16. With anchor Z 0 the
     * Z range is chunks −3 to 1, so 20 chunks are loaded in all.
     */
    private static void loadRecoveryChunks(ServerLevel floor) {
        BlockPos anchor = FloorOneArenaSavedData.anchor();
        int minimumChunkX = Math.floorDiv(anchor.m_123341_() - 22, 16);
        int maximumChunkX = Math.floorDiv(anchor.m_123341_() + 22, 16);
        int minimumChunkZ = Math.floorDiv(anchor.m_123343_() - 34, 16);
        int maximumChunkZ = Math.floorDiv(anchor.m_123343_() + 22, 16);
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                floor.m_6325_(chunkX, chunkZ);
            }
        }
    }

    public @Nullable UUID headonUuid() {
        return headonUuid;
    }

    public @Nullable UUID eelUuid() {
        return eelUuid;
    }

    private static @Nullable UUID recoverHeadon(ServerLevel floor) {
        List<HeadonEntity> tagged = floor.m_6443_(HeadonEntity.class, ARENA_BOUNDS,
                entity -> entity.m_19880_().contains("tog_ascension.floor_one.headon"));
        return retainSingle(tagged, "Headon");
    }

    private static @Nullable UUID recoverEel(ServerLevel floor) {
        List<WhiteSteelEelEntity> tagged = floor.m_6443_(WhiteSteelEelEntity.class, ARENA_BOUNDS,
                entity -> entity.m_19880_().contains("tog_ascension.floor_one.white_steel_eel"));
        return retainSingle(tagged, "White Steel Eel");
    }

    /**
     * Returns null for an empty list. Otherwise it keeps the entity whose UUID string sorts first,
     * so repeated recoveries keep the same survivor. Every other match is discarded, with one
     * warning logged per discarded entity.
     */
    private static <T extends Entity> @Nullable UUID retainSingle(List<T> tagged, String label) {
        if (tagged.isEmpty()) {
            return null;
        }
        tagged.sort(Comparator.comparing(entity -> entity.m_20148_().toString()));
        T retained = tagged.get(0);
        for (int index = 1; index < tagged.size(); index++) {
            tagged.get(index).m_146870_();
            LOGGER.warn("Removed duplicate tagged Floor One resident: {}.", label);
        }
        return retained.m_20148_();
    }

    /**
     * Returns null and logs an error when the entity type cannot create an instance or the level
     * refuses to add it. The caller then leaves the UUID unset.
     */
    private static @Nullable UUID spawnHeadon(ServerLevel floor) {
        HeadonEntity headon = TogRegistries.HEADON.get().m_20615_(floor);
        if (headon == null) {
            LOGGER.error("Unable to create the Floor One Headon resident.");
            return null;
        }
        // Places the Headon at anchor offset (−9, 4, −29), centred on the block on X and Z and
        // facing yaw 25.
        BlockPos position = FloorOneArenaSavedData.anchor().m_7918_(-9, 4, -29);
        headon.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5, 25.0F, 0.0F);
        headon.m_20049_("tog_ascension.floor_one.headon");
        // Marks the Headon as persistence-required, so it does not despawn like an ordinary mob.
        headon.m_21530_();
        if (!floor.m_7967_(headon)) {
            LOGGER.error("Unable to add the Floor One Headon resident to the level.");
            return null;
        }
        return headon.m_20148_();
    }

    private static @Nullable UUID spawnEel(ServerLevel floor) {
        WhiteSteelEelEntity eel = TogRegistries.WHITE_STEEL_EEL.get().m_20615_(floor);
        if (eel == null) {
            LOGGER.error("Unable to create the Floor One White Steel Eel resident.");
            return null;
        }
        // The eel's spawn block at anchor offset (0, 15, 8) also becomes its aquarium home, so
        // both refer to the same position.
        BlockPos position = FloorOneArenaSavedData.anchor().m_7918_(0, 15, 8);
        eel.m_7678_(position.m_123341_() + 0.5, position.m_123342_() + 0.5, position.m_123343_() + 0.5, 180.0F, 0.0F);
        eel.setAquariumHome(position);
        eel.m_20049_("tog_ascension.floor_one.white_steel_eel");
        eel.m_21530_();
        if (!floor.m_7967_(eel)) {
            LOGGER.error("Unable to add the Floor One White Steel Eel resident to the level.");
            return null;
        }
        return eel.m_20148_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (headonUuid != null) {
            tag.m_128362_(TAG_HEADON_UUID, headonUuid);
        }
        if (eelUuid != null) {
            tag.m_128362_(TAG_EEL_UUID, eelUuid);
        }
        return tag;
    }

    private static FloorOneResidentSavedData load(CompoundTag tag) {
        FloorOneResidentSavedData data = new FloorOneResidentSavedData();
        if (tag.m_128403_(TAG_HEADON_UUID)) {
            data.headonUuid = tag.m_128342_(TAG_HEADON_UUID);
        }
        if (tag.m_128403_(TAG_EEL_UUID)) {
            data.eelUuid = tag.m_128342_(TAG_EEL_UUID);
        }
        return data;
    }
}
