// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Extra per-position data for a block (a chest's items, a spawner's settings). */
public class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable protected Level f_58857_; // level
    protected final BlockPos f_58858_; // worldPosition
    protected boolean f_58859_; // remove
    private BlockState blockState;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockPos m_58899_() { return f_58858_; } // getBlockPos
    public void m_142339_(Level level) { this.f_58857_ = level; } // setLevel
    public void m_155250_(BlockState state) { this.blockState = state; } // setBlockState
    public void m_7651_() { this.f_58859_ = true; } // setRemoved
    /** Marks the data as changed (the chunk gets saved with it). */
    public void m_6596_() { this.changed = true; } // setChanged

    /** Reads the entity's own data. */
    public void m_142466_(CompoundTag tag) {} // load
    /** Writes the entity's own data. */
    protected void m_183515_(CompoundTag tag) {} // saveAdditional

    /** Makes the block entity a saved tag describes, if the block at that position keeps one of that kind. */
    @Nullable public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) { // loadStatic
        if (!(state.m_60734_() instanceof EntityBlock block)) return null;
        BlockEntity entity = block.m_142194_(pos, state);
        if (entity == null) return null;
        // The id only rejects a mismatch; unlike the game, the type comes from the block.
        if (tag.m_128425_("id", 8) && !entity.type.id().toString().equals(tag.m_128461_("id"))) return null;
        entity.m_142466_(tag);
        return entity;
    }

    public CompoundTag m_187480_() { // saveWithoutMetadata
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        // Unlike the game, saving clears the changed flag.
        changed = false;
        return tag;
    }
}
