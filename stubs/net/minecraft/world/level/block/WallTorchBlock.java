// Plain stand-in for Minecraft's net.minecraft.world.level.block.WallTorchBlock: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A torch on a wall, facing away from it. */
public class WallTorchBlock extends TorchBlock {
    public static final DirectionProperty f_58119_ = DirectionProperty.horizontal("facing"); // FACING

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_58119_); } // createBlockStateDefinition
    /**
     * Keeps the standing torch outline; the game's outline differs per facing.
     */
    public WallTorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_58119_, Direction.NORTH));
    }
}
