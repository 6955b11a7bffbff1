/*
 * Shows a card for one entity from a RegularCardOpenS2C, listing variant, position, kill count,
 * squad size out of 3 and three skills, with a spare button and a cancel button. Spare sends a
 * RegularCardDecisionC2S carrying true and then calls m_91152_(null). Leaving through m_7379_
 * sends the same message carrying false. decisionSent allows at most one decision per screen, and
 * a card past expiresAtEpochMillis accepts no spare.
 */
package br.com.zalrerix.tog.client.screen;

import br.com.zalrerix.tog.client.ui.TowerButton;
import br.com.zalrerix.tog.client.ui.TowerUiTheme;
import br.com.zalrerix.tog.entity.regular.card.RegularCardDecisionC2S;
import br.com.zalrerix.tog.entity.regular.card.RegularCardOpenS2C;
import br.com.zalrerix.tog.network.TogNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class RegularCardScreen extends Screen {
    private static final String ROOT = "screen.tog_ascension.regular_card.";

    private final RegularCardOpenS2C card;
    /**
     * Set by whichever decision goes out first, so later paths send nothing.
     */
    private boolean decisionSent;
    private int left;
    private int top;
    private int right;
    private int bottom;

    public RegularCardScreen(RegularCardOpenS2C card) {
        super(Component.m_237115_(ROOT + "title"));
        this.card = card;
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 390 by 238 and keeps a 12-unit margin on each side.
        int panelWidth = Math.min(390, this.f_96543_ - 24);
        int panelHeight = Math.min(238, this.f_96544_ - 24);
        left = (this.f_96543_ - panelWidth) / 2;
        top = (this.f_96544_ - panelHeight) / 2;
        right = left + panelWidth;
        bottom = top + panelHeight;

        int gap = 8;
        // The two buttons split the panel width minus 32 for margins and an 8 gap; at 390 wide
        // each is 175, with spare at left + 12 and cancel at left + 195.
        int buttonWidth = (panelWidth - 32 - gap) / 2;
        int buttonY = bottom - 31;
        Button spare = m_142416_(Button.m_253074_(
                        Component.m_237115_(ROOT + "spare"),
                        button -> decide(true))
                .m_252987_(left + 12, buttonY, buttonWidth, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(ROOT + "spare.tooltip")))
                .build(TowerButton::new));
        // Spare is enabled only below a full squad of 3 and only if the card had not expired when
        // this layout ran; decide checks expiry again at click time.
        spare.f_93623_ = card.squadSize() < 3 && !expired();

        m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.cancel"),
                        button -> m_7379_())
                .m_252987_(left + 20 + buttonWidth, buttonY, buttonWidth, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(ROOT + "cancel.tooltip")))
                .build(TowerButton::new));
        // Focus goes to spare when it is usable, otherwise to the last entry of m_6702_().
        m_264313_(spare.f_93623_ ? spare : m_6702_().get(m_6702_().size() - 1));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        TowerUiTheme.backdrop(graphics, this.f_96543_, this.f_96544_);
        TowerUiTheme.panel(graphics, left, top, right, bottom);
        TowerUiTheme.modulePanel(graphics, left + 10, top + 36, right - 10, bottom - 39, true);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 13, 0xFFF0D27A);
        graphics.m_280653_(this.f_96547_, variantName(), this.f_96543_ / 2, top + 48, 0xFFB1FFFF);

        int textLeft = left + 25;
        int y = top + 72;
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_(ROOT + "position", positionName()), textLeft, y, 0xFFF1F6F5, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_(ROOT + "kills", card.kills()), textLeft, y + 18, 0xFFF1F6F5, false);
        // The squad count is green while sparing is still allowed and red at 3 or more, matching
        // the rule for enabling spare.
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_(ROOT + "group", card.squadSize(), 3), textLeft, y + 36,
                card.squadSize() < 3 ? 0xFF79E5A4 : 0xFFFF7078, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_(ROOT + "skills"), textLeft, y + 62, 0xFFD0AA52, false);
        graphics.m_280614_(this.f_96547_, skillName(card.firstSkillId()), textLeft + 8, y + 78, 0xFFB1FFFF, false);
        graphics.m_280614_(this.f_96547_, skillName(card.secondSkillId()), textLeft + 8, y + 94, 0xFFB1FFFF, false);
        graphics.m_280614_(this.f_96547_, skillName(card.thirdSkillId()), textLeft + 8, y + 110, 0xFFB1FFFF, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Any path into m_7379_, including the cancel button, sends a false decision unless one
        // has already gone out.
        if (!decisionSent) {
            decisionSent = true;
            TogNetwork.sendRegularCardDecision(
                    new RegularCardDecisionC2S(card.nonce(), card.entityId(), false));
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void decide(boolean spare) {
        // On an expired card this sends nothing and leaves the screen open; only m_7379_ will then
        // report false.
        if (decisionSent || expired()) {
            return;
        }
        decisionSent = true;
        TogNetwork.sendRegularCardDecision(new RegularCardDecisionC2S(card.nonce(), card.entityId(), spare));
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    private boolean expired() {
        // Compares the client's wall-clock epoch time with the expiry carried by the card, so the
        // result depends on the client's clock.
        return System.currentTimeMillis() > card.expiresAtEpochMillis();
    }

    private Component variantName() {
        return Component.m_237115_("entity.tog_ascension.regular.variant." + card.variantId().m_135815_());
    }

    private Component positionName() {
        return Component.m_237115_(
                "screen.tog_ascension.destiny.value.position." + card.positionId().m_135815_());
    }

    private static Component skillName(ResourceLocation id) {
        // The translation key is "skill." followed by the id's m_135827_() and m_135815_(), joined
        // by a dot.
        return Component.m_237115_("skill." + id.m_135827_() + "." + id.m_135815_());
    }
}
