// Plain stand-in for DataFixerUpper's com.mojang.serialization.Codec: not the class itself; only what this mod uses.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Decodes values from, and encodes them to, any format described by a DynamicOps. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) { return DataResult.success(ops.createString(value)); }
        @Override public String toString() { return "String"; }
    };
    Codec<Integer> INT = numeric("Int", Number::intValue);
    Codec<Long> LONG = numeric("Long", Number::longValue);
    Codec<Double> DOUBLE = numeric("Double", Number::doubleValue);

    private static <N extends Number> Codec<N> numeric(String name, Function<Number, N> convert) {
        return new Codec<>() {
            @Override public <T> DataResult<N> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(convert); }
            // Encodes every number through createNumeric, while DFU's INT, LONG and DOUBLE codecs
            // call createInt, createLong and createDouble, which a DynamicOps may implement
            // differently from createNumeric.
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N value) { return DataResult.success(ops.createNumeric(value)); }
            @Override public String toString() { return name; }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    StringBuilder errors = new StringBuilder();
                    for (T item : items) {
                        element.parse(ops, item).resultOrPartial(e -> errors.append(errors.length() > 0 ? "; " : "").append(e)).ifPresent(out::add);
                    }
                    List<A> result = List.copyOf(out);
                    return errors.length() == 0 ? DataResult.success(result) : DataResult.error(errors::toString, result);
                });
            }
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A a : value) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    // Stops at the first element that fails to encode and returns only that
                    // element's result, with no partial list; DFU's list codec goes on through
                    // every element and returns all of their errors together with the partial
                    // list.
                    if (!r.isSuccess()) return r;
                    out.add(r.result().orElseThrow());
                }
                return DataResult.success(ops.createList(out));
            }
            @Override public String toString() { return "ListCodec[" + element + "]"; }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override @SuppressWarnings("unchecked") public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) { return base.encodeStart(ops, from.apply(value)); }
            @Override public String toString() { return base + "[comapFlatMapped]"; }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> element = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, java.util.Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in MapLike[" + input + "]") : element.parse(ops, value);
            }
            @Override public <T> DataResult<java.util.Map<String, T>> encode(A value, DynamicOps<T> ops, java.util.Map<String, T> out) {
                return element.encodeStart(ops, value).map(t -> { out.put(name, t); return out; });
            }
        };
    }

    default MapCodec<java.util.Optional<A>> optionalFieldOf(String name) {
        Codec<A> element = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<java.util.Optional<A>> decode(DynamicOps<T> ops, java.util.Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(java.util.Optional.empty());
                DataResult<A> parsed = element.parse(ops, value); // as in DFU 6: a value that fails to decode reads as absent
                return parsed.result().isPresent() ? parsed.map(java.util.Optional::of) : DataResult.success(java.util.Optional.empty());
            }
            @Override public <T> DataResult<java.util.Map<String, T>> encode(java.util.Optional<A> value, DynamicOps<T> ops, java.util.Map<String, T> out) {
                if (value.isEmpty()) return DataResult.success(out);
                return element.encodeStart(ops, value.get()).map(t -> { out.put(name, t); return out; });
            }
        };
    }
}
