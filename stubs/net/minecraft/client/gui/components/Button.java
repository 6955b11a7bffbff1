// Plain stand-in for Minecraft's net.minecraft.client.gui.components.Button: not the class itself; only what this mod uses.
package net.minecraft.client.gui.components;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A button whose press runs its OnPress handler. */
public class Button extends AbstractButton {
    protected final OnPress f_93717_; // onPress
    protected final CreateNarration f_252438_; // createNarration

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
        this.f_252438_ = narration;
    }

    protected Button(Builder builder) {
        this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress, builder.createNarration);
        m_257544_(builder.tooltip);
    }

    public static Builder m_253074_(Component message, OnPress onPress) { // builder
        return new Builder(message, onPress);
    }

    @Override
    public void m_5691_() { // onPress
        f_93717_.m_93750_(this);
    }

    @Override
    protected MutableComponent m_5646_() { // createNarrationMessage
        return f_252438_.m_253229_(() -> super.m_5646_());
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { // updateWidgetNarration
        m_168802_(output);
    }

    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button); // onPress
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration); // createNarrationMessage
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private CreateNarration createNarration = Supplier::get;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) { // bounds
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder m_257505_(Tooltip tooltip) { // tooltip
            this.tooltip = tooltip;
            return this;
        }

        public Builder m_252778_(CreateNarration createNarration) { // createNarration
            this.createNarration = createNarration;
            return this;
        }

        public Button m_253136_() { // build
            return build(Button::new);
        }

        public <T extends Button> T build(Function<Builder, T> factory) {
            return factory.apply(this);
        }
    }
}
