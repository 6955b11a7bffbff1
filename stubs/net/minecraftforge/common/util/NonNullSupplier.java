// Plain stand-in for Forge's net.minecraftforge.common.util.NonNullSupplier: not the class itself.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
