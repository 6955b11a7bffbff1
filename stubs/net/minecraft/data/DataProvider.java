// Plain stand-in for Minecraft's net.minecraft.data.DataProvider: not the class itself; only what this mod uses.
package net.minecraft.data;

import java.util.concurrent.CompletableFuture;

public interface DataProvider {
    CompletableFuture<?> m_213708_(CachedOutput output); // run

    String m_6055_(); // getName
}
