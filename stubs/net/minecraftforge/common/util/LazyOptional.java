// Plain stand-in for Forge's net.minecraftforge.common.util.LazyOptional: not the class itself; only what this mod uses.
package net.minecraftforge.common.util;

import java.util.Objects;
import java.util.Optional;

public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T resolved;
    /**
     * Forge's LazyOptional also runs its invalidation listeners when this turns false; this stub
     * has no listeners.
     */
    private boolean valid = true;

    private LazyOptional(NonNullSupplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    /** The supplied value, computed once; null when empty or invalidated. */
    private synchronized T value() {
        if (!valid || supplier == null) return null;
        if (resolved == null) resolved = Objects.requireNonNull(supplier.get(), "LazyOptional supplier returned null");
        return resolved;
    }

    public synchronized boolean isPresent() { return supplier != null && valid; }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        T v = value();
        if (v != null) consumer.accept(v);
    }

    public <U> Optional<U> map(NonNullFunction<? super T, ? extends U> mapper) {
        T v = value();
        return v == null ? Optional.empty() : Optional.ofNullable(mapper.apply(v));
    }

    public Optional<T> resolve() { return Optional.ofNullable(value()); }

    public T orElse(T other) {
        T v = value();
        return v != null ? v : other;
    }

    /** Marks this handle empty for every holder; a new handle is needed to expose the value again. */
    public synchronized void invalidate() { valid = false; }
}
