// Plain stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions: not the class itself; only what this mod uses.
package net.minecraft.core.particles;

import java.util.Locale;
import org.joml.Vector3f;

/** Coloured dust: an RGB colour (0..1 each) and a size clamped to 0.01..4. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    @Override public ParticleType<DustParticleOptions> m_6012_() { return ParticleTypes.f_123805_; } // getType
    @Override public String m_5942_() { // writeToString
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f", ParticleTypes.f_123805_.id(), color.x(), color.y(), color.z(), scale);
    }
}
