// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: not the class itself; only what this mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu; the stand-in client shows it when no world is joined. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237115_("narrator.screen.title"));
    }

    @Override
    public boolean m_7043_() { // isPauseScreen
        return false;
    }

    @Override
    public boolean m_6913_() { // shouldCloseOnEsc
        return false;
    }
}
