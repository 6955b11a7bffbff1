// Plain stand-in for Minecraft's net.minecraft.core.particles.ParticleType: not the class itself; only what this mod uses.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** A kind of particle, named by its vanilla id. */
public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    private ResourceLocation id;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

    ParticleType<T> named(String path) { this.id = new ResourceLocation("minecraft", path); return this; } // host-internal
    public ResourceLocation id() { return id; } // host-internal: registry id
    @Override public String toString() { return String.valueOf(id); }
}
