// Plain stand-in for Minecraft's net.minecraft.world.DifficultyInstance: not the class itself; only what this mod uses.
package net.minecraft.world;

// The local difficulty at a position; the mod only passes it on to finalizeSpawn.
public class DifficultyInstance {
    private final long gameTime;

    /**
     * Keeps only game time; Minecraft's also takes difficulty, inhabited time and moon brightness.
     */
    public DifficultyInstance(long gameTime) { this.gameTime = gameTime; }
}
