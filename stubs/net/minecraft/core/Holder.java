// Plain stand-in for Minecraft's net.minecraft.core.Holder: not the class itself; only what this mod uses.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A reference to a registry value. */
public interface Holder<T> extends java.util.function.Supplier<T> {
    T m_203334_(); // value
    @Override default T get() { return m_203334_(); } // Forge: holders are suppliers of their value
    Optional<ResourceKey<T>> m_203543_(); // unwrapKey

    /** A value with no registry key. */
    record Direct<T>(T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
    }

    /** A registered value with its key. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; } // host-internal
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
