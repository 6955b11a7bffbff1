// Plain stand-in for Minecraft's net.minecraft.client.OptionInstance: not the class itself; only what this mod uses.
package net.minecraft.client;

import net.minecraft.client.gui.components.Tooltip;

public final class OptionInstance<T> {
    private OptionInstance() {
    }

    /** Gives the tooltip shown for a value (null for none). */
    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip m_257630_(T value); // apply
    }
}
