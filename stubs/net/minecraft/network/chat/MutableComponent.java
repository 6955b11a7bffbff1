// Plain stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: not the class itself; only what this mod uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    @Nullable final String text; // literal contents
    @Nullable final String key;  // translatable contents
    final Object[] args;
    private Style style = Style.f_131099_;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_6270_(Style style) { this.style = style; return this; } // setStyle
    public MutableComponent m_130940_(ChatFormatting format) { return m_6270_(style.m_131157_(format)); } // withStyle
    /**
     * Each format is applied in turn, so RESET followed by BOLD ends up bold. Minecraft's
     * Style.applyFormats returns the empty style as soon as it meets RESET, dropping any formats
     * after it.
     */
    public MutableComponent m_130944_(ChatFormatting... formats) { for (ChatFormatting f : formats) m_130940_(f); return this; } // withStyle
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; } // append


    @Override public Style m_7383_() { return style; } // getStyle
    @Override public List<Component> m_7360_() { return siblings; } // getSiblings
    @Override public MutableComponent m_6881_() { return new MutableComponent(text, key, args); } // plainCopy
    @Override public MutableComponent m_6879_() { // copy
        MutableComponent c = m_6881_().m_6270_(style);
        c.siblings.addAll(siblings);
        return c;
    }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : format(Language.m_128107_().m_6834_(key), args));
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /** Fills %s (next argument), %n$s (argument n) and %% in a translation. */
    static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (pattern.charAt(i + 1) == '%') { out.append('%'); i++; continue; }
            int index;
            int end;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') { index = Integer.parseInt(pattern.substring(i + 1, j)) - 1; end = j + 1; }
            else if (pattern.charAt(i + 1) == 's') { index = next++; end = i + 1; }
            else { out.append(c); continue; }
            // An index outside args writes nothing here, so "%s of %3$s" with args a and b gives
            // "a of ". Minecraft treats a bad index as a format error and shows the whole
            // translation unformatted.
            if (index >= 0 && index < args.length) out.append(args[index] instanceof Component comp ? comp.getString() : String.valueOf(args[index]));
            i = end;
        }
        return out.toString();
    }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key) && Arrays.equals(args, m.args)
                && style.equals(m.style) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }
    @Override public String toString() { return key != null ? "translation{key='" + key + "', args=" + Arrays.toString(args) + "}" : "literal{" + text + "}"; }
}
