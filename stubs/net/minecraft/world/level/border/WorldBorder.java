// Plain stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: not the class itself; only what this mod uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

// A square border: centre and side length (the vanilla default side is 59999968).
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public double m_6347_() { return centerX; } // getCenterX
    public double m_6345_() { return centerZ; } // getCenterZ
    public void m_61949_(double x, double z) { centerX = x; centerZ = z; } // setCenter
    public double m_61959_() { return size; } // getSize
    public void m_61917_(double size) { this.size = size; } // setSize
    /**
     * No clamp to the absolute world limit here, unlike Minecraft.
     */
    public double m_61955_() { return centerX - size / 2.0D; } // getMinX
    public double m_61956_() { return centerZ - size / 2.0D; } // getMinZ
    public double m_61957_() { return centerX + size / 2.0D; } // getMaxX
    public double m_61958_() { return centerZ + size / 2.0D; } // getMaxZ
    public boolean m_156093_(double x, double z) { // isWithinBounds
        return x >= m_61955_() && x < m_61957_() && z >= m_61956_() && z < m_61958_();
    }
    public boolean m_61937_(BlockPos pos) { // isWithinBounds
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }
}
