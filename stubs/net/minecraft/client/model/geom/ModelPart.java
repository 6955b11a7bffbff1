// Plain stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: not the class itself; only what this mod uses.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

/** A posable model part with rotation angles and named children (no cubes: nothing draws). */
public final class ModelPart {
    public float f_104203_; // xRot
    public float f_104204_; // yRot
    public float f_104205_; // zRot
    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    /** A baked part keeps its children; a child asked for by name is added empty the first time. */
    public ModelPart m_171324_(String name) { // getChild
        // An unknown name adds an empty part here; Minecraft throws instead.
        return children.computeIfAbsent(name, key -> new ModelPart());
    }
}
