// Plain stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor: not the class itself; only what this mod uses.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_(); // getLevel
}
