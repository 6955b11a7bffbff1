// Plain stand-in for Minecraft's net.minecraft.tags.TagKey: not the class itself; only what this mod uses.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named tag of one registry; membership is read from data/<ns>/tags/<registry dir>/<path>.json on the classpath. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> f_203867_, ResourceLocation f_203868_) {
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { // create
        return new TagKey<>(registry, location);
    }

    /** Host-internal: whether the entry with that registry id is in this tag. */
    public boolean contains(ResourceLocation entryId) { return TagLoader.resolve(this).contains(entryId); }

    @Override public String toString() { return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]"; }
}
