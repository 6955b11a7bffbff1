// Plain stand-in for Minecraft's net.minecraft.world.level.block.BushBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A small plant (grass, flowers): no collision, small outline. */
public class BushBlock extends Block {
    /**
     * One flower outline for every bush; vanilla tall grass is wider.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(5.0D, 0.0D, 5.0D, 11.0D, 10.0D, 11.0D); } // getShape
    public BushBlock(BlockBehaviour.Properties properties) { super(properties); }
}
