// Plain stand-in for Forge's net.minecraftforge.registries.RegistryObject: not the class itself; only what this mod uses.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    void updateReference(T registered) { value = registered; }

    public ResourceLocation getId() { return id; }

    /** The registered value; fails before the registry's RegisterEvent has run. */
    @Override
    public T get() { return Objects.requireNonNull(value, () -> "Registry Object not present: " + id); }

    public boolean isPresent() { return value != null; }

    @Override
    public boolean equals(Object o) { return o instanceof RegistryObject<?> other && other.id.equals(id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return "RegistryObject[" + id + "]"; }
}
