// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: not the class itself; only what this mod uses.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int f_118083_ = m_118093_(0, 10); // NO_OVERLAY

    private OverlayTexture() {
    }

    public static int m_118093_(int u, int v) { // pack
        return u | v << 16;
    }
}
