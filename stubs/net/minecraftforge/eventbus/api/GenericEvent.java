// Plain stand-in for Forge's net.minecraftforge.eventbus.api.GenericEvent: not the class itself; only what this mod uses.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) { this.type = type; }

    @Override
    public Type getGenericType() { return type; }
}
