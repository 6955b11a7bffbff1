// Plain stand-in for Minecraft's net.minecraft.world.level.block.CarpetBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A one-pixel-high floor covering. */
public class CarpetBlock extends Block {
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D); } // getShape
    public CarpetBlock(BlockBehaviour.Properties properties) { super(properties); }
}
