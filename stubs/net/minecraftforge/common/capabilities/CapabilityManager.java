// Plain stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityManager: not the class itself; only what this mod uses.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> BY_NAME = new HashMap<>();

    private CapabilityManager() {}

    /** The one Capability object for the token's type (slash-separated class name), created on first ask. */
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return get(type.getType());
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> Capability<T> get(String name) {
        return (Capability<T>) BY_NAME.computeIfAbsent(name, Capability::new);
    }

    static synchronized void register(Class<?> type) {
        get(type.getName().replace('.', '/')).markRegistered();
    }
}
