// Plain stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton: not the class itself; only what this mod uses.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A button that steps through a list of values on each press and reports the new value. */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OptionInstance.TooltipSupplier<T> tooltipSupplier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index,
                Function<T, Component> valueStringifier, OptionInstance.TooltipSupplier<T> tooltipSupplier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.m_237119_());
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.tooltipSupplier = tooltipSupplier;
        this.onValueChange = onValueChange;
        show(index);
    }

    public static <T> Builder<T> m_168894_(Function<T, Component> valueStringifier) { // builder
        return new Builder<>(valueStringifier);
    }

    private void show(int newIndex) {
        this.index = newIndex;
        this.value = values.get(newIndex);
        m_93666_(Component.m_237110_("options.generic_value", name, valueStringifier.apply(value)));
        m_257544_(tooltipSupplier.m_257630_(value));
    }

    @Override
    public void m_5691_() { // onPress
        // This always steps forward; Minecraft's CycleButton steps backward when Shift is held.
        show(Math.floorMod(index + 1, values.size()));
        onValueChange.m_168965_(this, value);
    }

    public T value() {
        return value;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { // updateWidgetNarration
        m_168802_(output);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value); // onValueChange
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;
        private OptionInstance.TooltipSupplier<T> tooltipSupplier = value -> null;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> m_232502_(Collection<T> values) { // withValues
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> m_168948_(T initialValue) { // withInitialValue
            this.initialValue = initialValue;
            return this;
        }

        public Builder<T> m_232498_(OptionInstance.TooltipSupplier<T> tooltipSupplier) { // withTooltip
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) { // create
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            int start = initialValue == null ? 0 : Math.max(0, values.indexOf(initialValue));
            return new CycleButton<>(x, y, width, height, name, values, start, valueStringifier, tooltipSupplier, onValueChange);
        }
    }
}
