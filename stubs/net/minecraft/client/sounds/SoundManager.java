// Plain stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: not the class itself; only what this mod uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;

/** No audio: a played sound is recorded and stays active until it is stopped. */
public class SoundManager {
    private final Set<SoundInstance> active = Collections.newSetFromMap(new IdentityHashMap<>());
    public final List<SoundInstance> played = new ArrayList<>();

    public void m_120367_(SoundInstance sound) { // play
        played.add(sound);
        active.add(sound);
    }

    public boolean m_120403_(SoundInstance sound) { // isActive
        return active.contains(sound);
    }

    public void m_120399_(SoundInstance sound) { // stop
        active.remove(sound);
    }
}
