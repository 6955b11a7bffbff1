// Plain stand-in for Minecraft's net.minecraft.world.level.block.FenceGateBlock: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A fence gate: facing, open, powered, and in_wall (recomputed from neighbouring walls in the game). */
public class FenceGateBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.horizontal("facing"); // host-internal
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open"); // host-internal
    public static final BooleanProperty POWERED = BooleanProperty.m_61465_("powered"); // host-internal
    public static final BooleanProperty IN_WALL = BooleanProperty.m_61465_("in_wall"); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING, OPEN, POWERED, IN_WALL); } // createBlockStateDefinition
    /**
     * The closed box here always spans z 6 to 10 whatever FACING says, unlike the game, which
     * turns it to span x 6 to 10 for east- or west-facing gates.
     */
    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { // getCollisionShape
        return state.m_61143_(OPEN) ? Shapes.m_83040_() : Block.m_49796_(0.0D, 0.0D, 6.0D, 16.0D, 24.0D, 10.0D);
    }
    /**
     * This outline ignores FACING and IN_WALL, unlike the game, which turns it for east or west
     * gates and lowers it to 13 pixels when IN_WALL is true.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(0.0D, 0.0D, 6.0D, 16.0D, 16.0D, 10.0D); } // getShape
    public FenceGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH).m_61124_(OPEN, false).m_61124_(POWERED, false).m_61124_(IN_WALL, false));
    }
}
