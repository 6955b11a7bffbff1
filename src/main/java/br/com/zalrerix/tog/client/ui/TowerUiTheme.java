/*
 * Static drawing helpers paint a layered stone-and-gold look from stacked rectangles and
 * gradients, using the ARGB color constants declared below. Every call draws immediately and
 * nothing is cached. Within each method later rectangles are painted over earlier ones, so the
 * order of the calls is the layering. The shape helpers (panel, inset, modulePanel, headerRule,
 * widgetFrame) build on the shared pieces drawBorder, cornerBrackets and shinsooSigil. backdrop
 * and panel read the system clock, so their beam and pulse lines move from one redraw to the next.
 */
package br.com.zalrerix.tog.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

public final class TowerUiTheme {
    /**
     * Colors are packed ARGB ints with alpha in the top byte, so constants whose top byte is below
     * FF blend with whatever was drawn beneath them.
     */
    public static final int BACKDROP_TOP = 0xE8111822;
    public static final int BACKDROP_BOTTOM = 0xF006090E;
    public static final int SHADOW = 0xA0000000;
    public static final int OBSIDIAN = 0xF20A1018;
    public static final int OBSIDIAN_DEEP = 0xFA05090E;
    public static final int SLATE = 0xF017222D;
    public static final int SLATE_RAISED = 0xF01D2D39;
    public static final int STONE_DARK = 0xFF26333E;
    public static final int STONE = 0xFF43525D;
    public static final int STONE_LIGHT = 0xFF6C7980;
    public static final int GOLD_DARK = 0xFF71572A;
    public static final int GOLD = 0xFFD0AA52;
    public static final int GOLD_LIGHT = 0xFFF0D27A;
    public static final int CYAN_DARK = 0xFF17636D;
    public static final int CYAN = 0xFF52DDE5;
    public static final int CYAN_LIGHT = 0xFFB1FFFF;
    public static final int HEALTH = 0xFFD85C66;
    public static final int HEALTH_LIGHT = 0xFFFF9298;
    public static final int STAMINA = 0xFFD5B85D;
    public static final int TEXT = 0xFFF1F6F5;
    public static final int MUTED = 0xFFA8B6BF;
    public static final int DISABLED = 0xFF849098;
    public static final int ERROR = 0xFFFF7078;
    public static final int SUCCESS = 0xFF79E5A4;
    public static final int VIGNETTE = 0x4012202A;
    public static final int SOFT_LIGHT = 0x60364C5E;
    public static final int SOFT_DARK = 0x5018242D;
    public static final int PULSE_CYAN = 0x6083FFFF;
    public static final int PULSE_GOLD = 0x70F6D58A;

    private TowerUiTheme() {
    }

