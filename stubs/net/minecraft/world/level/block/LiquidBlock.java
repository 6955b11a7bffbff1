// Plain stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A fluid as a block: its level (0 = source, 1..7 flowing, 8+ falling) gives its fluid state. */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.m_61631_("level", 0, 15); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(LEVEL); } // createBlockStateDefinition
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); } // getShape
    /**
     * Same fluid pair for every instance; the game passes each liquid block its fluid.
     */
    @Override public FluidState m_5888_(BlockState state) { return FluidState.ofLevel(Fluids.f_76193_, Fluids.f_76192_, state.m_61143_(LEVEL)); } // getFluidState
    public LiquidBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(LEVEL, 0));
    }
}
