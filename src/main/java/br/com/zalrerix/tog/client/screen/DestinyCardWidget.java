/*
 * Draws one destiny candidate as a clickable card that starts sealed, with a sealed tooltip and a
 * message that gives only the card number. reveal switches it on, swaps in a tooltip with the full
 * details and rebuilds the accessible text. After an animated reveal, tick counts revealAge up to
 * 20, and the render method uses it to fade an overlay. setSelected changes the border, the
 * pulsing glow and the narration. Pressing forwards cardIndex to the handler, but only after
 * reveal. Rendering places the title, rarity pips, three identity lines and a 3×3 attribute grid
 * at fixed offsets from the top.
 */
package br.com.zalrerix.tog.client.screen;

import br.com.zalrerix.tog.client.ui.TowerUiTheme;
import br.com.zalrerix.tog.destiny.DestinyCandidate;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps every card sealed and inactive until it is revealed. Only after
 * reveal do ordinary accessibility, hover, and selection semantics apply.
 */
final class DestinyCardWidget extends AbstractButton {
    private static final String ROOT_KEY = "screen.tog_ascension.destiny.";
    /**
     * Order matters: index i here is paired with candidate.attributes().get(i) in both the grid
     * and the narration, so the candidate's list must hold at least nine values in this order.
     */
    private static final String[] ATTRIBUTE_IDS = {
            "strength", "speed", "vitality", "intellect", "perception", "willpower",
            "shinsoo_capacity", "shinsoo_control", "shinsoo_resistance"
    };
    private static final int SEALED = 0xFA05090E;
    private static final int CARD = 0xF017222D;
    private static final int CARD_HOVER = 0xF01D2D39;
    private static final int DIVIDER = 0xA052B9B8;

    private final DestinyCandidate candidate;
    private final int cardIndex;
    private final IntConsumer selectionHandler;
    private boolean revealed;
    private boolean selected;
    /**
     * Counts ticks since reveal, capped at 20; 20 means no overlay, so the default and a
     * non-animated reveal both skip the ember fade.
     */
    private int revealAge = 20;

    DestinyCardWidget(int x, int y, int width, int height, DestinyCandidate candidate, int cardIndex,
                      IntConsumer selectionHandler, boolean initiallyRevealed) {
        // cardIndex is zero-based, so card 0 is narrated as 1; nothing about the candidate is
        // exposed while sealed.
        super(x, y, width, height, Component.m_237110_(ROOT_KEY + "card.sealed.narration", cardIndex + 1));
        this.candidate = candidate;
        this.cardIndex = cardIndex;
        this.selectionHandler = selectionHandler;
        // Cleared here and set again only in reveal, so a sealed card stays inactive.
        this.f_93623_ = false;
        this.m_257544_(Tooltip.m_257550_(Component.m_237115_(ROOT_KEY + "card.sealed.tooltip")));
        if (initiallyRevealed) {
            reveal(false);
        }
    }

    void reveal(boolean animate) {
        // Makes reveal idempotent; without it a second call would reset revealAge and replay the
        // animation.
        if (revealed) {
            return;
        }
        revealed = true;
        f_93623_ = true;
        revealAge = animate ? 0 : 20;
        refreshAccessibleText();
        m_257544_(Tooltip.m_257550_(fullDetails()));
        m_257427_(180);
    }

    void tick() {
        // Stops at 20 so the counter settles at the finished state instead of growing.
        if (revealed && revealAge < 20) {
            revealAge++;
        }
    }

    void setSelected(boolean selected) {
        // Avoids rebuilding the narration text when the state does not change.
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        refreshAccessibleText();
    }

    DestinyCandidate candidate() {
        return candidate;
    }

    /**
     * Shorter than fullDetails: it leaves out quality and attributes.
     */
    Component revealAnnouncement() {
        return Component.m_237110_(ROOT_KEY + "card.revealed.narration",
                cardIndex + 1,
                candidate.rarity(),
                translatedValue("lineage", candidate.lineageId()),
                translatedValue("gift", candidate.giftId()));
    }

