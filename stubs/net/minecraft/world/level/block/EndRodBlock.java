// Plain stand-in for Minecraft's net.minecraft.world.level.block.EndRodBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** An end rod pointing in one of six directions. */
public class EndRodBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.of("facing", Direction.values()); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING); } // createBlockStateDefinition
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { // getShape
        return switch (state.m_61143_(FACING).m_122434_()) {
            case X -> Block.m_49796_(0.0D, 6.0D, 6.0D, 16.0D, 10.0D, 10.0D);
            case Y -> Block.m_49796_(6.0D, 0.0D, 6.0D, 10.0D, 16.0D, 10.0D);
            case Z -> Block.m_49796_(6.0D, 6.0D, 0.0D, 10.0D, 10.0D, 16.0D);
        };
    }
    public EndRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.UP));
    }
}
