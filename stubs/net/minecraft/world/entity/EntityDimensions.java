// Plain stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: not the class itself; only what this mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class EntityDimensions {
    public final float f_20377_; // width
    public final float f_20378_; // height
    public final boolean f_20379_; // fixed

    public EntityDimensions(float width, float height, boolean fixed) {
        this.f_20377_ = width; this.f_20378_ = height; this.f_20379_ = fixed;
    }

    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height, false); } // scalable

    public EntityDimensions m_20388_(float factor) { // scale
        return this.f_20379_ || factor == 1.0F ? this : new EntityDimensions(this.f_20377_ * factor, this.f_20378_ * factor, false);
    }

    public AABB m_20393_(double x, double y, double z) { // makeBoundingBox
        double r = this.f_20377_ / 2.0D;
        return new AABB(x - r, y, z - r, x + r, y + this.f_20378_, z + r);
    }

    @Override
    public String toString() { return "EntityDimensions w=" + this.f_20377_ + ", h=" + this.f_20378_ + ", fixed=" + this.f_20379_; }
}
