// Plain stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: not the class itself; only what this mod uses.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Background music: the current track (if any) is played through the sound manager. */
public class MusicManager {
    private final SoundManager sounds;
    private SoundInstance current;

    public MusicManager(SoundManager sounds) {
        this.sounds = sounds;
    }

    public void m_120186_() { // stopPlaying
        if (current != null) {
            sounds.m_120399_(current);
            current = null;
        }
    }
}
