// Plain stand-in for Forge's net.minecraftforge.common.util.NonNullConsumer: not the class itself.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T t);
}
