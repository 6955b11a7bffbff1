// Plain stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: not the class itself; only what this mod uses.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int RELEASE = 0;

    private InputConstants() {
    }

    /** The kind of input a key code belongs to. */
    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    /** A typed key code, as a KeyMapping is bound to. */
    public record Key(Type type, int value) {
    }
}
