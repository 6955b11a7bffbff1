// Plain stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: not the class itself; only what this mod uses.
package net.minecraft.world.level.material;

/** How a block reacts to a piston: moved, broken, immovable, or only pushed. */
public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
