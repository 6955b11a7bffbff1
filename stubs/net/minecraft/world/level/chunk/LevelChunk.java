// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: not the class itself; only what this mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos) { super(pos, level.m_141937_(), level.m_141928_()); }

    public BlockState m_8055_(BlockPos pos) { return stateAt(pos.m_123341_() & 15, pos.m_123342_(), pos.m_123343_() & 15); } // getBlockState
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); } // getBlockEntity
}
