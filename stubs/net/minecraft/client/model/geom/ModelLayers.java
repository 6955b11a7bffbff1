// Plain stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayers: not the class itself; only what this mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation f_171162_ = main("player"); // PLAYER
    public static final ModelLayerLocation f_171166_ = main("player_slim"); // PLAYER_SLIM
    public static final ModelLayerLocation f_171242_ = main("slime"); // SLIME

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", name), "main");
    }
}
