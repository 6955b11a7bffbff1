// Plain stand-in for Minecraft's net.minecraft.client.gui.narration.NarratedElementType: not the class itself; only what this mod uses.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
