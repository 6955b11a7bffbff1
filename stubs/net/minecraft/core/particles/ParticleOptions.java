// Plain stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: not the class itself; only what this mod uses.
package net.minecraft.core.particles;

/** What a level is asked to show: a particle type plus its parameters. */
public interface ParticleOptions {
    ParticleType<?> m_6012_(); // getType
    String m_5942_(); // writeToString
}
