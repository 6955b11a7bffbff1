// Plain stand-in for Minecraft's net.minecraft.world.level.block.AirBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Air: no shape at all. */
public class AirBlock extends Block {
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); } // getShape
    public AirBlock(BlockBehaviour.Properties properties) { super(properties); }
}
