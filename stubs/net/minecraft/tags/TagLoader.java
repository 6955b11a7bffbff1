// Plain stand-in for Minecraft's net.minecraft.tags.TagLoader: not the class itself; only what this host needs.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** Reads tag JSON files from every classpath root, merging them ("replace": true drops earlier roots), and resolves "#tag" references. */
public final class TagLoader {
    private static final Map<String, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();

    private TagLoader() {}

    /** The directory of a registry's tags: the legacy plural names for the four classic registries. */
    static String directory(ResourceLocation registry) {
        return switch (registry.m_135815_()) {
            case "block" -> "blocks";
            case "item" -> "items";
            case "entity_type" -> "entity_types";
            case "fluid" -> "fluids";
            case "game_event" -> "game_events";
            default -> registry.m_135815_();
        };
    }

    /** The ids of every entry in the tag (nested tags expanded); empty when no file defines it. */
    public static Set<ResourceLocation> resolve(TagKey<?> tag) {
        String dir = directory(tag.f_203867_().m_135782_());
        String cacheKey = dir + "|" + tag.f_203868_();
        Set<ResourceLocation> cached = CACHE.get(cacheKey);
        if (cached != null) return cached;
        Set<ResourceLocation> result = Collections.unmodifiableSet(expand(dir, tag.f_203868_(), new ArrayDeque<>()));
        CACHE.put(cacheKey, result);
        return result;
    }

    /** Forgets every loaded tag so the next look-up re-reads the files (a data reload). */
    public static void reload() { CACHE.clear(); }

    private static Set<ResourceLocation> expand(String dir, ResourceLocation id, Deque<ResourceLocation> stack) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        // A cycle is silently cut here; Minecraft refuses to load the tags in it.
        if (stack.contains(id)) return out; // a cycle contributes nothing more
        stack.push(id);
        for (JsonElement value : values(dir, id)) {
            // {"id": ..., "required": false} entries count like plain ones: membership is by id.
            String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            // A "#" reference to an undefined tag adds nothing here; in Minecraft a missing
            // required reference makes the whole tag fail.
            if (entry.startsWith("#")) out.addAll(expand(dir, new ResourceLocation(entry.substring(1)), stack));
            else out.add(new ResourceLocation(entry));
        }
        stack.pop();
        return out;
    }

    /** The "values" of every file defining the tag, in classpath order; a "replace": true file discards what came before. */
    private static java.util.List<JsonElement> values(String dir, ResourceLocation id) {
        java.util.List<JsonElement> out = new java.util.ArrayList<>();
        String path = "data/" + id.m_135827_() + "/tags/" + dir + "/" + id.m_135815_() + ".json";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = TagLoader.class.getClassLoader();
            // Only class path files are read, never the world's data packs, unlike Minecraft.
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    if (json.has("values")) json.getAsJsonArray("values").forEach(out::add);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read tag " + path, e);
        }
        return out;
    }
}
