// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy: not the class itself; only what this mod uses.
package net.minecraft.world.entity.monster;

/** Marker for hostile creatures. */
public interface Enemy {
}
