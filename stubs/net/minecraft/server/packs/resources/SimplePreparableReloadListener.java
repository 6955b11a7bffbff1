// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.SimplePreparableReloadListener: not the class itself; only what this mod uses.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override public void reloadNow(ResourceManager manager) {
        // This runs synchronously; Minecraft prepares off-thread.
        apply(prepare(manager, null), manager, null); // no profiler in the stand-in
    }
}