    @Override
    public void m_5691_() {
        // Sealed cards forward nothing, even if a press reaches them.
        if (revealed) {
            selectionHandler.accept(cardIndex);
        }
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = m_252754_();
        int top = m_252907_();
        int right = left + m_5711_();
        int bottom = top + m_93694_();
        // pulse steps every 90 ms, so the glow flips between two tints about eleven times a second
        // while selected.
        long pulse = System.currentTimeMillis() / 90L;
        int glow = (pulse % 2L) == 0L ? 0x4010BFFF : 0x40108989;
        // Selection colour wins over hover, and the hover colour applies only once revealed.
        int outer = selected ? 0xFFF0D27A : m_198029_() && revealed ? 0xFFB1FFFF : 0xFF43525D;

        // Shadow, frame and body are drawn in this order so each one covers the last.
        graphics.m_280509_(left + 2, top + 2, right + 2, bottom + 2, 0xA0000000);
        graphics.m_280509_(left, top, right, bottom, 0xFF26333E);
        graphics.m_280509_(left + 1, top + 1, right - 1, bottom - 1, revealed && m_198029_() ? CARD_HOVER : revealed ? CARD : SEALED);
        if (selected) {
            graphics.m_280509_(left + 3, top + 3, right - 3, bottom - 3, glow);
        }
        drawBorder(graphics, left, top, right, bottom, outer, selected ? 2 : 1);

        if (!revealed) {
            renderSeal(graphics, left, top, right, bottom);
            return;
        }

        // Ember alpha falls by 9 per tick: revealAge 0 gives 130, 5 gives 85, 13 gives 13; from 14
        // on the overlay is skipped.
        if (revealAge < 14) {
            int ember = Math.max(0, 130 - revealAge * 9);
            graphics.m_280509_(left + 2, top + 2, right - 2, bottom - 2, (ember << 24) | 0x002EC9C5);
        }

        Font font = Minecraft.m_91087_().f_91062_;
        int inner = left + 6;
        int innerRight = right - 6;
        // Floor of 8 keeps text widths positive on very narrow cards.
        int contentWidth = Math.max(8, innerRight - inner);
        graphics.m_280509_(inner - 2, top + 4, innerRight + 2, top + 16, 0xA0080E15);
        drawFitted(graphics, font, Component.m_237110_(ROOT_KEY + "card.title", cardIndex + 1),
                inner, top + 6, contentWidth, selected ? 0xFFF0D27A : 0xFFF1F6F5);
        renderRarity(graphics, inner, top + 18, contentWidth);
        graphics.m_280509_(inner, top + 30, innerRight, top + 31, DIVIDER);

        renderIdentityLine(graphics, font, "family", "lineage", candidate.lineageId(), inner, top + 36, contentWidth);
        renderIdentityLine(graphics, font, "gift", "gift", candidate.giftId(), inner, top + 47, contentWidth);
        renderIdentityLine(graphics, font, "quality", "quality", candidate.shinsooQualityId(), inner, top + 58, contentWidth);

        int gridTop = top + 75;
        // The grid's three rows are 11 pixels apart; if they would reach the bottom inset, the
        // whole grid is left out rather than clipped.
        if (gridTop + 29 < bottom - 3) {
            renderAttributeGrid(graphics, font, inner, gridTop, contentWidth);
        }

        // The badge appears only on cards at least 126 wide, anchored bottom right and clamped to
        // the inner left edge when the label is wider than the content.
        if (selected && m_5711_() >= 126) {
            Component label = Component.m_237115_(ROOT_KEY + "card.selected");
            int labelWidth = font.m_92852_(label) + 8;
            int labelX = Math.max(inner, innerRight - labelWidth);
            graphics.m_280509_(labelX, bottom - 14, innerRight, bottom - 4, 0xA86D531D);
            drawFitted(graphics, font, label, labelX + 4, bottom - 13, Math.max(1, innerRight - labelX - 8), 0xFFD0AA52);
        }

        TowerUiTheme.widgetFrame(graphics, this, selected);
    }

    private void renderSeal(GuiGraphics graphics, int left, int top, int right, int bottom) {
        Font font = Minecraft.m_91087_().f_91062_;
        int centerX = (left + right) / 2;
        // Raised by 7 so the seal plus the caption 15 pixels below sit roughly centred as a group.
        int centerY = (top + bottom) / 2 - 7;
        graphics.m_280509_(centerX - 10, centerY, centerX + 11, centerY + 1, 0xFF17636D);
        graphics.m_280509_(centerX, centerY - 10, centerX + 1, centerY + 11, 0xFF71572A);
        graphics.m_280509_(centerX - 5, centerY - 5, centerX + 6, centerY + 6, 0xFF26333E);
        TowerUiTheme.shinsooSigil(graphics, centerX, centerY, 0xFFD0AA52);
        Component sealed = Component.m_237115_(ROOT_KEY + "card.sealed");
        graphics.m_280653_(font, sealed, centerX, centerY + 15, 0xFFA8B6BF);
    }

    private void renderRarity(GuiGraphics graphics, int x, int y, int width) {
        Font font = Minecraft.m_91087_().f_91062_;
        Component label = Component.m_237115_(ROOT_KEY + "card.rarity.short");
        // Keeps 34 pixels on the right for the pips, which take 5×(4+1)−1 = 24.
        drawFitted(graphics, font, label, x, y, Math.max(1, width - 34), 0xFFA8B6BF);
        int pipSize = 4;
        int gap = 1;
        int totalWidth = 5 * (pipSize + gap) - gap;
        int startX = x + width - totalWidth;
        for (int index = 0; index < 5; index++) {
            // A rarity of 5 or more fills every pip; 0 or less fills none.
            int color = index < candidate.rarity() ? 0xFFD0AA52 : 0xFF26333E;
            graphics.m_280509_(startX + index * (pipSize + gap), y + 2,
                    startX + index * (pipSize + gap) + pipSize, y + 7, color);
        }
    }

