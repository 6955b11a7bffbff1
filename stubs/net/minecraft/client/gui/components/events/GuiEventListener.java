// Plain stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener: not the class itself; only what this mod uses.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes mouse and key input; every method defaults to "not handled". */
public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        return false;
    }

    default boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        return false;
    }

    default boolean m_6050_(double mouseX, double mouseY, double delta) { // mouseScrolled
        return false;
    }

    default boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        return false;
    }

    default boolean m_5534_(char codePoint, int modifiers) { // charTyped
        return false;
    }

    default boolean m_5953_(double mouseX, double mouseY) { // isMouseOver
        return false;
    }

    void m_93692_(boolean focused); // setFocused

    boolean m_93696_(); // isFocused
}
