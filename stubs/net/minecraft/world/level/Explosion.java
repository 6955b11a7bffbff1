// Plain stand-in for Minecraft's net.minecraft.world.level.Explosion: not the class itself; only what this mod uses.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// An explosion's source, centre and radius; the mod only receives it inside ExplosionEvent.
public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius;
    }

    public Vec3 getPosition() { return new Vec3(x, y, z); } // Forge: the centre
}
