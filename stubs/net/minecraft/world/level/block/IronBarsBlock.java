// Plain stand-in for Minecraft's net.minecraft.world.level.block.IronBarsBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Bars and panes. */
public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(BlockBehaviour.Properties properties) { super(properties); }
}
