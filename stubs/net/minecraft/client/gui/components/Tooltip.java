// Plain stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: not the class itself; only what this mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(Component message) { // create
        return new Tooltip(message);
    }
}
