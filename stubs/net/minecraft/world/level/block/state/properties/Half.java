// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Half: not the class itself; only what this host needs.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
