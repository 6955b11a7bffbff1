// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: not the class itself; only what this mod uses.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Files under <root>/<namespace>/<folder>/, keyed by namespace:folder/rest, that pass the filter. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter); // listResources

    /** Host: the data (root "data") or assets (root "assets") found on the class path, directories and jars alike. */
    static ResourceManager classpath(String root) {
        return (folder, filter) -> {
            Map<ResourceLocation, Resource> out = new TreeMap<>();
            // Class path entries are scanned in order and putIfAbsent keeps the first file found
            // for an id, whereas in Minecraft a later pack in the stack overrides an earlier one.
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (entry.isEmpty()) continue;
                File f = new File(entry);
                if (f.isDirectory()) scanDirectory(f.toPath().resolve(root), folder, filter, out);
                else if (f.isFile() && entry.endsWith(".jar")) scanJar(f, root, folder, filter, out);
            }
            return out;
        };
    }

    /** Host: the world's data packs (each folder under datapacks/ with a data/ folder) over the base; a pack's file wins. */
    static ResourceManager withPacks(File datapacks, ResourceManager base) {
        return (folder, filter) -> {
            Map<ResourceLocation, Resource> out = new TreeMap<>();
            File[] packs = datapacks.listFiles(File::isDirectory);
            if (packs != null) {
                // Pack folders are sorted by name, so the alphabetically first pack holding an id
                // keeps it and the base only fills gaps; Minecraft orders packs by its enabled
                // pack list instead, with later packs winning.
                java.util.Arrays.sort(packs);
                for (File pack : packs) scanDirectory(pack.toPath().resolve("data"), folder, filter, out);
            }
            base.m_214159_(folder, filter).forEach(out::putIfAbsent);
            return out;
        };
    }

    private static void scanDirectory(Path base, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
        if (!Files.isDirectory(base)) return;
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).forEach(p -> {
                        String rel = ns.relativize(p).toString().replace(File.separatorChar, '/');
                        ResourceLocation id = ResourceLocation.m_135820_(ns.getFileName() + ":" + rel);
                        if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(base.toString(), () -> Files.newInputStream(p)));
                    });
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void scanJar(File jar, String root, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
        try (ZipFile zip = new ZipFile(jar)) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory() || !name.startsWith(root + "/")) continue;
                String[] parts = name.substring(root.length() + 1).split("/", 2);
                if (parts.length < 2 || !parts[1].startsWith(folder + "/")) continue;
                ResourceLocation id = ResourceLocation.m_135820_(parts[0] + ":" + parts[1]);
                if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(jar.getName(), () -> {
                    ZipFile z = new ZipFile(jar);
                    return new java.io.FilterInputStream(z.getInputStream(z.getEntry(name))) {
                        @Override public void close() throws IOException { super.close(); z.close(); }
                    };
                }));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
