// Plain stand-in for Forge's net.minecraftforge.common.util.BlockSnapshot: not the class itself; only what this mod uses.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** The block state a position held before a change, with where it was. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    /**
     * Forge's snapshot also keeps the block entity's data; this stub keeps only the state, so
     * restore puts back no block entity.
     */
    private final BlockState replaced;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState replaced) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.m_7949_(); // immutable
        this.replaced = replaced;
    }

    /** Captures the state at {@code pos} now, before the change happens. */
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos)); // getBlockState
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    /** What the level holds at the position now. */
    public BlockState getCurrentBlock() { return level.m_8055_(pos); }

    /** Puts the captured state back; false when the level already held it. */
    public boolean restore() { return level.m_7731_(pos, replaced, 3); } // setBlock
}
