// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** A block with one combination of property values; states are canonical, so == and equals agree. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Comparable<?>[] values, int index, StateDefinition<Block, BlockState> definition) {
        super(owner, values, index, definition);
    }
}
