/*
 * Runs a client-side picker in which the player chooses one of the session's candidate cards and
 * two distinct positions, then commits that choice to the server. The constructor keeps the
 * opening packet, and m_7856_ lays out the cards, two position cycle buttons and confirm/cancel
 * buttons from a centered panel rectangle; it can run again without losing progress because
 * selection and reveal state live in fields. A reveal clock advanced by m_86600_ turns the cards
 * face up one after another. Confirm stays disabled until every card is revealed, a card is
 * picked, the positions differ, the session has not expired and no commit is pending or rejected.
 * The server's reply arrives through acceptResult, and closing or removing the screen sends at
 * most one cancel unless a commit succeeded.
 */
package br.com.zalrerix.tog.client.screen;

import br.com.zalrerix.tog.client.ui.TowerButton;
import br.com.zalrerix.tog.client.ui.TowerUiLayout;
import br.com.zalrerix.tog.client.ui.TowerUiLayoutVerifier;
import br.com.zalrerix.tog.client.ui.TowerUiTheme;
import br.com.zalrerix.tog.destiny.DestinyCandidate;
import br.com.zalrerix.tog.destiny.DestinyCatalog;
import br.com.zalrerix.tog.destiny.DestinyCommitStatus;
import br.com.zalrerix.tog.destiny.network.DestinyMenuCancelC2S;
import br.com.zalrerix.tog.destiny.network.DestinyMenuCommitC2S;
import br.com.zalrerix.tog.destiny.network.DestinyMenuOpenS2C;
import br.com.zalrerix.tog.destiny.network.DestinyMenuResultS2C;
import br.com.zalrerix.tog.network.TogNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

public final class DestinyRpgScreen extends Screen {
    /**
     * Prefix for every translation key built here, so "title" becomes ROOT_KEY + "title".
     */
    private static final String ROOT_KEY = "screen.tog_ascension.destiny.";
    // Tick of the reveal clock at which each card turns face up.
    private static final int[] REVEAL_AT_TICK = {10, 32, 54};

    /**
     * Opening packet that supplies the candidates, nonce, base revision, origin id and expiry; it
     * is read and never replaced.
     */
    private final DestinyMenuOpenS2C session;
    private final List<DestinyCardWidget> cards = new ArrayList<>(3);
    private final List<CycleButton<ResourceLocation>> positionCycles = new ArrayList<>(2);

    /**
     * -1 means no card is chosen; the value survives a re-layout so the rebuilt cards can be
     * marked again.
     */
    private int selectedCardIndex = -1;
    /**
     * The defaults take the first two catalog positions so the pair starts out distinct, which
     * needs at least two entries in DestinyCatalog.POSITIONS.
     */
    private ResourceLocation primaryPosition = DestinyCatalog.POSITIONS.get(0);
    private ResourceLocation secondaryPosition = DestinyCatalog.POSITIONS.get(1);
    private Button confirmButton;
    private boolean awaitingResult;
    /**
     * Set on any non-success reply and never cleared in this class, so after a rejection confirm
     * stays disabled for the life of this screen.
     */
    private boolean commitRejected;
    /**
     * Set only after a successful commit; it stops sendCancelIfNeeded from cancelling a session
     * the server already accepted.
     */
    private boolean resolved;
    private boolean cancelSent;
    /**
     * Counts m_86600_ calls and stops at the last REVEAL_AT_TICK value, 54.
     */
    private int revealClock;
    /**
     * Highest card index announced so far plus one; it also feeds the "revealing" status count.
     */
    private int announcedCards;
    private DestinyCommitStatus lastError;
    /**
     * Panel and row coordinates are computed in m_7856_ and reused by m_88315_, so drawing always
     * matches the widget layout.
     */
    private int panelLeft;
    private int panelTop;
    private int panelRight;
    private int panelBottom;
    private int statusY;
    private int controlsY;
    private int cardAreaTop;
    private int cardAreaBottom;

    public DestinyRpgScreen(DestinyMenuOpenS2C session) {
        super(Component.m_237115_(ROOT_KEY + "title"));
        this.session = session;
    }

