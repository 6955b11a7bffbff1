// Plain stand-in for Forge's net.minecraftforge.client.gui.overlay.NamedGuiOverlay: not the class itself; only what this mod uses.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** A HUD layer known by id. */
public record NamedGuiOverlay(ResourceLocation id) {
}
