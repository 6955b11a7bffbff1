// Plain stand-in for Minecraft's net.minecraft.client.GameNarrator: not the class itself; only what this mod uses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Keeps what was narrated, in order (nothing is spoken). */
public class GameNarrator {
    public final List<Component> spoken = new ArrayList<>();

    public void m_168785_(Component message) { // sayNow
        spoken.add(message);
    }
}
