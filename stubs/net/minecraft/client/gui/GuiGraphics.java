// Plain stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: not the class itself; only what this mod uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Nothing draws: calls only count as drawn; text calls return the x just past the text, as measured by the font. */
public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};
    public int drawCalls;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_280182_() { // guiWidth
        return width;
    }

    public int m_280206_() { // guiHeight
        return height;
    }

    public PoseStack m_280168_() { // pose
        return pose;
    }

    public void m_280246_(float red, float green, float blue, float alpha) { // setColor
        // Only stores the colour, and no draw here reads it; Minecraft's setColor sets the shader
        // colour that later draws use.
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) { // fill
        // Counts the call without drawing anything, unlike Minecraft, which fills the rectangle.
        drawCalls++;
    }

    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) { // fillGradient
        drawCalls++;
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) { // blit
        drawCalls++;
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { // drawString
        drawCalls++;
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { // drawString
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { // drawString
        drawCalls++;
        return x + font.m_92724_(text) + (shadow ? 1 : 0);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) { // drawCenteredString
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) { // drawCenteredString
        m_280137_(font, text.getString(), centerX, y, color);
    }
}
