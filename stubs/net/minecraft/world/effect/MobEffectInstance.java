// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: not the class itself; only what this mod uses.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() { return this.effect; } // getEffect

    public int m_19557_() { return this.duration; } // getDuration

    public int m_19564_() { return this.amplifier; } // getAmplifier

    /** Merges a re-applied instance: a stronger amplifier replaces, an equal one extends the duration. Returns whether anything changed. */
    public boolean m_19558_(MobEffectInstance other) { // update
        if (this.effect != other.effect) return false;
        boolean changed = false;
        if (other.amplifier > this.amplifier) {
            this.amplifier = other.amplifier;
            this.duration = other.duration;
            changed = true;
        } else if (other.amplifier == this.amplifier && other.duration > this.duration) {
            this.duration = other.duration;
            changed = true;
        }
        // Minecraft changes ambient only on an upgrade or to non-ambient; here any flag difference
        // copies all three.
        if (other.ambient != this.ambient || other.visible != this.visible || other.showIcon != this.showIcon) {
            this.ambient = other.ambient;
            this.visible = other.visible;
            this.showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** One tick on an entity: does the effect's periodic work, counts down; returns whether time remains (the runnable is unused here). */
    public boolean m_19552_(net.minecraft.world.entity.LivingEntity entity, Runnable onExpired) { // tick
        // A duration of -1, infinite in Minecraft, ends at once here.
        if (this.duration > 0) {
            if (this.effect.m_6584_(this.duration, this.amplifier)) this.effect.m_6742_(entity, this.amplifier);
            this.duration--;
        }
        return this.duration > 0;
    }

    public net.minecraft.nbt.CompoundTag m_19555_(net.minecraft.nbt.CompoundTag tag) { // save
        // Saved by name under "Effect"; Minecraft saves a numeric "Id".
        tag.m_128359_("Effect", this.effect.name);
        tag.m_128405_("Amplifier", this.amplifier);
        tag.m_128405_("Duration", this.duration);
        tag.m_128379_("Ambient", this.ambient);
        tag.m_128379_("ShowParticles", this.visible);
        tag.m_128379_("ShowIcon", this.showIcon);
        return tag;
    }

    @javax.annotation.Nullable
    public static MobEffectInstance m_19560_(net.minecraft.nbt.CompoundTag tag) { // load
        MobEffect effect = MobEffects.byName(tag.m_128461_("Effect"));
        if (effect == null) return null;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"),
                tag.m_128471_("Ambient"), tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"));
    }

    @Override
    public String toString() {
        return this.effect + " x " + (this.amplifier + 1) + ", Duration: " + this.duration;
    }
}
