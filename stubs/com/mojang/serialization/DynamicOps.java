// Plain stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: not the class itself; only what this mod uses.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** The primitive reads and writes a codec needs on one data format. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    T createString(String s);
    T createList(List<T> values);
    T createMap(Map<String, T> values);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMap(T input);
}
