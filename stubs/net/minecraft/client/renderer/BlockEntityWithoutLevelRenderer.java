// Plain stand-in for Minecraft's net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer: not the class itself; only what this mod uses.
package net.minecraft.client.renderer;

/** Custom item renderer base; the stand-in base draws nothing. */
public class BlockEntityWithoutLevelRenderer {
    public BlockEntityWithoutLevelRenderer() {
    }
}
