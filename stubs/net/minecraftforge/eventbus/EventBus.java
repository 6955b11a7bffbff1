// Plain stand-in for Forge's net.minecraftforge.eventbus.EventBus: not the class itself; an in-memory bus with priorities and cancellation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /** One registered listener; eventType null means "read from the consumer on first matching call". */
    private static final class Listener {
        final Object owner;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> eventType;
        final Type genericFilter;
        final Consumer<Event> call;
        final long order;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> eventType, Type genericFilter, Consumer<Event> call, long order) {
            this.owner = owner; this.priority = priority; this.receiveCanceled = receiveCanceled;
            this.eventType = eventType; this.genericFilter = genericFilter; this.call = call; this.order = order;
        }
    }

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long nextOrder;

    public EventBus(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
                if (sub == null) continue;
                if (Modifier.isStatic(method.getModifiers()) != statics) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method + (statics
                            ? " must be static: register() was called with a class" : " must not be static: register() was called with an instance"));
                }
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event");
                }
                method.setAccessible(true);
                Type param = method.getGenericParameterTypes()[0];
                Type filter = param instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : null;
                if (filter != null && !(filter instanceof Class<?>)) filter = null; // wildcard: accept all
                Object receiver = statics ? null : target;
                add(new Listener(target, sub.priority(), sub.receiveCanceled(), method.getParameterTypes()[0], filter,
                        event -> invokeMethod(method, receiver, event), 0));
            }
        }
    }

    private static void invokeMethod(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, null, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, null, consumer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, priority, receiveCancelled, eventType, null, (Consumer<Event>) (Consumer<?>) consumer, 0));
    }

    private synchronized void add(Listener l) {
        Listener ordered = new Listener(l.owner, l.priority, l.receiveCanceled, l.eventType, l.genericFilter, l.call, nextOrder++);
        List<Listener> copy = new ArrayList<>(listeners);
        copy.add(ordered);
        copy.sort(Comparator.<Listener>comparingInt(x -> x.priority.ordinal()).thenComparingLong(x -> x.order));
        listeners.clear();
        listeners.addAll(copy);
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.genericFilter != null && !l.genericFilter.equals(event.getGenericType())) continue;
            if (l.eventType != null) {
                if (l.eventType.isInstance(event)) l.call.accept(event);
                continue;
            }
            Boolean known = l.accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) continue;
            if (Boolean.TRUE.equals(known)) {
                l.call.accept(event);
                continue;
            }
            // Forge works out a plain Consumer's event type from the lambda when the listener is
            // added. This stub instead learns it on the first post of each event class, by running
            // the consumer and catching its own failed cast.
            invokeUntyped(l, event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    /**
     * A Consumer added without its event class cannot tell its parameter type; it is called, and a
     * ClassCastException raised by the consumer's own cast (no frame below this method) means the
     * event is not of its type. The answer is remembered per event class.
     */
    private void invokeUntyped(Listener l, Event event) {
        try {
            l.call.accept(event);
            l.accepts.put(event.getClass(), Boolean.TRUE);
        } catch (ClassCastException e) {
            if (!thrownAtOwnCast(e, l.owner)) {
                l.accepts.put(event.getClass(), Boolean.TRUE);
                throw e;
            }
            l.accepts.put(event.getClass(), Boolean.FALSE);
        }
    }

    /** True when the cast that failed is the consumer's own parameter cast: in a hidden lambda frame or a bridge accept right below us. */
    private static boolean thrownAtOwnCast(ClassCastException e, Object consumer) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) return true; // JIT-preallocated exception; only the consumer's cast throws here on a first call
        int i = 0;
        while (i < trace.length && trace[i].getClassName().contains("$$Lambda")) i++; // hidden lambda frames, when shown
        if (i < trace.length && trace[i].getClassName().equals(consumer.getClass().getName()) && trace[i].getMethodName().equals("accept")) {
            i++; // a plain Consumer class: its bridge accept(Object) holds the cast
        }
        return i < trace.length && trace[i].getClassName().equals(EventBus.class.getName()) && trace[i].getMethodName().equals("invokeUntyped");
    }

    @Override
    public String toString() { return "EventBus[" + name + "]"; }
}
