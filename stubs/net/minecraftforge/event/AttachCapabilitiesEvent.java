// Plain stand-in for Forge's net.minecraftforge.event.AttachCapabilitiesEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.GenericEvent;

/**
 * Posted (generic over the base class, e.g. Entity) when an object is created, to collect the capability
 * providers it will carry; the host keeps getCapabilities() and runs getListeners() when it drops them.
 */
public class AttachCapabilitiesEvent<T> extends GenericEvent<T> {
    private final T obj;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    public AttachCapabilitiesEvent(Class<T> type, T obj) {
        super(type);
        this.obj = obj;
    }

    public T getObject() { return obj; }

    public void addCapability(ResourceLocation key, ICapabilityProvider cap) {
        if (caps.containsKey(key)) throw new IllegalStateException("Capability key " + key + " attached twice (" + cap + ")");
        caps.put(key, cap);
    }

    public Map<ResourceLocation, ICapabilityProvider> getCapabilities() { return Collections.unmodifiableMap(caps); }

    /** Run when the object's capabilities are invalidated. */
    public void addListener(Runnable listener) { listeners.add(listener); }

    public List<Runnable> getListeners() { return Collections.unmodifiableList(listeners); }
}
