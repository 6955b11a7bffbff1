// Plain stand-in for DataFixerUpper's com.mojang.serialization.DataResult: not the class itself; only what this mod uses.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a value, or an error message with an optional partial value. */
public final class DataResult<R> {
    private final R value;        // result (no error) or partial (error)
    private final boolean hasValue;
    private final Supplier<String> error; // null on success

    private DataResult(R value, boolean hasValue, Supplier<String> error) {
        this.value = value;
        this.hasValue = hasValue;
        this.error = error;
    }

    /**
     * Success takes no Lifecycle here; the real DataResult also carries a Lifecycle on each
     * result, which this stub leaves out.
     */
    public static <R> DataResult<R> success(R result) { return new DataResult<>(result, true, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, false, message); }
    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, true, message); }

    public boolean isSuccess() { return error == null; }
    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return hasValue ? Optional.ofNullable(value) : Optional.empty();
    }
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return new DataResult<>(hasValue ? f.apply(value) : null, hasValue, error);
    }
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (!hasValue) return new DataResult<>(null, false, error);
        DataResult<T> next = f.apply(value);
        if (error == null) return next;
        Supplier<String> joined = next.error == null ? error : () -> error.get() + "; " + next.error.get();
        return new DataResult<>(next.value, next.hasValue, joined);
    }

    @Override public String toString() { return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.get() + "'" + (hasValue ? ": " + value : "") + "]"; }
}
