// Plain stand-in for Minecraft's net.minecraft.locale.Language: not the class itself; only what this mod uses.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** en_us translations read once from every assets/<ns>/lang/en_us.json on the classpath. */
public class Language {
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    public static synchronized Language m_128107_() { // getInstance
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String m_6834_(String key) { return table.getOrDefault(key, key); } // getOrDefault
    public boolean m_6722_(String key) { return table.containsKey(key); } // has

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        Set<String> files = new TreeSet<>();
        try {
            for (URL root : Collections.list(loader.getResources("assets"))) {
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> dirs = Files.list(Paths.get(root.toURI()))) {
                        dirs.forEach(d -> files.add("assets/" + d.getFileName() + "/lang/en_us.json"));
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    String jar = root.getPath().substring(5, root.getPath().indexOf("!/"));
                    try (JarFile file = new JarFile(java.net.URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                        file.stream().map(e -> e.getName()).filter(n -> n.matches("assets/[^/]+/lang/en_us\\.json")).forEach(files::add);
                    }
                }
            }
            for (String name : files) {
                for (URL url : Collections.list(loader.getResources(name))) {
                    try (InputStream in = url.openStream()) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                            // Values are kept as written, unlike Minecraft's loader, which turns
                            // %d and %f specifiers into %s.
                            out.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Language: could not read en_us.json files: " + e);
        }
        return out;
    }
}
