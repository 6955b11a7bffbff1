// Plain stand-in for Minecraft's net.minecraft.world.item.UseAnim: not the class itself; only what this mod uses.
package net.minecraft.world.item;

public enum UseAnim {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH
}
