// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: not the class itself; only what this mod uses.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A 16-wide column of 16x16x16 sections. Each section is a short[4096] of (unsigned) ids into one global list of
 * block states (id 0 = air); a section never written is null.
 */
public class ChunkAccess {
    private static volatile BlockState[] byId = new BlockState[0];
    private static final Map<BlockState, Integer> ids = new HashMap<>();

    public static synchronized int idOf(BlockState state) { // host-internal
        Integer id = ids.get(state);
        if (id != null) return id;
        if (ids.isEmpty() && state != Blocks.f_50016_.m_49966_()) idOf(Blocks.f_50016_.m_49966_());
        int next = ids.size();
        BlockState[] states = java.util.Arrays.copyOf(byId, next + 1);
        states[next] = state;
        ids.put(state, next);
        byId = states;
        return next;
    }

    public static BlockState stateOf(int id) { return byId[id]; } // host-internal

    protected final ChunkPos pos;
    protected final int minY;
    private final short[][] sections;
    final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    public long lastAccess; // host-internal: game time of the last access (keeps it loaded a while)

    public ChunkAccess(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.sections = new short[(height + 15) >> 4][];
        if (byId.length == 0) idOf(Blocks.f_50016_.m_49966_());
    }

    public ChunkPos m_7697_() { return pos; } // getPos

    /** Raw id at local x/z (0..15) and world y; 0 (air) outside the column. */
    public int idAt(int x, int y, int z) { // host-internal
        int s = (y - minY) >> 4;
        if (s < 0 || s >= sections.length) return 0;
        short[] sec = sections[s];
        return sec == null ? 0 : sec[((y - minY) & 15) << 8 | z << 4 | x] & 0xFFFF;
    }

    public BlockState stateAt(int x, int y, int z) { return byId[idAt(x, y, z)]; } // host-internal

    /** Stores the id; returns the previous id, or -1 when y is outside the column. */
    public int setId(int x, int y, int z, int id) { // host-internal
        int s = (y - minY) >> 4;
        if (s < 0 || s >= sections.length) return -1;
        short[] sec = sections[s];
        if (sec == null) {
            if (id == 0) return 0;
            sec = sections[s] = new short[4096];
        }
        int i = ((y - minY) & 15) << 8 | z << 4 | x;
        int old = sec[i] & 0xFFFF;
        if (old == id) return old;
        sec[i] = (short) id;
        return old;
    }

    /** Highest y (exclusive) whose state satisfies the predicate in this column, or minY. */
    public int topY(int x, int z, java.util.function.Predicate<BlockState> counts) { // host-internal
        for (int s = sections.length - 1; s >= 0; s--) {
            short[] sec = sections[s];
            if (sec == null) continue;
            for (int ly = 15; ly >= 0; ly--) {
                if (counts.test(byId[sec[ly << 8 | z << 4 | x] & 0xFFFF])) return minY + (s << 4) + ly + 1;
            }
        }
        return minY;
    }

    public int sectionCount() { return sections.length; } // host-internal
    public short[] section(int s) { return sections[s]; } // host-internal: global ids, null when never written

    /** Host-internal: replaces a whole section of global ids (used when loading). */
    public void setSection(int s, short[] ids) { sections[s] = ids; }

    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; } // host-internal
}
