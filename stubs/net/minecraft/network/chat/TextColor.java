// Plain stand-in for Minecraft's net.minecraft.network.chat.TextColor: not the class itself; only what this mod uses.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor m_131270_(ChatFormatting formatting) { return formatting.m_126665_() == null ? null : new TextColor(formatting.m_126665_()); } // fromLegacyFormat
    public static TextColor m_131266_(int rgb) { return new TextColor(rgb); } // fromRgb
    public int m_131265_() { return value; } // getValue

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    /**
     * Always gives hex, unlike Minecraft, which gives the name of a legacy colour.
     */
    @Override public String toString() { return String.format("#%06X", value); }
}
