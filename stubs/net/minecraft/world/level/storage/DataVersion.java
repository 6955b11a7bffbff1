// Plain stand-in for Minecraft's net.minecraft.world.level.storage.DataVersion: not the class itself; only what this mod uses.
package net.minecraft.world.level.storage;

// The world data version number written into saved files.
public class DataVersion {
    private final int version;

    public DataVersion(int version) { this.version = version; }

    public int m_193006_() { return version; } // getVersion
}
