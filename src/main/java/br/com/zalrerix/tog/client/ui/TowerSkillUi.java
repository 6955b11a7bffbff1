/*
 * Static drawing helpers shared by the skill widgets: a fixed-size hotbar shell, one skill slot
 * with glyph, cooldown overlay and border, a generic progress bar, and text fitting. The prefix of
 * a skill id's path picks both its accent color in pathColor and the small pixel glyph in
 * drawSkillGlyph; unknown or null ids get a shared fallback. TowerUiLayout reads the size
 * constants to place the HUD ability bar, and TowerUiLayoutVerifier checks against them, so
 * changing them moves the HUD geometry.
 */
package br.com.zalrerix.tog.client.ui;

import br.com.zalrerix.tog.skill.SkillDefinitionSummary;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class TowerSkillUi {
    public static final int HOTBAR_WIDTH = 182;
    public static final int HOTBAR_HEIGHT = 22;
    public static final int SLOT_SIZE = 20;

    private TowerSkillUi() {
    }

    public static void hotbarShell(final GuiGraphics graphics, final int left, final int top) {
        // This first rectangle reaches 2 pixels past the shell on every side, so the drawing
        // covers 186 by 26 pixels in total.
        graphics.m_280509_(left - 2, top - 2, left + HOTBAR_WIDTH + 2, top + HOTBAR_HEIGHT + 2, -1610612736);
        graphics.m_280509_(left, top, left + HOTBAR_WIDTH, top + HOTBAR_HEIGHT, -266855134);
        TowerUiTheme.drawBorder(graphics, left, top, left + HOTBAR_WIDTH, top + HOTBAR_HEIGHT, -9668224);
        graphics.m_280509_(left + 1, top + 1, left + HOTBAR_WIDTH - 1, top + 2, -9349334);
        graphics.m_280509_(left + 1, top + HOTBAR_HEIGHT - 2, left + HOTBAR_WIDTH - 1,
                top + HOTBAR_HEIGHT - 1, -15244435);
    }

    /**
     * Layers are drawn in this order: edge, fill, glyph, then either the cooldown overlay with its
     * label or the ready strip, then border, optional selection frame, and index. Later layers
     * cover earlier ones. A null definition draws only the empty fill, the border and, if
     * requested, the index. index is 0-based and is shown as index + 1.
     */
    public static void skillSlot(final GuiGraphics graphics, final Font font, final int left, final int top,
                                 final int size, final int index, final SkillDefinitionSummary definition,
                                 final long cooldownTicks, final boolean affordable,
                                 final boolean selected, final boolean showIndex) {
        final int right = left + size;
        final int bottom = top + size;
        final int fill = definition == null ? -100333298 : -266919379;
        graphics.m_280509_(left, top, right, bottom, -14273730);
        graphics.m_280509_(left + 1, top + 1, right - 1, bottom - 1, fill);

        if (definition != null) {
            final int glyph = affordable ? pathColor(definition) : -8089448;
            drawSkillGlyph(graphics, definition.id(), left + size / 2, top + size / 2, glyph);
        }

        if (definition != null && cooldownTicks > 0L) {
            // This is remaining cooldown over the definition's full cooldown, capped at 1; max(1,
            // ...) avoids dividing by zero. For 30 of 60 ticks in a 20-pixel slot the overlay is
            // ceil(18 * 0.5) = 9 pixels, rising from the bottom edge.
            final double remaining = Math.min(1.0D, (double)cooldownTicks
                    / (double)Math.max(1, definition.cooldownTicks()));
            // At least one pixel is drawn so any active cooldown stays visible.
            final int overlay = Math.max(1, (int)Math.ceil((size - 2) * remaining));
            graphics.m_280509_(left + 1, bottom - 1 - overlay, right - 1, bottom - 1, -922416882);
            // Ticks become seconds at 20 per second. At 200 or more they round up to whole seconds
            // (201 gives 11); below that they show one decimal (30 gives 1.5). Locale.ROOT keeps
            // the decimal point the same in every locale.
            final String text = cooldownTicks >= 200L
                    ? Long.toString((cooldownTicks + 19L) / 20L)
                    : String.format(Locale.ROOT, "%.1f", cooldownTicks / 20.0D);
            final String label = fit(font, text, Math.max(1, size - 3));
            graphics.m_280137_(font, label, left + size / 2, top + Math.max(2, (size - 8) / 2), -919819);
        }

        // The ready strip appears only when there is no cooldown, so it never overlaps the
        // overlay.
        if (definition != null && cooldownTicks <= 0L) {
            final int energy = affordable ? -11346459 : -36744;
            graphics.m_280509_(left + 3, bottom - 3, right - 3, bottom - 2, energy);
        }
        // Border priority is: empty slot first, then active cooldown, then affordability.
        final int border = definition == null ? -12365219
                : cooldownTicks > 0L ? -8089448 : (affordable ? -3102126 : -36744);
        TowerUiTheme.drawBorder(graphics, left, top, right, bottom, border);
        if (selected) {
            // The selection frame sits 2 pixels outside the slot, so selected slots need that free
            // margin around them.
            TowerUiTheme.drawBorder(graphics, left - 2, top - 2, right + 2, bottom + 2, -5111809);
            graphics.m_280509_(left - 1, top - 1, left + 2, top, -994694);
            graphics.m_280509_(right - 2, bottom, right + 1, bottom + 1, -994694);
        }
        if (showIndex) {
            final String number = Integer.toString(index + 1);
            graphics.m_280056_(font, number, left + 2, top + 2,
                    definition == null ? -8089448 : -919819, true);
        }
    }

    public static void progressBar(final GuiGraphics graphics, final int left, final int top,
                                   final int width, final int height, final double value,
                                   final double maximum, final int fillColor, final int lightColor) {
        // Sizes are floored at 4 by 3, so the 1-pixel inset always leaves at least a 1-pixel
        // interior. The ratio is clamped to 0..1, and a maximum below 1 is treated as 1.
        final int safeWidth = Math.max(4, width);
        final int safeHeight = Math.max(3, height);
        final double ratio = Math.max(0.0D, Math.min(1.0D, value / Math.max(1.0D, maximum)));
        // For width 50, value 30 and maximum 120, the fill is round(48 * 0.25) = 12 pixels, and
        // the light color covers only its top row.
        final int fill = (int)Math.round((safeWidth - 2) * ratio);
        graphics.m_280509_(left, top, left + safeWidth, top + safeHeight, -14273730);
        graphics.m_280509_(left + 1, top + 1, left + safeWidth - 1, top + safeHeight - 1, -100333298);
        if (fill > 0) {
            graphics.m_280509_(left + 1, top + 1, left + 1 + fill, top + safeHeight - 1, fillColor);
            graphics.m_280509_(left + 1, top + 1, left + 1 + fill, top + 2, lightColor);
        }
    }

    public static int pathColor(final SkillDefinitionSummary definition) {
        return pathColor(definition == null ? null : definition.id());
    }

    /**
     * Prefixes are tested in order and the first match wins. A null id becomes the empty path and
     * gets the final default color.
     */
    public static int pathColor(final ResourceLocation id) {
        final String path = id == null ? "" : id.m_135815_();
        if (path.startsWith("fisherman_")) {
            return -35715;
        }
        if (path.startsWith("spear_")) {
            return -14239;
        }
        if (path.startsWith("scout_")) {
            return -8984408;
        }
        if (path.startsWith("light_")) {
            return -7030;
        }
        if (path.startsWith("wave_")) {
            return -5111809;
        }
        if (path.startsWith("yeon_")) {
            return -30139;
        }
        return -11346459;
    }

    /**
     * Returns the text unchanged if its measured width fits. Otherwise it returns a shortened
     * prefix with "..." appended, where the prefix budget is maxWidth minus the suffix's width,
     * floored at 1. Null text, empty text or a width of 0 or less give an empty string.
     */
    public static String fit(final Font font, final String text, final int maxWidth) {
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return "";
        }
        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }
        final String suffix = "...";
        return font.m_92834_(text, Math.max(1, maxWidth - font.m_92895_(suffix))) + suffix;
    }

    /**
     * Draws a mark centred on (cx, cy), reaching about 5 to 6 pixels in each direction. It uses
     * the same prefixes as pathColor except wave_, which falls through to the default cross. The
     * caller's color is used for the main strokes; some details use fixed colors.
     */
    private static void drawSkillGlyph(final GuiGraphics graphics, final ResourceLocation id,
                                       final int cx, final int cy, final int color) {
        final String path = id == null ? "" : id.m_135815_();
        if (path.startsWith("fisherman_")) {
            graphics.m_280509_(cx, cy - 5, cx + 1, cy + 5, color);
            graphics.m_280509_(cx - 2, cy - 2, cx + 3, cy - 1, color);
            graphics.m_280509_(cx - 1, cy + 4, cx + 2, cy + 5, -994694);
            return;
        }
        if (path.startsWith("spear_")) {
            // Nine one-pixel steps along the diagonal, from lower left (i = -4) to upper right (i
            // = 4).
            for (int i = -4; i <= 4; i++) {
                graphics.m_280509_(cx + i, cy - i, cx + i + 1, cy - i + 1, color);
            }
            graphics.m_280509_(cx + 3, cy - 5, cx + 6, cy - 4, -994694);
            return;
        }
        if (path.startsWith("scout_")) {
            graphics.m_280509_(cx - 5, cy - 1, cx + 6, cy + 2, color);
            graphics.m_280509_(cx - 3, cy - 3, cx + 4, cy - 2, color);
            graphics.m_280509_(cx - 3, cy + 3, cx + 4, cy + 4, color);
            graphics.m_280509_(cx, cy - 2, cx + 1, cy + 3, -5111809);
            return;
        }
        if (path.startsWith("light_")) {
            TowerUiTheme.drawBorder(graphics, cx - 4, cy - 4, cx + 5, cy + 5, color);
            graphics.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, -994694);
            return;
        }
        if (path.startsWith("yeon_")) {
            graphics.m_280509_(cx - 2, cy, cx + 3, cy + 5, color);
            graphics.m_280509_(cx - 1, cy - 3, cx + 2, cy + 2, -994694);
            graphics.m_280509_(cx + 1, cy - 5, cx + 3, cy - 1, color);
            return;
        }
        graphics.m_280509_(cx - 5, cy, cx + 6, cy + 1, color);
        graphics.m_280509_(cx, cy - 5, cx + 1, cy + 6, color);
        graphics.m_280509_(cx - 3, cy - 3, cx - 2, cy - 2, -5111809);
        graphics.m_280509_(cx + 3, cy + 3, cx + 4, cy + 4, -5111809);
    }
}
