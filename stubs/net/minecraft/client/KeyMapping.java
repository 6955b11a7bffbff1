// Plain stand-in for Minecraft's net.minecraft.client.KeyMapping: not the class itself; only what this mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/** A named key binding; the stand-in client presses and releases it by key code. */
public class KeyMapping {
    private final String name;
    private final String category; // key-binding menu group
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(type, keyCode);
    }

    /** The bound key (host-side lookup by key code). */
    public InputConstants.Key getKey() {
        return key;
    }

    public boolean m_90857_() { // isDown
        return down;
    }

    /** True once for every press not yet consumed. */
    public boolean m_90859_() { // consumeClick
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Stand-in client input: a key-down counts one click and holds the key; key-up releases it. */
    public void m_7249_(boolean value) { // setDown
        // Minecraft's setDown only sets the held state, and presses are counted elsewhere. Here
        // going from up to down counts one click.
        if (value && !down) clickCount++;
        down = value;
    }

    public Component m_90863_() { // getTranslatedKeyMessage
        // Mouse bindings get keyboard names here (button 1 gives key.keyboard.keycode.1), where
        // the game names them key.mouse.right.
        int code = key.value();
        String id;
        if (code >= 65 && code <= 90) id = String.valueOf((char) (code + 32));
        else if (code >= 48 && code <= 57) id = String.valueOf((char) code);
        else id = switch (code) {
            case 342 -> "left.alt";
            case 346 -> "right.alt";
            case 340 -> "left.shift";
            case 341 -> "left.control";
            case 32 -> "space";
            default -> "keycode." + code;
        };
        return Component.m_237115_("key.keyboard." + id);
    }
}
