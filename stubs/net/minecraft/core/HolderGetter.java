// Plain stand-in for Minecraft's net.minecraft.core.HolderGetter: not the class itself; only what this mod uses.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Looks registry values up by key (what NbtUtils.readBlockState is given). */
public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> m_254926_(ResourceKey<T> key); // get
}
