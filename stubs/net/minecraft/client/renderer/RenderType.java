// Plain stand-in for Minecraft's net.minecraft.client.renderer.RenderType: not the class itself; only what this mod uses.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** A named draw state (no GL): equal name and texture give the same instance. */
public class RenderType {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private static final RenderType LIGHTNING = new RenderType("lightning", null);
    private static final RenderType LINES = new RenderType("lines", null);
    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    private static RenderType textured(String name, ResourceLocation texture) {
        return CACHE.computeIfAbsent(name + "[" + texture + "]", key -> new RenderType(name, texture));
    }

    public static RenderType m_110502_() { // lightning
        return LIGHTNING;
    }

    public static RenderType m_110504_() { // lines
        return LINES;
    }

    public static RenderType m_234338_(ResourceLocation texture) { // entityTranslucentEmissive
        return textured("entity_translucent_emissive", texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
