// Plain stand-in for Minecraft's net.minecraft.world.level.block.CactusBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A cactus: growth age, a slightly inset shape. */
public class CactusBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, 15); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(AGE); } // createBlockStateDefinition
    /**
     * Outline only; vanilla also gives a collision box one pixel lower.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D); } // getShape
    public CactusBlock(BlockBehaviour.Properties properties) { super(properties); }
}
