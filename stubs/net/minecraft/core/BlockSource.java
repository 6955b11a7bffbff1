// Plain stand-in for Minecraft's net.minecraft.core.BlockSource: not the class itself; only what this mod uses.
package net.minecraft.core;

import net.minecraft.server.level.ServerLevel;

/** The dispenser a behaviour runs in: its level and position. */
public interface BlockSource {
}
