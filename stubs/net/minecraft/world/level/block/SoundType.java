// Plain stand-in for Minecraft's net.minecraft.world.level.block.SoundType: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes when broken, stepped on, placed, hit and fallen on. */
public class SoundType {
    public static final SoundType f_154654_ = named("amethyst_block"); // AMETHYST
    // Host-internal sound groups for the vanilla blocks.
    public static final SoundType STONE = named("stone");
    public static final SoundType WOOD = named("wood");
    public static final SoundType GRASS = named("grass");
    public static final SoundType GLASS = named("glass");
    public static final SoundType WOOL = named("wool");
    public static final SoundType METAL = named("metal");
    public static final SoundType EMPTY = named("empty");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType named(String group) {
        return new SoundType(1.0F, 1.0F, event(group, "break"), event(group, "step"), event(group, "place"), event(group, "hit"), event(group, "fall"));
    }

    private static SoundEvent event(String group, String action) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + group + "." + action));
    }

    public float m_56773_() { return volume; } // getVolume
    public float m_56774_() { return pitch; } // getPitch
    public SoundEvent m_56775_() { return breakSound; } // getBreakSound
    public SoundEvent m_56776_() { return stepSound; } // getStepSound
    public SoundEvent m_56777_() { return placeSound; } // getPlaceSound
    public SoundEvent m_56778_() { return hitSound; } // getHitSound
    public SoundEvent m_56779_() { return fallSound; } // getFallSound
}
