// Plain stand-in for Minecraft's net.minecraft.world.level.block.JigsawBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A structure jigsaw (keeps a block entity). */
public class JigsawBlock extends Block implements EntityBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return BlockEntityType.JIGSAW.m_155264_(pos, state); } // newBlockEntity
    /**
     * This stub has no orientation property, unlike the game's jigsaw.
     */
    public JigsawBlock(BlockBehaviour.Properties properties) { super(properties); }
}