    /**
     * Paints the whole screen in this order: a vertical gradient, a grid of one-pixel lines every
     * 32 px across and every 24 px down, faint scanlines every 3 px, a second set of verticals
     * every 40 px, a center line with a small marker, the moving beam, and last the 10-px edge
     * strips, which sit over all the rest.
     */
    public static void backdrop(GuiGraphics graphics, int screenWidth, int screenHeight) {
        graphics.m_280024_(0, 0, screenWidth, screenHeight, BACKDROP_TOP, BACKDROP_BOTTOM);
        for (int x = 0; x < screenWidth; x += 32) {
            graphics.m_280509_(x, 0, x + 1, screenHeight, 0x181D5962);
        }
        for (int y = 0; y < screenHeight; y += 24) {
            graphics.m_280509_(0, y, screenWidth, y + 1, 0x122D3942);
        }
        for (int y = 0; y < screenHeight; y += 3) {
            graphics.m_280509_(0, y, screenWidth, y + 1, 0x07121E27);
        }
        for (int x = 0; x < screenWidth; x += 40) {
            graphics.m_280509_(x, 0, x + 1, screenHeight, 0x09182933);
        }
        int centerX = screenWidth / 2;
        graphics.m_280509_(centerX, 0, centerX + 1, screenHeight, 0x2436B8C0);
        // The marker is 3 px wide and 5 px tall, centered on the middle of the screen: from
        // centerX-1 to centerX+2 and from height/2-2 to height/2+3.
        graphics.m_280509_(centerX - 1, screenHeight / 2 - 2, centerX + 2, screenHeight / 2 + 3, 0x9052DDE5);

        // thin vertical beam that drifts across the left edge over time
        int scan = (int) ((System.currentTimeMillis() / 80) % 120);
        // scan cycles through 0..119, advancing once every 80 ms, so a full cycle takes 9.6 s.
        // Subtracting 20 and clamping means scan 10 gives -10, which clamps to 0 and is skipped,
        // while scan 50 draws at x = 30. The beam never goes past x = 99.
        int scanLeft = Math.max(0, Math.min(screenWidth, (int) scan - 20));
        if (scanLeft > 1) {
            graphics.m_280509_(scanLeft, 0, Math.min(screenWidth, scanLeft + 2), screenHeight, 0x181B3746);
        }

        // The four strips overlap at the corners, so the translucent VIGNETTE is applied twice
        // there.
        graphics.m_280509_(0, 0, screenWidth, 10, VIGNETTE);
        graphics.m_280509_(0, screenHeight - 10, screenWidth, screenHeight, VIGNETTE);
        graphics.m_280509_(0, 0, 10, screenHeight, VIGNETTE);
        graphics.m_280509_(screenWidth - 10, 0, screenWidth, screenHeight, VIGNETTE);
    }

    /**
     * Builds the framed panel in layers. A shadow offset 3 px right and down extends 3 px beyond
     * x1 and y1. Over it go a gradient body and nested fills stepping in by 1, 2, 4 and 5 px, then
     * gold top and bottom rules with cyan side rules on the 4-px ring. Corner brackets on the
     * outer edge and the animated pulse lines come last.
     */
    public static void panel(GuiGraphics graphics, int x0, int y0, int x1, int y1) {
        if (x1 - x0 < 8 || y1 - y0 < 8) {
            return;
        }
        graphics.m_280509_(x0 + 3, y0 + 3, x1 + 3, y1 + 3, SHADOW);
        graphics.m_280024_(x0, y0, x1, y1, OBSIDIAN_DEEP, STONE_DARK);
        graphics.m_280509_(x0 + 1, y0 + 1, x1 - 1, y1 - 1, SLATE);
        graphics.m_280509_(x0 + 2, y0 + 2, x1 - 2, y1 - 2, OBSIDIAN);
        graphics.m_280509_(x0 + 4, y0 + 4, x1 - 4, y1 - 4, STONE);
        graphics.m_280509_(x0 + 5, y0 + 5, x1 - 5, y1 - 5, SLATE);

        graphics.m_280509_(x0 + 4, y0 + 4, x1 - 4, y0 + 5, GOLD_DARK);
        graphics.m_280509_(x0 + 4, y1 - 5, x1 - 4, y1 - 4, GOLD_DARK);
        graphics.m_280509_(x0 + 4, y0 + 4, x0 + 5, y1 - 4, CYAN_DARK);
        graphics.m_280509_(x1 - 5, y0 + 4, x1 - 4, y1 - 4, CYAN_DARK);
        cornerBrackets(graphics, x0, y0, x1, y1);

        // animated pulse lines sweeping along the top and bottom edges
        long period = 18L;
        // phase steps through 0..17, once every 120 ms, so one sweep takes 2.16 s. pulseX = x0 +
        // width * phase / 18, so a 180-px-wide panel at phase 9 puts it 90 px in. The cyan top
        // line grows from the left up to pulseX, and the gold bottom line runs from one pixel
        // before pulseX to the right edge, so the two meet at the same x.
        long phase = (System.currentTimeMillis() / 120L) % period;
        int pulseX = (int) (x0 + ((x1 - x0) * (phase / (double) period)));
        graphics.m_280509_(x0, y0 + 2, Math.min(x1, pulseX), y0 + 3, PULSE_CYAN);
        graphics.m_280509_(Math.max(x0, pulseX - 1), y1 - 3, x1, y1 - 2, PULSE_GOLD);
    }

