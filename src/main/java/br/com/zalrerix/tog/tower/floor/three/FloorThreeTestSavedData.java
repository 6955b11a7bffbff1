/*
 * Binds the shared sequential-test ledger to floor three, fixing the relay count from
 * FloorThreeBlueprint and a 7200-tick timeout, and stores it on the server under DATA_NAME.
 */
package br.com.zalrerix.tog.tower.floor.three;

import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class FloorThreeTestSavedData extends SequentialTestSavedData {
    public static final long TEST_TIMEOUT_TICKS = 7200L;
    private static final String DATA_NAME = "tog_ascension_floor_three_test";

    FloorThreeTestSavedData() {
        super(FloorThreeBlueprint.RELAY_NODES.size(), TEST_TIMEOUT_TICKS, true);
    }

    /**
     * this() runs first so relay count and timeout are set before loadState reads the tag.
     */
    private FloorThreeTestSavedData(CompoundTag tag) {
        this();
        loadState(tag);
    }

    /**
     * Both constructor references are passed: the tag-taking one for stored data and the
     * no-argument one for a fresh ledger.
     */
    public static FloorThreeTestSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                FloorThreeTestSavedData::new, FloorThreeTestSavedData::new, DATA_NAME);
    }

    static FloorThreeTestSavedData loadForVerification(CompoundTag tag) {
        return new FloorThreeTestSavedData(tag);
    }
}
