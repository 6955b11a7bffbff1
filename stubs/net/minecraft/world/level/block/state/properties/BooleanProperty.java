// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(true, false);

    protected BooleanProperty(String name) { super(name, Boolean.class); }

    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); } // create
    @Override public List<Boolean> m_6908_() { return VALUES; }
    @Override public String m_6940_(Boolean value) { return value.toString(); }
}