    private void renderIdentityLine(GuiGraphics graphics, Font font, String labelKey, String valueCategory,
                                    ResourceLocation id, int x, int y, int width) {
        MutableComponent line = Component.m_237115_(ROOT_KEY + "card." + labelKey + ".short")
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(translatedValue(valueCategory, id));
        drawFitted(graphics, font, line, x, y, width, 0xFFF1F6F5);
    }

    private void renderAttributeGrid(GuiGraphics graphics, Font font, int x, int y, int width) {
        int columns = 3;
        int gap = 2;
        // Example: width 100 gives (100−4)/3 = 32 per cell; integer division can leave a spare
        // pixel at the right, and the min below keeps any cell from passing x+width.
        int itemWidth = Math.max(1, (width - gap * (columns - 1)) / columns);
        // Cards narrower than 116 switch to the tiny label keys.
        boolean tiny = m_5711_() < 116;
        for (int index = 0; index < ATTRIBUTE_IDS.length; index++) {
            int column = index % columns;
            int row = index / columns;
            int itemLeft = x + column * (itemWidth + gap);
            int itemRight = Math.min(x + width, itemLeft + itemWidth);
            int itemTop = y + row * 11;
            graphics.m_280509_(itemLeft, itemTop - 1, itemRight, itemTop + 9, 0x70101720);
            Component label = Component.m_237115_(ROOT_KEY + "attribute." + (tiny ? "tiny." : "short.") + ATTRIBUTE_IDS[index]);
            String value = Integer.toString(candidate.attributes().get(index));
            int valueWidth = font.m_92895_(value);
            // The label gets what is left after the value and 3 pixels of padding, at least 1, so
            // long labels are shortened instead of running into the number.
            int labelWidth = Math.max(1, itemRight - itemLeft - valueWidth - 3);
            drawFitted(graphics, font, label, itemLeft + 1, itemTop, labelWidth, 0xFF52DDE5);
            graphics.m_280056_(font, value, Math.max(itemLeft + 1, itemRight - valueWidth - 1), itemTop, 0xFFF1F6F5, false);
        }
    }

    /**
     * When selected, the details are wrapped in a separate selected-narration key, so the
     * selection is announced along with the content.
     */
    private void refreshAccessibleText() {
        Component details = fullDetails();
        m_93666_(selected ? Component.m_237110_(ROOT_KEY + "card.narration.selected", details) : details);
    }

    /**
     * Attributes are joined as "name value, name value" and passed as the last argument of the
     * narration key.
     */
    private Component fullDetails() {
        MutableComponent attributes = Component.m_237119_();
        for (int index = 0; index < ATTRIBUTE_IDS.length; index++) {
            if (index > 0) {
                attributes.m_7220_(Component.m_237113_(", "));
            }
            attributes.m_7220_(Component.m_237115_(ROOT_KEY + "attribute." + ATTRIBUTE_IDS[index]))
                    .m_7220_(Component.m_237113_(" " + candidate.attributes().get(index)));
        }
        return Component.m_237110_(ROOT_KEY + "card.narration",
                cardIndex + 1,
                candidate.rarity(),
                translatedValue("lineage", candidate.lineageId()),
                translatedValue("gift", candidate.giftId()),
                translatedValue("quality", candidate.shinsooQualityId()),
                attributes);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }

    /**
     * Uses only the last path segment, so a path "a/b/c" maps to ROOT_KEY + "value." + category +
     * ".c"; ids in different folders with the same last segment share one key.
     */
    private static Component translatedValue(String category, ResourceLocation id) {
        String path = id.m_135815_();
        int slash = path.lastIndexOf('/');
        String value = slash >= 0 ? path.substring(slash + 1) : path;
        return Component.m_237115_(ROOT_KEY + "value." + category + "." + value);
    }

    private static void drawBorder(GuiGraphics graphics, int left, int top, int right, int bottom, int color, int thickness) {
        // Each extra unit of thickness adds a one-pixel frame inset by one more pixel.
        for (int offset = 0; offset < thickness; offset++) {
            TowerUiTheme.drawBorder(graphics, left + offset, top + offset, right - offset, bottom - offset, color);
        }
    }

    private static void drawFitted(GuiGraphics graphics, Font font, Component text,
                                   int x, int y, int maxWidth, int color) {
        // A width of zero or less draws nothing.
        if (maxWidth <= 0) {
            return;
        }
        String value = text.getString();
        // Text that is too wide is cut to the width left after the ellipsis, then "..." is
        // appended, so the result stays within maxWidth.
        if (font.m_92895_(value) > maxWidth) {
            String ellipsis = "...";
            value = font.m_92834_(value, Math.max(1, maxWidth - font.m_92895_(ellipsis))) + ellipsis;
        }
        graphics.m_280056_(font, value, x, y, color, false);
    }
}
