/*
 * A Button that draws itself as one hotbar slot by passing its bounds and stored state to
 * TowerSkillUi.skillSlot, with the index shown. The slot index is fixed at construction.
 * Definition, cooldown, affordability and selection come from setVisualState. Until that is
 * called, definition is null, which draws an empty slot, and affordable defaults to true.
 */
package br.com.zalrerix.tog.client.ui;

import br.com.zalrerix.tog.skill.SkillDefinitionSummary;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

public final class TowerSkillSlotButton extends Button {
    private final int slot;
    private SkillDefinitionSummary definition;
    private long cooldownTicks;
    private boolean affordable = true;
    private boolean selected;

    public TowerSkillSlotButton(final Button.Builder builder, final int slot) {
        super(builder);
        this.slot = slot;
    }

    public void setVisualState(final SkillDefinitionSummary definition,
                               final long cooldownTicks,
                               final boolean affordable,
                               final boolean selected) {
        this.definition = definition;
        // Negative cooldowns clamp to zero, which skillSlot treats as having no cooldown.
        this.cooldownTicks = Math.max(0L, cooldownTicks);
        this.affordable = affordable;
        this.selected = selected;
    }

    protected void m_87963_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        // Using the smaller side keeps the slot square on a non-square button. The m_198029_
        // result is ORed into selected, so it draws the same outer frame.
        TowerSkillUi.skillSlot(graphics, Minecraft.m_91087_().f_91062_, this.m_252754_(), this.m_252907_(),
                Math.min(this.m_5711_(), this.m_93694_()), this.slot, this.definition,
                this.cooldownTicks, this.affordable, this.selected || this.m_198029_(), true);
    }
}
