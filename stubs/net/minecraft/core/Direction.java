// Plain stand-in for Minecraft's net.minecraft.core.Direction: not the class itself; only what this mod uses.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    public enum Axis {
        X, Y, Z;
        public boolean m_122479_() { return this != Y; } // isHorizontal
    }

    private final Vec3i normal;

    Direction(int dx, int dy, int dz) { this.normal = new Vec3i(dx, dy, dz); }

    public static Direction m_122402_(String name) { // byName; null when unknown
        if (name == null) return null;
        for (Direction d : values()) if (d.m_122433_().equals(name)) return d;
        return null;
    }

    public int m_122429_() { return normal.m_123341_(); } // getStepX
    public int m_122430_() { return normal.m_123342_(); } // getStepY
    public int m_122431_() { return normal.m_123343_(); } // getStepZ
    public Vec3i m_122436_() { return normal; } // getNormal
    public String m_122433_() { return name().toLowerCase(Locale.ROOT); } // getName
    public Axis m_122434_() { return normal.m_123341_() != 0 ? Axis.X : normal.m_123342_() != 0 ? Axis.Y : Axis.Z; } // getAxis
    public Direction m_122424_() { // getOpposite
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }
}
