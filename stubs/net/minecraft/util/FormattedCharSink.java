// Plain stand-in for Minecraft's net.minecraft.util.FormattedCharSink: not the class itself; only what this mod uses.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int index, Style style, int codePoint); // accept
}
