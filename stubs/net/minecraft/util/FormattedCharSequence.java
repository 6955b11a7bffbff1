// Plain stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: not the class itself; only what this mod uses.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** A styled run of code points, fed one by one to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    boolean m_13731_(FormattedCharSink sink); // accept

    static FormattedCharSequence m_13714_(String text, Style style) { // forward
        return sink -> {
            // Lone surrogates pass through here; Minecraft's StringDecomposer sends U+FFFD
            // instead.
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
