// Plain stand-in for Minecraft's net.minecraft.SharedConstants: not the class itself; only what this mod uses.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    private static final int DATA_VERSION = 3465; // the 1.20.1 world data version
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(DATA_VERSION);
        @Override public DataVersion m_183476_() { return dataVersion; }
        @Override public String m_132493_() { return "1.20.1"; }
    };

    private SharedConstants() {}

    public static WorldVersion m_183709_() { return CURRENT; } // getCurrentVersion
}
