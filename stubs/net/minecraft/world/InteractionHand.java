// Plain stand-in for Minecraft's net.minecraft.world.InteractionHand: not the class itself; only what this mod uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
