// Plain stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;

/** Stairs: facing, half, shape (recomputed from neighbours in the game), waterlogged. Outline kept as a full block here. */
public class StairBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.horizontal("facing"); // host-internal
    public static final EnumProperty<Half> HALF = EnumProperty.m_61587_("half", Half.class); // host-internal
    public static final EnumProperty<StairsShape> SHAPE = EnumProperty.m_61587_("shape", StairsShape.class); // host-internal
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged"); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING, HALF, SHAPE, WATERLOGGED); } // createBlockStateDefinition
    /**
     * baseState is ignored; the game keeps it and forwards several behaviours to that block.
     */
    public StairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH).m_61124_(HALF, Half.BOTTOM).m_61124_(SHAPE, StairsShape.STRAIGHT).m_61124_(WATERLOGGED, false));
    }
}
