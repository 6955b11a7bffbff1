// Plain stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers: not the class itself; only what this mod uses.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource m_110104_() { // bufferSource
        return bufferSource;
    }
}
