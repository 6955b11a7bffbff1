// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** An enum-valued property; a value's serialized name is its lower-case constant name. */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> type) { // create
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    @Override public List<T> m_6908_() { return values; }
    @Override public String m_6940_(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
