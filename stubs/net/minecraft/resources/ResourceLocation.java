// Plain stand-in for Minecraft's net.minecraft.resources.ResourceLocation: not the class itself; only what this mod uses.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import javax.annotation.Nullable;
import net.minecraft.ResourceLocationException;

/** namespace:path identifier; a bare path means the "minecraft" namespace. */
public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final Codec<ResourceLocation> f_135803_ = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString); // CODEC
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // An empty namespace becomes minecraft even through the two-argument constructor in this
        // stub. In Minecraft only the single-string form defaults it, and new ResourceLocation("",
        // "x") keeps the empty namespace.
        this.namespace = namespace.isEmpty() ? "minecraft" : namespace;
        this.path = path;
        if (!validNamespace(this.namespace)) throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + this.namespace + ":" + path);
        if (!validPath(path)) throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + this.namespace + ":" + path);
    }

    public ResourceLocation(String location) { this(split(location)[0], split(location)[1]); }

    private static String[] split(String location) {
        int i = location.indexOf(':');
        return i >= 0 ? new String[] {location.substring(0, i), location.substring(i + 1)} : new String[] {"minecraft", location};
    }

    private static boolean validNamespace(String s) { return s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')); }
    private static boolean validPath(String s) { return s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')); }

    @Nullable public static ResourceLocation m_135820_(String location) { // tryParse
        try { return new ResourceLocation(location); } catch (ResourceLocationException e) { return null; }
    }

    private static DataResult<ResourceLocation> read(String location) {
        try { return DataResult.success(new ResourceLocation(location)); }
        catch (ResourceLocationException e) { return DataResult.error(() -> "Not a valid resource location: " + location + " " + e.getMessage()); }
    }

    public String m_135815_() { return path; } // getPath
    public String m_135827_() { return namespace; } // getNamespace

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o == this || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) { // by path, then namespace
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
