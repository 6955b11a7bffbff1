// Plain stand-in for Minecraft's net.minecraft.world.level.block.WallBlock: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.WallSide;

/** A wall post with sides towards neighbours (recomputed in the game). */
public class WallBlock extends Block {
    public static final BooleanProperty UP = BooleanProperty.m_61465_("up"); // host-internal
    public static final EnumProperty<WallSide> EAST_WALL = EnumProperty.m_61587_("east", WallSide.class); // host-internal
    public static final EnumProperty<WallSide> NORTH_WALL = EnumProperty.m_61587_("north", WallSide.class); // host-internal
    public static final EnumProperty<WallSide> SOUTH_WALL = EnumProperty.m_61587_("south", WallSide.class); // host-internal
    public static final EnumProperty<WallSide> WEST_WALL = EnumProperty.m_61587_("west", WallSide.class); // host-internal
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged"); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(UP, EAST_WALL, NORTH_WALL, SOUTH_WALL, WEST_WALL, WATERLOGGED); } // createBlockStateDefinition
    /**
     * This is always the bare post, unlike the game, which adds arms spanning 5 to 11 across, 14
     * high for LOW sides and 16 for TALL ones, and drops the post when UP is false.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(4.0D, 0.0D, 4.0D, 12.0D, 16.0D, 12.0D); } // getShape
    public WallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(UP, true).m_61124_(EAST_WALL, WallSide.NONE).m_61124_(NORTH_WALL, WallSide.NONE).m_61124_(SOUTH_WALL, WallSide.NONE).m_61124_(WEST_WALL, WallSide.NONE).m_61124_(WATERLOGGED, false));
    }
}
