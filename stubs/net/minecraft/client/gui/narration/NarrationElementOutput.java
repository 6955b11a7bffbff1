// Plain stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: not the class itself; only what this mod uses.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives the narration parts a widget produces. */
public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component contents); // add
}
