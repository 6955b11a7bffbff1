// Plain stand-in for Minecraft's net.minecraft.WorldVersion: not the class itself; only what this mod uses.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion m_183476_(); // getDataVersion
    String m_132493_(); // getName
}
