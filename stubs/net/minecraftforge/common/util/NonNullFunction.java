// Plain stand-in for Forge's net.minecraftforge.common.util.NonNullFunction: not the class itself.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
