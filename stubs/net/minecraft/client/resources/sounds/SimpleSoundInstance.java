// Plain stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: not the class itself; only what this mod uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/**
 * Unlike Minecraft's, this stub's instance keeps no position, sound category or attenuation, only
 * these four fields.
 */
public class SimpleSoundInstance implements SoundInstance {
    public final SoundEvent sound;
    public final float volume;
    public final float pitch;
    public final boolean music;

    public SimpleSoundInstance(SoundEvent sound, float volume, float pitch, boolean music) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
        this.music = music;
    }

    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) { // forUI
        return new SimpleSoundInstance(sound, volume, pitch, false);
    }

    public static SimpleSoundInstance m_119745_(SoundEvent sound) { // forMusic
        return new SimpleSoundInstance(sound, 1.0F, 1.0F, true);
    }
}
