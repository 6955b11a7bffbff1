// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: not the class itself; only what this mod uses.
package net.minecraft.server.packs.resources;

/**
 * Unlike Minecraft's asynchronous reload, this runs fully synchronously.
 */
public interface PreparableReloadListener {
    /** Host: runs the whole reload (prepare, then apply) on the calling thread. */
    void reloadNow(ResourceManager manager);
}
