// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.level.block.state.properties.Property;

/** Every state of one owner: all combinations of its properties' values, in mixed-radix order (last property fastest). */
public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName = new LinkedHashMap<>();
    private final List<S> states;

    /** Host-internal factory: builds one state from its owner, its values and its index. */
    public interface Factory<O, S> { S create(O owner, Comparable<?>[] values, int index, StateDefinition<O, S> definition); }

    StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Properties keep the order they were added in, unlike Minecraft, which sorts them by
        // name; state order and getProperties follow the added order.
        this.properties = List.copyOf(properties);
        for (Property<?> p : properties) {
            if (byName.put(p.m_61708_(), p) != null) throw new IllegalArgumentException(owner + " has duplicate property " + p.m_61708_());
        }
        int total = 1;
        for (Property<?> p : properties) total *= p.m_6908_().size();
        List<S> all = new ArrayList<>(total);
        for (int index = 0; index < total; index++) {
            Comparable<?>[] values = new Comparable<?>[properties.size()];
            int rest = index;
            for (int i = properties.size() - 1; i >= 0; i--) {
                List<?> possible = properties.get(i).m_6908_();
                values[i] = (Comparable<?>) possible.get(rest % possible.size());
                rest /= possible.size();
            }
            all.add(factory.create(owner, values, index, this));
        }
        this.states = Collections.unmodifiableList(all);
    }

    public List<S> m_61056_() { return states; } // getPossibleStates
    public S m_61090_() { return states.get(0); } // any
    public List<Property<?>> m_61092_() { return properties; } // getProperties
    @Nullable public Property<?> m_61081_(String name) { return byName.get(name); } // getProperty

    /** Host-internal: the property's position, -1 if absent. */
    public int slot(Property<?> property) { return properties.indexOf(property); }
    /** Host-internal: how far apart in state index two neighbouring values of the property at slot are. */
    public int stride(int slot) {
        int stride = 1;
        for (int i = properties.size() - 1; i > slot; i--) stride *= properties.get(i).m_6908_().size();
        return stride;
    }
    /** Host-internal: the state at that index. */
    public S byIndex(int index) { return states.get(index); }

    /** Collects the properties a block declares. */
    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> m_61104_(Property<?>... add) { // add
            for (Property<?> p : add) properties.add(p);
            return this;
        }

        /** Host-internal: makes the definition. */
        public StateDefinition<O, S> build(Factory<O, S> factory) { return new StateDefinition<>(owner, properties, factory); }
    }
}
