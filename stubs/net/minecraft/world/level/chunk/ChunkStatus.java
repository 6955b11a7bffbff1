// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkStatus: not the class itself; only what this mod uses.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62326_ = new ChunkStatus("full"); // FULL

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
