/*
 * Persists the floor two test's progress through SequentialTestSavedData, built with 1,
 * TEST_TIMEOUT_TICKS and false, under its own saved-data name. get returns the server's stored
 * instance, and loadForVerification builds one from a tag alone.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/**
 * Saved state for the floor two test.
 */
public final class FloorTwoTestSavedData extends SequentialTestSavedData {

    /**
     * 400 × 24 = 9600 ticks.
     */
    public static final long TEST_TIMEOUT_TICKS = 400L * 24L;

    private static final String DATA_NAME = "tog_ascension_floor_two_test";

    FloorTwoTestSavedData() {
        super(1, TEST_TIMEOUT_TICKS, false);
    }

    private FloorTwoTestSavedData(CompoundTag tag) {
        // Calling this() first configures the superclass before loadState reads the tag.
        this();
        this.loadState(tag);
    }

    public static FloorTwoTestSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                FloorTwoTestSavedData::new,
                FloorTwoTestSavedData::new,
                DATA_NAME
        );
    }

    static FloorTwoTestSavedData loadForVerification(CompoundTag tag) {
        return new FloorTwoTestSavedData(tag);
    }
}
