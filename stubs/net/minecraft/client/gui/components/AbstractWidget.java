// Plain stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: not the class itself; only what this mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A rectangle on a screen with a message, hover/focus state and left-click handling. */
public class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_; // width
    protected int f_93619_; // height
    private int x;
    private int y;
    private Component message;
    protected boolean f_93622_; // isHovered
    public boolean f_93623_ = true; // active
    public boolean f_93624_ = true; // visible
    private boolean focused;
    private Tooltip tooltip;
    private int tooltipDelay;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        if (!f_93624_) return;
        // Hover here also needs the widget to be active, because isMouseOver checks that;
        // Minecraft's render tests only the bounds, so an inactive widget can still count as
        // hovered there.
        f_93622_ = m_5953_(mouseX, mouseY);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
    }

    public int m_252754_() { // getX
        return x;
    }

    public int m_252907_() { // getY
        return y;
    }

    public int m_5711_() { // getWidth
        return f_93618_;
    }

    public int m_93694_() { // getHeight
        return f_93619_;
    }

    public Component m_6035_() { // getMessage
        return message;
    }

    public void m_93666_(Component message) { // setMessage
        this.message = message;
    }

    public boolean m_198029_() { // isHoveredOrFocused
        return f_93622_ || focused;
    }

    @Override
    public boolean m_93696_() { // isFocused
        return focused;
    }

    @Override
    public void m_93692_(boolean focused) { // setFocused
        this.focused = focused;
    }

    public void m_257544_(Tooltip tooltip) { // setTooltip
        // The tooltip is only stored and never shown, unlike Minecraft, which displays it while
        // the widget is hovered or focused.
        this.tooltip = tooltip;
    }

    public void m_257427_(int delay) { // setTooltipDelay
        this.tooltipDelay = delay;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) { // isMouseOver
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        if (!f_93623_ || !f_93624_ || button != 0 || !m_5953_(mouseX, mouseY)) return false;
        // No click sound is played here, unlike Minecraft, which plays the button sound before
        // onClick.
        m_5716_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        return button == 0;
    }

    public void m_5716_(double mouseX, double mouseY) { // onClick
    }

    protected MutableComponent m_5646_() { // createNarrationMessage
        return Component.m_237110_("gui.narrate.button", message);
    }

    protected void m_168797_(NarrationElementOutput output) { // updateWidgetNarration
    }

    protected void m_168802_(NarrationElementOutput output) { // defaultButtonNarrationText
        output.m_169146_(NarratedElementType.TITLE, m_5646_());
        if (f_93623_) {
            output.m_169146_(NarratedElementType.USAGE, Component.m_237115_(focused
                    ? "narration.button.usage.focused" : "narration.button.usage.hovered"));
        }
    }
}
