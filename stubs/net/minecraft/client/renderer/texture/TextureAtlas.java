// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: not the class itself; only what this mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png"); // LOCATION_BLOCKS

    private TextureAtlas() {
    }
}
