// Plain stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Leaves: distance to the nearest log, and whether they were placed (persistent). */
public class LeavesBlock extends Block {
    /**
     * Never updated here; the game recomputes it from nearby logs and decays leaves at 7.
     */
    public static final IntegerProperty DISTANCE = IntegerProperty.m_61631_("distance", 1, 7); // host-internal
    public static final BooleanProperty f_54419_ = BooleanProperty.m_61465_("persistent"); // PERSISTENT
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged"); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(DISTANCE, f_54419_, WATERLOGGED); } // createBlockStateDefinition
    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(DISTANCE, 7).m_61124_(f_54419_, false).m_61124_(WATERLOGGED, false));
    }
}
