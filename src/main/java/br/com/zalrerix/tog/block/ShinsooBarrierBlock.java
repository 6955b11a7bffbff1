/*
 * Defines a barrier block whose first four overrides return fixed results without reading their
 * state, level or position arguments. Only the last override looks at a neighbouring state.
 */
package br.com.zalrerix.tog.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bloco de barreira sem formas de colisão e visual, que os jogadores atravessam.
 */
public final class ShinsooBarrierBlock extends Block {

    public ShinsooBarrierBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Both shape overrides return the same value from Shapes.m_83040_, so changing one without the
     * other makes the two shapes differ.
     */
    @Override
    public VoxelShape m_5939_(final BlockState state,
                              final BlockGetter level,
                              final BlockPos position,
                              final CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_5909_(final BlockState state,
                              final BlockGetter level,
                              final BlockPos position,
                              final CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public float m_7749_(final BlockState state,
                         final BlockGetter level,
                         final BlockPos position) {
        return 1.0F;
    }

    @Override
    public boolean m_7420_(final BlockState state,
                           final BlockGetter level,
                           final BlockPos position) {
        return true;
    }

    @Override
    public boolean m_6104_(final BlockState state,
                           final BlockState adjacentState,
                           final Direction face) {
        // When the neighbour is this same block, this returns true without consulting the
        // superclass. For example, two adjacent barrier blocks give true on their shared face,
        // while a barrier next to any other block gets whatever Block's own m_6104_ decides.
        return adjacentState.m_60713_(this) || super.m_6104_(state, adjacentState, face);
    }
}
