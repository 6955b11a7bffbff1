// Plain stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayerLocation: not the class itself; only what this mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
