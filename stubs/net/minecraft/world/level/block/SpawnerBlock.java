// Plain stand-in for Minecraft's net.minecraft.world.level.block.SpawnerBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A mob spawner (keeps a block entity). */
public class SpawnerBlock extends Block implements EntityBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return BlockEntityType.SPAWNER.m_155264_(pos, state); } // newBlockEntity
    public SpawnerBlock(BlockBehaviour.Properties properties) { super(properties); }
}
