// Plain stand-in for Minecraft's net.minecraft.data.CachedOutput: not the class itself; only what this mod uses.
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.google.common.hash.HashCode;

/** Where providers write; a file whose bytes did not change is left untouched. */
public interface CachedOutput {
    void m_213871_(Path path, byte[] data, HashCode hash) throws IOException; // writeIfNeeded

    /**
     * This skips files whose bytes are unchanged, unlike Minecraft's NO_CACHE, which always
     * writes.
     */
    CachedOutput NO_CACHE = (path, data, hash) -> {
        if (Files.exists(path) && Arrays.equals(Files.readAllBytes(path), data)) {
            return;
        }
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    };
}
