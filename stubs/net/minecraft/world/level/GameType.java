// Plain stand-in for Minecraft's net.minecraft.world.level.GameType: not the class itself; only what this mod uses.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
