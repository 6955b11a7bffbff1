// Plain stand-in for Minecraft's net.minecraft.client.gui.Font: not the class itself; only what this mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A font whose every glyph is GLYPH_WIDTH pixels wide (section-sign colour codes take no space). */
public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int f_92710_ = 9; // lineHeight

    /**
     * Counts every glyph as six pixels wide; real Minecraft measures each glyph's own advance from
     * the font.
     */
    public int m_92895_(String text) { // width
        if (text == null) return 0;
        int glyphs = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else if (!Character.isLowSurrogate(c)) {
                glyphs++;
            }
        }
        return glyphs * GLYPH_WIDTH;
    }

    public int m_92852_(Component text) { // width
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) { // width
        int[] glyphs = {0};
        text.m_13731_((index, style, codePoint) -> {
            glyphs[0]++;
            return true;
        });
        return glyphs[0] * GLYPH_WIDTH;
    }

    /** The longest prefix of text that fits in maxWidth. */
    public String m_92834_(String text, int maxWidth) { // plainSubstrByWidth
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /** Word-wraps the text into lines no wider than maxWidth (a word longer than a line is cut). */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) { // split
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (m_92895_(candidate) <= maxWidth) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
                line = word;
                while (m_92895_(line) > maxWidth && line.length() > 1) {
                    String head = m_92834_(line, maxWidth);
                    if (head.isEmpty()) head = line.substring(0, 1);
                    lines.add(FormattedCharSequence.m_13714_(head, Style.f_131099_));
                    line = line.substring(head.length());
                }
            }
            lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        }
        return lines;
    }
}
