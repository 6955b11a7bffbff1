// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block-state property with a fixed, ordered list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String m_61708_() { return name; } // getName
    public Class<T> m_61709_() { return valueClass; } // getValueClass
    public abstract List<T> m_6908_(); // getPossibleValues
    public abstract String m_6940_(T value); // getName(value)
    public Optional<T> m_6215_(String text) { // getValue
        for (T value : m_6908_()) if (m_6940_(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    /** Host-internal: the position of a value in getPossibleValues, -1 if not allowed. */
    public int indexOf(Object value) { return m_6908_().indexOf(value); }

    /**
     * Identity equality here; Minecraft's Property equals compares value class and name.
     */
    @Override public String toString() { return "Property{" + name + "=" + m_6908_() + "}"; }
}
