// Plain stand-in for Minecraft's net.minecraft.sounds.SoundEvent: not the class itself; only what this mod uses.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound id with either a fixed audible range or the volume-scaled one. */
public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
        this.newSystem = newSystem;
    }

    public static SoundEvent m_262824_(ResourceLocation location) { return new SoundEvent(location, 16.0F, false); } // createVariableRangeEvent

    public ResourceLocation m_11660_() { return location; } // getLocation

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
