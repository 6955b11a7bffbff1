// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range for " + name + ": " + min + ".." + max);
        List<Integer> list = new ArrayList<>();
        for (int i = min; i <= max; i++) list.add(i);
        this.values = Collections.unmodifiableList(list);
    }

    public static IntegerProperty m_61631_(String name, int min, int max) { return new IntegerProperty(name, min, max); } // create
    @Override public List<Integer> m_6908_() { return values; }
    @Override public String m_6940_(Integer value) { return value.toString(); }
    @Override public int indexOf(Object value) { return value instanceof Integer i ? (i >= values.get(0) && i <= values.get(values.size() - 1) ? i - values.get(0) : -1) : -1; }
}
