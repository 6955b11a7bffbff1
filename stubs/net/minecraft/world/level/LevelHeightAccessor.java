// Plain stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: not the class itself; only what this mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_(); // getHeight
    int m_141937_(); // getMinBuildHeight
    default int m_151558_() { return m_141937_() + m_141928_(); } // getMaxBuildHeight (exclusive)
    default boolean m_151562_(int y) { return y < m_141937_() || y >= m_151558_(); } // isOutsideBuildHeight
}
