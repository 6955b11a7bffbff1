// Plain stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: not the class itself; only what this mod uses.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed text passes the filter and the length limit, then the responder hears it. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int frame;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) { // setResponder
        this.responder = responder;
    }

    public void m_94153_(Predicate<String> filter) { // setFilter
        this.filter = filter;
    }

    public void m_94199_(int maxLength) { // setMaxLength
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void m_94144_(String text) { // setValue
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    public String m_94155_() { // getValue
        return value;
    }

    public void m_94182_(boolean bordered) { // setBordered
        this.bordered = bordered;
    }

    public void m_94202_(int color) { // setTextColor
        this.textColor = color;
    }

    public void m_94120_() { // tick
        frame++;
    }

    /** Appends typed text at the end, as far as filter and length limit allow. */
    public void m_94164_(String text) { // insertText
        String next = value + text;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        if (!next.equals(value) && filter.test(next)) {
            value = next;
            changed();
        }
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) { // charTyped
        // This lets the section sign through, unlike Minecraft's EditBox, whose allowed-character
        // check rejects it as well as control characters and DEL.
        if (!m_93696_() || !f_93623_ || codePoint < 32 || codePoint == 127) return false;
        m_94164_(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        // Backspace (259) is the only key handled; Minecraft's EditBox also handles Delete, the
        // arrow keys, Home/End and the clipboard shortcuts.
        if (!m_93696_() || !f_93623_ || keyCode != 259 || value.isEmpty()) return false;
        String next = value.substring(0, value.length() - 1);
        if (filter.test(next)) {
            value = next;
            changed();
        }
        return true;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) { // onClick
        m_93692_(true);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
        if (bordered) graphics.m_280509_(m_252754_() - 1, m_252907_() - 1, m_252754_() + m_5711_() + 1, m_252907_() + m_93694_() + 1, 0xFFA0A0A0);
        graphics.m_280056_(font, value + (m_93696_() && frame / 6 % 2 == 0 ? "_" : ""), m_252754_() + 4, m_252907_() + (m_93694_() - 8) / 2, textColor, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { // updateWidgetNarration
        output.m_169146_(NarratedElementType.TITLE, Component.m_237110_("narration.edit_box", value));
    }
}
