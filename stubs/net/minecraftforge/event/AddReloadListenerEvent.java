// Plain stand-in for Forge's net.minecraftforge.event.AddReloadListenerEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Posted when server data is (re)loaded; the host runs the listeners added here over the data packs. */
public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public AddReloadListenerEvent() {}

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<PreparableReloadListener> getListeners() { return Collections.unmodifiableList(listeners); }
}
