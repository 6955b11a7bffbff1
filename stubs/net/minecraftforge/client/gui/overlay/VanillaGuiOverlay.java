// Plain stand-in for Forge's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: not the class itself; only what this mod uses.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/** The vanilla HUD layers, drawn in this order. */
public enum VanillaGuiOverlay {
    VIGNETTE, CROSSHAIR, HOTBAR, PLAYER_HEALTH, FOOD_LEVEL, EXPERIENCE_BAR, ITEM_NAME, CHAT_PANEL;

    private final NamedGuiOverlay type = new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT)));

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
