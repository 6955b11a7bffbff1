// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: not the class itself; only what this mod uses.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One file of a pack: opened on demand. */
public class Resource {
    public interface IoSupplier { InputStream get() throws IOException; }

    private final String source;
    private final IoSupplier stream;

    public Resource(String source, IoSupplier stream) { this.source = source; this.stream = stream; }

    public BufferedReader m_215508_() throws IOException { // openAsReader
        return new BufferedReader(new InputStreamReader(stream.get(), StandardCharsets.UTF_8));
    }

    @Override public String toString() { return "Resource[" + source + "]"; }
}