    @Override
    protected void m_7856_() {
        TowerUiLayoutVerifier.verifyOnce();
        // Both lists are cleared first because m_7856_ can run again on the same screen, and the
        // old widgets would otherwise stay referenced beside the new ones.
        this.cards.clear();
        this.positionCycles.clear();
        TowerUiLayout.Rect panel = TowerUiLayout.centeredPanel(
            this.f_96543_,
            this.f_96544_,
            300,
            760,
            226,
            330
        );
        this.panelLeft = panel.x();
        this.panelTop = panel.y();
        this.panelRight = panel.right();
        this.panelBottom = panel.bottom();

        int pad = 12;
        int contentLeft = this.panelLeft + pad;
        int contentRight = this.panelRight - pad;
        int contentWidth = contentRight - contentLeft;
        // With contentWidth 576 the gap is 10 and cardWidth is (576 - 20) / 3 = 185.
        int gap = contentWidth >= 500 ? 10 : 5;
        int cardWidth = (contentWidth - gap * 2) / 3;
        int cardTop = this.panelTop + 43;
        int positionsY = this.panelBottom - 48;
        this.statusY = positionsY - 12;
        int requestedCardBottom = this.statusY - 5;
        // The card height is the panel height minus 108, floored at 104; a 226-high panel gives
        // 118.
        int cardHeight = Math.max(104, requestedCardBottom - cardTop);
        this.cardAreaTop = cardTop;
        this.cardAreaBottom = this.statusY - 5;

        // REVEAL_AT_TICK is indexed by card position, so every candidate index needs an entry in
        // that array.
        for (int index = 0; index < this.session.candidates().size(); index++) {
            int cardX = contentLeft + index * (cardWidth + gap);
            // The third card runs to contentRight and absorbs the rounding loss: with 576 it gets
            // 576 - 390 = 186 instead of 185.
            int width = index == 2 ? contentRight - cardX : cardWidth;
            // Revealed state is rebuilt from the clock and selection from selectedCardIndex, so
            // after a re-layout revealed cards stay face up and are not announced again.
            DestinyCardWidget card = new DestinyCardWidget(
                cardX,
                cardTop,
                width,
                cardHeight,
                this.session.candidates().get(index),
                index,
                this::selectCard,
                this.revealClock >= REVEAL_AT_TICK[index]
            );
            card.setSelected(index == this.selectedCardIndex);
            this.cards.add(this.m_142416_(card));
        }

        int selectorGap = 6;
        int selectorWidth = (contentWidth - selectorGap) / 2;
        this.addPositionCycle(
            contentLeft,
            positionsY,
            selectorWidth,
            "primary",
            this.primaryPosition,
            value -> this.primaryPosition = value
        );
        this.addPositionCycle(
            contentLeft + selectorWidth + selectorGap,
            positionsY,
            selectorWidth,
            "secondary",
            this.secondaryPosition,
            value -> this.secondaryPosition = value
        );

        // The controls tip sits 10 pixels above the button row at panelBottom - 23.
        this.controlsY = this.panelBottom - 33;
        int buttonY = this.panelBottom - 23;
        int halfWidth = (contentWidth - selectorGap) / 2;
        this.confirmButton = this.m_142416_(
            Button.m_253074_(Component.m_237115_(ROOT_KEY + "confirm"), button -> this.submit())
                .m_252987_(contentLeft, buttonY, halfWidth, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(ROOT_KEY + "confirm.tooltip")))
                .build(TowerButton::new)
        );
        this.m_142416_(
            Button.m_253074_(Component.m_237115_("gui.cancel"), button -> this.m_7379_())
                .m_252987_(contentLeft + halfWidth + selectorGap, buttonY, halfWidth, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(ROOT_KEY + "cancel.tooltip")))
                .build(TowerButton::new)
        );
        // Run once confirmButton exists, so the button shows the current flags immediately instead
        // of waiting for the next tick.
        this.updateValidity();
    }

    /**
     * Builds a cycle button over DestinyCatalog.POSITIONS that starts at initial, with labels and
     * tooltips keyed by the id's last path segment. Each change is written through setter into the
     * matching field and then re-checks validity, so confirm and the status line follow the
     * current pair.
     */
    private void addPositionCycle(
        int x,
        int y,
        int width,
        String labelKey,
        ResourceLocation initial,
        Consumer<ResourceLocation> setter
    ) {
        CycleButton<ResourceLocation> cycle = CycleButton.<ResourceLocation>m_168894_(
                id -> translatedValue("position", id)
            )
            .m_232502_(DestinyCatalog.POSITIONS)
            .m_168948_(initial)
            .m_232498_(id -> Tooltip.m_257550_(Component.m_237115_(
                ROOT_KEY + "value.position." + translationSuffix(id) + ".tooltip"
            )))
            .m_168936_(
                x,
                y,
                width,
                20,
                Component.m_237115_(ROOT_KEY + labelKey),
                (button, value) -> {
                    setter.accept(value);
                    this.updateValidity();
                }
            );
        this.positionCycles.add(cycle);
        this.m_142416_(cycle);
    }

    /**
     * Out-of-range indexes are ignored. Every card is re-marked, so at most one shows as selected.
     */
    private void selectCard(int index) {
        if (index < 0 || index >= this.cards.size()) {
            return;
        }
        this.selectedCardIndex = index;
        for (int cardIndex = 0; cardIndex < this.cards.size(); cardIndex++) {
            this.cards.get(cardIndex).setSelected(cardIndex == this.selectedCardIndex);
        }
        this.updateValidity();
    }

    private void submit() {
        // Validity is checked again at send time because expiry can pass between the updates that
        // enable the button.
        if (!this.selectionIsValid()) {
            return;
        }
        // awaitingResult is set before sending, so confirm disables and shows the awaiting label
        // and a second press cannot send a second commit.
        this.awaitingResult = true;
        this.lastError = null;
        this.updateValidity();
        // The commit echoes the session nonce and base revision with the chosen candidate id and
        // both positions.
        TogNetwork.sendDestinyMenuCommit(new DestinyMenuCommitC2S(
            this.session.nonce(),
            this.session.baseRevision(),
            this.session.candidates().get(this.selectedCardIndex).id(),
            this.primaryPosition,
            this.secondaryPosition
        ));
    }

    private boolean selectionIsValid() {
        // All conditions must hold at once; any pending, rejected, unrevealed, unselected,
        // duplicate-position or expired state blocks the commit.
        return !this.awaitingResult
            && !this.commitRejected
            && this.allCardsRevealed()
            && this.selectedCardIndex >= 0
            && this.selectedCardIndex < this.session.candidates().size()
            && !this.primaryPosition.equals(this.secondaryPosition)
            && !this.isExpired();
    }

    private boolean allCardsRevealed() {
        // Compares against the last reveal tick, 54, so this becomes true only when the third card
        // turns.
        return this.revealClock >= REVEAL_AT_TICK[REVEAL_AT_TICK.length - 1];
    }

    private boolean isExpired() {
        // Wall-clock milliseconds against the packet's deadline; exactly at the deadline the
        // session still counts as open.
        return System.currentTimeMillis() > this.session.expiresAtEpochMillis();
    }

    private void updateValidity() {
        // Tolerates a call before m_7856_ has assigned confirmButton.
        if (this.confirmButton != null) {
            this.confirmButton.f_93623_ = this.selectionIsValid();
            this.confirmButton.m_93666_(Component.m_237115_(this.awaitingResult ? ROOT_KEY + "confirm.awaiting" : ROOT_KEY + "confirm"));
        }
    }

    public void acceptResult(DestinyMenuResultS2C result) {
        this.awaitingResult = false;
        // On success resolved is set first, so the later cancel path sends nothing; the player
        // gets a green status message and m_91152_ is given null.
        if (result.status() == DestinyCommitStatus.SUCCESS) {
            this.resolved = true;
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_5661_(Component.m_237115_(result.status().translationKey()).m_130940_(ChatFormatting.GREEN), false);
            }
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(null);
            }
            return;
        }
        // On failure the status is kept for the status line, and commitRejected locks confirm for
        // the rest of this screen.
        this.lastError = result.status();
        this.commitRejected = true;
        this.updateValidity();
        if (this.f_96541_ != null) {
            this.f_96541_.m_240477_().m_168785_(Component.m_237115_(result.status().translationKey()));
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The clock is captured before the increment so each card can test whether its threshold
        // was crossed on this call.
        int previousClock = this.revealClock;
        if (!this.allCardsRevealed()) {
            this.revealClock++;
        }
        for (int index = 0; index < this.cards.size(); index++) {
            DestinyCardWidget card = this.cards.get(index);
            // A card reveals only when the clock steps over its tick, for example 9 to 10 for card
            // 0; once the clock stops at 54 no threshold is crossed again.
            if (previousClock < REVEAL_AT_TICK[index] && this.revealClock >= REVEAL_AT_TICK[index]) {
                card.reveal(true);
                this.announceReveal(index, card);
            }
            card.tick();
        }
        this.updateValidity();
    }

    private void announceReveal(int index, DestinyCardWidget card) {
        // The guard announces each card once and in rising order, even if reveal is triggered
        // again.
        if (index < this.announcedCards || this.f_96541_ == null) {
            return;
        }
        this.announcedCards = index + 1;
        this.f_96541_.m_240477_().m_168785_(card.revealAnnouncement());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop, panels and texts are drawn before super.m_88315_ so the widgets appear on
        // top of them.
        this.m_280273_(graphics);
        TowerUiTheme.backdrop(graphics, this.f_96543_, this.f_96544_);
        AdminRpgTheme.panel(graphics, this.panelLeft, this.panelTop, this.panelRight, this.panelBottom);
        TowerUiTheme.modulePanel(graphics, this.panelLeft + 7, this.panelTop + 5, this.panelRight - 7, this.panelTop + 42, false);
        TowerUiTheme.modulePanel(graphics, this.panelLeft + 7, this.statusY - 3, this.panelRight - 7, this.panelBottom - 4, true);
        int centerX = (this.panelLeft + this.panelRight) / 2;
        graphics.m_280509_(this.panelLeft + 16, this.panelTop + 41, centerX - 5, this.panelTop + 42, 0xFF71572A);
        graphics.m_280509_(centerX + 5, this.panelTop + 41, this.panelRight - 16, this.panelTop + 42, 0xFF17636D);
        this.renderPanelDecoration(graphics);
        TowerUiTheme.modulePanel(graphics, this.panelLeft + 12, this.cardAreaTop - 2, this.panelRight - 12, this.cardAreaBottom - 2, true);
        this.renderSectionHeader(
            graphics,
            this.panelLeft + 12,
            this.panelTop + 35,
            this.panelRight - 12,
            Component.m_237115_(ROOT_KEY + "section.cards")
        );
        graphics.m_280653_(this.f_96547_, this.f_96539_, centerX, this.panelTop + 7, 0xFFD0AA52);
        Component origin = Component.m_237110_(
            ROOT_KEY + "origin",
            translatedValue("origin", this.session.originId())
        );
        drawCenteredFitted(graphics, this.f_96547_, origin, centerX, this.panelTop + 20, this.panelRight - this.panelLeft - 28, 0xFF52DDE5);

        // Remaining time is rounded up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2, 1
        // ms gives 1, and a passed deadline is clamped to 0.
        long secondsRemaining = Math.max(0L, (this.session.expiresAtEpochMillis() - System.currentTimeMillis() + 999L) / 1000L);
        Component expires = Component.m_237110_(ROOT_KEY + "expires", secondsRemaining);
        // The countdown turns red at 10 seconds or less.
        int expiryColor = secondsRemaining <= 10L ? 0xFFFF7078 : 0xFFA8B6BF;
        drawCenteredFitted(graphics, this.f_96547_, expires, centerX, this.panelTop + 31, this.panelRight - this.panelLeft - 28, expiryColor);

        Component status = this.currentStatus();
        // Red marks a blocking problem (an error, expiry or equal positions), grey means still
        // revealing or no card yet, and gold means ready to confirm.
        int statusColor = this.lastError != null || this.isExpired() || this.primaryPosition.equals(this.secondaryPosition)
            ? 0xFFFF7078
            : (this.selectedCardIndex < 0 || !this.allCardsRevealed() ? 0xFFA8B6BF : 0xFFD0AA52);
        drawCenteredFitted(graphics, this.f_96547_, status, centerX, this.statusY, this.panelRight - this.panelLeft - 24, statusColor);

        // The header sits 20 pixels above the position selectors, taken from positionY().
        this.renderSectionHeader(
            graphics,
            this.panelLeft + 12,
            this.positionY() - 20,
            this.panelRight - 12,
            Component.m_237115_(ROOT_KEY + "section.positions")
        );
        drawFitted(
            graphics,
            this.f_96547_,
            Component.m_237115_(ROOT_KEY + "tip.controls"),
            this.panelLeft + 12,
            this.controlsY,
            this.panelRight - this.panelLeft - 24,
            0xFFB1FFFF
        );
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Frames go on after super.m_88315_ so they overlay the cycle buttons.
        this.positionCycles.forEach(cycle -> TowerUiTheme.widgetFrame(graphics, cycle, false));
    }

    /**
     * Must stay equal to positionsY in m_7856_, or the section header drifts away from the
     * selectors.
     */
    private int positionY() {
        return this.panelBottom - 48;
    }

    /**
     * Draws the label, then a teal rule from 6 pixels past the label to right - 2, with its last 2
     * pixels gold; the rule is skipped when the label leaves no room.
     */
    private void renderSectionHeader(GuiGraphics graphics, int left, int y, int right, Component label) {
        graphics.m_280614_(this.f_96547_, label, left, y, 0xFFF0D27A, false);
        int lineStart = left + this.f_96547_.m_92852_(label) + 6;
        if (lineStart < right - 2) {
            graphics.m_280509_(lineStart, y + 4, right - 2, y + 5, 0xFF17636D);
            graphics.m_280509_(Math.max(lineStart + 1, right - 4), y + 4, right - 2, y + 5, 0xFF71572A);
        }
    }

    /**
     * Messages are chosen in priority order: a server error, then expiry, reveal progress, a
     * missing card, equal positions, a pending commit, and finally the warning shown when
     * everything is ready.
     */
    private Component currentStatus() {
        if (this.lastError != null) {
            return Component.m_237110_(ROOT_KEY + "result.retry_headon", Component.m_237115_(this.lastError.translationKey()));
        }
        if (this.isExpired()) {
            return Component.m_237115_(ROOT_KEY + "expired");
        }
        if (!this.allCardsRevealed()) {
            // Shows how many cards have been announced out of 3, capped at 3.
            return Component.m_237110_(ROOT_KEY + "revealing", Math.min(3, this.announcedCards), 3);
        }
        if (this.selectedCardIndex < 0) {
            return Component.m_237115_(ROOT_KEY + "choose_card");
        }
        if (this.primaryPosition.equals(this.secondaryPosition)) {
            return Component.m_237115_(ROOT_KEY + "positions_distinct");
        }
        if (this.awaitingResult) {
            return Component.m_237115_(ROOT_KEY + "awaiting_server");
        }
        return Component.m_237115_(ROOT_KEY + "irreversible_warning");
    }

    private void renderPanelDecoration(GuiGraphics graphics) {
        int centerX = (this.panelLeft + this.panelRight) / 2;
        int y = this.panelTop + 3;
        graphics.m_280509_(this.panelLeft + 9, y, centerX - 72, y + 1, 0xFF71572A);
        graphics.m_280509_(centerX + 72, y, this.panelRight - 9, y + 1, 0xFF17636D);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        int keyboardIndex = this.candidateIndexFromKey(keyCode);
        // Number keys are checked first and select only when that candidate exists, so a key for a
        // missing third card falls through to the later checks.
        if (keyboardIndex >= 0 && keyboardIndex < this.session.candidates().size()) {
            this.selectCard(keyboardIndex);
            return true;
        }
        // Enter fires confirm only while it is active, so the keyboard follows the same validity
        // rules as a click.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
            && this.confirmButton != null
            && this.confirmButton.f_93623_) {
            this.confirmButton.m_5691_();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape goes through m_7379_ so that the cancel packet is sent.
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // Number keys 1-3 (main row or keypad) pick the matching card.
    private int candidateIndexFromKey(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_KP_1 -> 0;
            case GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_KP_2 -> 1;
            case GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_KP_3 -> 2;
            default -> -1;
        };
    }

    @Override
    public void m_7379_() {
        this.sendCancelIfNeeded();
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        this.sendCancelIfNeeded();
        super.m_7861_();
    }

    /**
     * Called from both m_7379_ and m_7861_; cancelSent ensures only one cancel goes out even if
     * both run, and none is sent after a success or while m_91403_ returns null.
     */
    private void sendCancelIfNeeded() {
        if (!this.resolved && !this.cancelSent && this.f_96541_ != null && this.f_96541_.m_91403_() != null) {
            this.cancelSent = true;
            TogNetwork.sendDestinyMenuCancel(new DestinyMenuCancelC2S(this.session.nonce(), this.session.baseRevision()));
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component translatedValue(String category, ResourceLocation id) {
        return Component.m_237115_(ROOT_KEY + "value." + category + "." + translationSuffix(id));
    }

    /**
     * Keeps the path after the last slash: "a/b/c" gives "c", and a path without a slash is used
     * whole.
     */
    private static String translationSuffix(ResourceLocation id) {
        String path = id.m_135815_();
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * When the text is wider than width, it is cut to width minus the ellipsis width (at least 1)
     * and "..." is appended, then drawn centered on x.
     */
    private static void drawCenteredFitted(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color) {
        String raw = text.getString();
        String rendered = raw;
        if (font.m_92895_(raw) > width) {
            int ellipsisWidth = font.m_92895_("...");
            rendered = font.m_92834_(raw, Math.max(1, width - ellipsisWidth)) + "...";
        }
        graphics.m_280137_(font, rendered, x, y, color);
    }

    private static void drawFitted(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color) {
        // Skips drawing when no width is left; otherwise it trims like drawCenteredFitted but
        // draws left-aligned at x without a shadow.
        if (width <= 0) {
            return;
        }
        String raw = text.getString();
        String rendered = raw;
        if (font.m_92895_(raw) > width) {
            int ellipsisWidth = font.m_92895_("...");
            rendered = font.m_92834_(raw, Math.max(1, width - ellipsisWidth)) + "...";
        }
        graphics.m_280056_(font, rendered, x, y, color, false);
    }
}
