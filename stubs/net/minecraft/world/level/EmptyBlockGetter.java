// Plain stand-in for Minecraft's net.minecraft.world.level.EmptyBlockGetter: not the class itself; only what this mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

// A view with nothing in it: air everywhere, no block entities.
public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Override public BlockEntity m_7702_(BlockPos pos) { return null; } // getBlockEntity
    @Override public BlockState m_8055_(BlockPos pos) { return Blocks.f_50016_.m_49966_(); } // getBlockState
    @Override public int m_141928_() { return 0; } // getHeight
    @Override public int m_141937_() { return 0; } // getMinBuildHeight
}
