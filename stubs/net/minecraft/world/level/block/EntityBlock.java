// Plain stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block that keeps a block entity at its position. */
public interface EntityBlock {
    @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state); // newBlockEntity
}
