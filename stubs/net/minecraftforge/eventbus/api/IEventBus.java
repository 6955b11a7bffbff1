// Plain stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: not the class itself; only what this mod uses.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    void unregister(Object target);

    /** Posts to every matching listener in priority order; true when the event ended cancelled. */
    boolean post(Event event);
}
