// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DirectionProperty: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Direction... values) { super(name, Direction.class, Arrays.asList(values)); }

    public static DirectionProperty of(String name, Direction... values) { return new DirectionProperty(name, values); } // host-internal
    /** Host-internal: the four horizontal directions. */
    public static DirectionProperty horizontal(String name) { return new DirectionProperty(name, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST); }
}