    /**
     * Sunken well: a dark rim, a gradient one pixel in, then darker and slate fills stepping in to
     * 3 px. Unlike panel it has no shadow, brackets or animation, and it only refuses empty or
     * inverted boxes.
     */
    public static void inset(GuiGraphics graphics, int x0, int y0, int x1, int y1) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        graphics.m_280509_(x0, y0, x1, y1, STONE_DARK);
        graphics.m_280024_(x0 + 1, y0 + 1, x1 - 1, y1 - 1, STONE, STONE_DARK);
        graphics.m_280509_(x0 + 2, y0 + 2, x1 - 2, y1 - 2, OBSIDIAN_DEEP);
        graphics.m_280509_(x0 + 3, y0 + 3, x1 - 3, y1 - 3, SLATE);
    }

    /**
     * Draws an inset and then swaps the accent colors. Highlighted boxes get a cyan border and top
     * rule with gold at the bottom; otherwise the border and top rule are gold with cyan at the
     * bottom. Highlighted boxes also get soft light strips down both inner sides and a soft dark
     * line under the top rule.
     */
    public static void modulePanel(GuiGraphics graphics, int x0, int y0, int x1, int y1, boolean highlighted) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        inset(graphics, x0, y0, x1, y1);
        drawBorder(graphics, x0 + 1, y0 + 1, x1 - 1, y1 - 1, highlighted ? CYAN_DARK : GOLD_DARK);
        graphics.m_280509_(x0 + 3, y0 + 2, x1 - 3, y0 + 3, highlighted ? CYAN_DARK : GOLD_DARK);
        graphics.m_280509_(x0 + 3, y1 - 3, x1 - 3, y1 - 2, highlighted ? GOLD_DARK : CYAN_DARK);
        if (highlighted) {
            graphics.m_280509_(x0 + 3, y0 + 3, x0 + 4, y1 - 3, SOFT_LIGHT);
            graphics.m_280509_(x1 - 4, y0 + 3, x1 - 3, y1 - 3, SOFT_LIGHT);
            graphics.m_280509_(x0 + 4, y0 + 3, x1 - 4, y0 + 4, SOFT_DARK);
        }
    }

    /**
     * Splits the rule at the midpoint, gold to the left and cyan to the right, leaving an 8-px gap
     * from center-4 to center+4 for the sigil, which reaches from center-3 to center+4. With left
     * 0 and right 100 the lines run 0..46 and 54..100.
     */
    public static void headerRule(GuiGraphics graphics, int left, int y, int right) {
        if (right - left < 10) {
            return;
        }
        int center = (left + right) / 2;
        graphics.m_280509_(left, y, center - 4, y + 1, GOLD_DARK);
        graphics.m_280509_(center + 4, y, right, y + 1, CYAN_DARK);
        shinsooSigil(graphics, center, y, CYAN);
    }

    /**
     * Plus-shaped mark 7 px wide and 7 px tall, centered on (centerX, centerY), with a 3x3
     * CYAN_LIGHT core painted over the crossing whatever color is passed in.
     */
    public static void shinsooSigil(GuiGraphics graphics, int centerX, int centerY, int color) {
        graphics.m_280509_(centerX, centerY - 3, centerX + 1, centerY + 4, color);
        graphics.m_280509_(centerX - 3, centerY, centerX + 4, centerY + 1, color);
        graphics.m_280509_(centerX - 1, centerY - 1, centerX + 2, centerY + 2, CYAN_LIGHT);
    }

    /**
     * Convenience overload that reads the widget's position and size, passing its f_93623_ field
     * as enabled and its m_198029_ result as hovered.
     */
    public static void widgetFrame(GuiGraphics graphics, AbstractWidget widget, boolean active) {
        widgetFrame(graphics, widget.m_252754_(), widget.m_252907_(), widget.m_5711_(), widget.m_93694_(),
                widget.f_93623_, widget.m_198029_(), active);
    }

    /**
     * The border color follows a fixed priority: disabled beats active, and active beats hovered,
     * so a widget that is disabled but active still gets DISABLED. Then one accent is chosen.
     * Active widgets wider than 8 and taller than 6 get gold squares at the top-left and
     * bottom-right. Otherwise a hovered, enabled widget gets a cyan underline if it is wider than
     * 6, or a line along the top if it is not.
     */
    public static void widgetFrame(GuiGraphics graphics, int x, int y, int width, int height,
                                   boolean enabled, boolean hovered, boolean active) {
        int border = !enabled ? DISABLED
                : active ? GOLD_LIGHT
                : hovered ? CYAN_LIGHT
                : STONE;
        drawBorder(graphics, x, y, x + width, y + height, border);
        if (active && width > 8 && height > 6) {
            graphics.m_280509_(x + 2, y + 2, x + 4, y + 4, GOLD);
            graphics.m_280509_(x + width - 4, y + height - 4, x + width - 2, y + height - 2, GOLD);
        } else if (hovered && enabled && width > 6) {
            graphics.m_280509_(x + 2, y + height - 2, x + width - 2, y + height - 1, CYAN);
        } else if (hovered && enabled) {
            graphics.m_280509_(x + 2, y + 2, x + width - 2, y + 3, CYAN_LIGHT);
        }
        // Runs for every active widget whatever its size, drawing the 2x2 corner squares in
        // GOLD_LIGHT after the accent above, so these end up on top.
        if (active) {
            graphics.m_280509_(x + 2, y + 2, x + 4, y + 4, GOLD_LIGHT);
            graphics.m_280509_(x + width - 4, y + height - 4, x + width - 2, y + height - 2, GOLD_LIGHT);
        }
    }

    /**
     * Draws four one-pixel lines inside the box, on x0, y0, x1-1 and y1-1. The corners are painted
     * twice, which deepens translucent colors there.
     */
    public static void drawBorder(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        graphics.m_280509_(x0, y0, x1, y0 + 1, color);
        graphics.m_280509_(x0, y1 - 1, x1, y1, color);
        graphics.m_280509_(x0, y0, x0 + 1, y1, color);
        graphics.m_280509_(x1 - 1, y0, x1, y1, color);
    }

    /**
     * The arm length is width/8 clamped to 4..11, so a 20-px-wide panel gives 4, 64 gives 8 and
     * 200 gives 11. Each corner gets a 2-px-thick horizontal arm and vertical arm. The top corners
     * are gold-toned, the bottom-left mixes gold and cyan, and the bottom-right is cyan.
     */
    private static void cornerBrackets(GuiGraphics graphics, int x0, int y0, int x1, int y1) {
        int arm = Math.min(11, Math.max(4, (x1 - x0) / 8));
        graphics.m_280509_(x0, y0, x0 + arm, y0 + 2, GOLD);
        graphics.m_280509_(x0, y0, x0 + 2, y0 + arm, GOLD_DARK);
        graphics.m_280509_(x1 - arm, y0, x1, y0 + 2, GOLD_DARK);
        graphics.m_280509_(x1 - 2, y0, x1, y0 + arm, GOLD);
        graphics.m_280509_(x0, y1 - 2, x0 + arm, y1, GOLD_DARK);
        graphics.m_280509_(x0, y1 - arm, x0 + 2, y1, CYAN_DARK);
        graphics.m_280509_(x1 - arm, y1 - 2, x1, y1, CYAN);
        graphics.m_280509_(x1 - 2, y1 - arm, x1, y1, CYAN_DARK);
    }
}
