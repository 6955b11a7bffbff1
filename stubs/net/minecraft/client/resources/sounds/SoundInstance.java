// Plain stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: not the class itself; only what this mod uses.
package net.minecraft.client.resources.sounds;

/** A sound handed to the stand-in SoundManager (no audio is played). */
public interface SoundInstance {
}
