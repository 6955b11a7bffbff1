// Plain stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: not the class itself; only what this mod uses.
package net.minecraft.core.particles;

/** A particle type that takes no parameters, so it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override public SimpleParticleType m_6012_() { return this; } // getType
    @Override public String m_5942_() { return String.valueOf(id()); } // writeToString
}
