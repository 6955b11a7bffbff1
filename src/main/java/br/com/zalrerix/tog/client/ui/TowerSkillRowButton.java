/*
 * Draws one skill row: a small slot on the left, a shortened title, a tier and cost label on the
 * right, a status marker, a progress bar toward the definition's xpRequirement, and a border. The
 * definition is fixed at construction. selected, unlocked, equippable and pathXp start as false or
 * zero and change only through setVisualState, so callers must set them before drawing. Slot
 * drawing and text fitting are handed to TowerSkillUi.
 */
package br.com.zalrerix.tog.client.ui;

import br.com.zalrerix.tog.skill.SkillDefinitionSummary;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

public final class TowerSkillRowButton extends Button {
    private final SkillDefinitionSummary definition;
    private boolean selected;
    private boolean unlocked;
    private boolean equippable;
    private long pathXp;

    public TowerSkillRowButton(final Button.Builder builder, final SkillDefinitionSummary definition) {
        super(builder);
        this.definition = definition;
    }

    public void setVisualState(final boolean selected, final boolean unlocked,
                               final boolean equippable, final long pathXp) {
        this.selected = selected;
        this.unlocked = unlocked;
        this.equippable = equippable;
        // Negative XP is clamped to zero so the progress ratio below never goes negative.
        this.pathXp = Math.max(0L, pathXp);
    }

    protected void m_87963_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        final Font font = Minecraft.m_91087_().f_91062_;
        final int left = this.m_252754_();
        final int top = this.m_252907_();
        final int right = left + this.m_5711_();
        final int bottom = top + this.m_93694_();
        final boolean hovered = this.m_198029_();
        // selected beats hovered here, and again for the left stripe and the border.
        final int fill = this.selected ? -266719176
                : (hovered ? -266523335 : -234221544);
        graphics.m_280509_(left, top, right, bottom, -14273730);
        graphics.m_280509_(left + 1, top + 1, right - 1, bottom - 1, fill);
        if (this.selected || hovered) {
            graphics.m_280509_(left + 1, top + 1, left + 3, bottom - 1,
                    this.selected ? -994694 : -11346459);
        }

        final int accent = this.unlocked ? TowerSkillUi.pathColor(this.definition) : -8089448;
        // The slot is at least 16 pixels even in short rows. definition.slot() is treated as
        // 1-based and shifted down, with 0 or less mapping to index 0. Passing cooldown 0 and
        // selected false hides the cooldown overlay and the selection frame.
        TowerSkillUi.skillSlot(graphics, font, left + 4, top + 2,
                Math.max(16, this.m_93694_() - 4), Math.max(0, this.definition.slot() - 1),
                this.definition, 0L, this.equippable, false, false);
        final String title = this.m_6035_().getString();
        // For example, tier id B with shinsooCost 12 and staminaCost 5 gives "B  12S/5E".
        final String state = this.definition.tier().id() + "  "
                + this.definition.shinsooCost() + "S/" + this.definition.staminaCost() + "E";
        final int stateWidth = font.m_92895_(state);
        // Text starts after the slot: at left + 22 for a 20-pixel row, and at left + 32 for a
        // 30-pixel row.
        final int textLeft = left + Math.max(22, this.m_93694_() + 2);
        // The title budget leaves room for the state label plus 10 pixels. It is floored at 1
        // because fit returns an empty string for widths of 0 or less.
        final String displayTitle = TowerSkillUi.fit(font, title,
                Math.max(1, right - textLeft - stateWidth - 10));
        graphics.m_280056_(font, displayTitle, textLeft, top + 4,
                this.unlocked ? -919819 : -8089448, false);
        graphics.m_280056_(font, state, right - stateWidth - 5, top + 4,
                this.equippable ? -5111809 : -5720385, false);

        // equippable beats unlocked, so an equippable row shows that color even when it is not
        // unlocked.
        final int status = this.equippable ? -8788572
                : (this.unlocked ? -3102126 : -8089448);
        graphics.m_280509_(right - 4, top + this.m_93694_() / 2 - 1,
                right - 2, top + this.m_93694_() / 2 + 1, status);

        // A requirement of zero or less hides the bar and avoids dividing by zero.
        final long required = Math.max(0L, this.definition.xpRequirement());
        if (required > 0L) {
            // For a row 128 wide with pathXp 250 of 1000 required, the width is round(100 * 0.25)
            // = 25 pixels. The ratio is capped at 1, so extra XP never grows the fill past the
            // full amount.
            final int width = (int)Math.round((this.m_5711_() - 28)
                    * Math.min(1.0D, (double)this.pathXp / (double)required));
            graphics.m_280509_(textLeft, bottom - 3, right - 5, bottom - 2, -1609426142);
            if (width > 0) {
                graphics.m_280509_(textLeft, bottom - 3,
                        Math.min(right - 5, textLeft + width), bottom - 2, accent);
            }
        }
        TowerUiTheme.drawBorder(graphics, left, top, right, bottom,
                this.selected ? -994694 : (hovered ? -5111809 : -12365219));
    }
}
