// Plain stand-in for Minecraft's net.minecraft.world.level.block.CrossCollisionBlock: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A post with arms towards connected neighbours (fences, panes); the arms are recomputed from neighbours in the game. */
public class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BooleanProperty.m_61465_("north"); // host-internal
    public static final BooleanProperty EAST = BooleanProperty.m_61465_("east"); // host-internal
    public static final BooleanProperty SOUTH = BooleanProperty.m_61465_("south"); // host-internal
    public static final BooleanProperty WEST = BooleanProperty.m_61465_("west"); // host-internal
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged"); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(NORTH, EAST, SOUTH, WEST, WATERLOGGED); } // createBlockStateDefinition
    /**
     * Always the bare post, whatever NORTH to WEST hold; vanilla adds an arm for each connected
     * side.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(7.0D, 0.0D, 7.0D, 9.0D, 16.0D, 9.0D); } // getShape
    public CrossCollisionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(NORTH, false).m_61124_(EAST, false).m_61124_(SOUTH, false).m_61124_(WEST, false).m_61124_(WATERLOGGED, false));
    }
}
