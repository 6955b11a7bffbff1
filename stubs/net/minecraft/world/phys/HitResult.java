// Plain stand-in for Minecraft's net.minecraft.world.phys.HitResult: not the class itself; only what this mod uses.
package net.minecraft.world.phys;

public class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    private final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Type m_6662_() { return Type.MISS; } // getType, overridden by the block and entity results
    public Vec3 m_82450_() { return location; } // getLocation
}
