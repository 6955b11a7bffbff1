/*
 * Shows an editing screen for one character's identity and nine attribute values, seeded from a
 * server-sent session, and sends the edits back as a commit or a cancel. The constructor copies
 * the session's choices into mutable fields. Layout building creates selectors and editors whose
 * callbacks write back into those fields and re-run updateValidity, which enables or disables the
 * confirm button. submit sends a commit carrying the session's nonce and base revision.
 * acceptResult marks the screen resolved and closes it, and closing an unresolved screen sends a
 * cancel with the same nonce and revision.
 */
package br.com.zalrerix.tog.client.screen;

import br.com.zalrerix.tog.admin.AdminCharacterCatalog;
import br.com.zalrerix.tog.admin.AdminCommitStatus;
import br.com.zalrerix.tog.admin.network.AdminMenuCancelC2S;
import br.com.zalrerix.tog.admin.network.AdminMenuCommitC2S;
import br.com.zalrerix.tog.admin.network.AdminMenuOpenS2C;
import br.com.zalrerix.tog.admin.network.AdminMenuResultS2C;
import br.com.zalrerix.tog.client.ui.TowerButton;
import br.com.zalrerix.tog.client.ui.TowerUiLayout;
import br.com.zalrerix.tog.client.ui.TowerUiLayoutVerifier;
import br.com.zalrerix.tog.client.ui.TowerUiTheme;
import br.com.zalrerix.tog.network.TogNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

public final class AdminRpgScreen extends Screen {
    /**
     * Prefix for every translation key built here; for example "title" becomes ROOT_KEY + "title".
     */
    private static final String ROOT_KEY = "screen.tog_ascension.admin_rpg.";
    /**
     * The order here fixes the index shared by the attributes array, the session's attribute list,
     * the grid cells and the committed list. The nine ids fill three rows of a three-column grid.
     */
    private static final String[] ATTRIBUTE_IDS = {"strength", "speed", "vitality", "intellect", "perception", "willpower",
            "shinsoo_capacity", "shinsoo_control", "shinsoo_resistance"};

    /**
     * Keeps each short label and its draw position with its editor, so render can draw labels and
     * borders after the widgets are built.
     */
    private record AttributeField(Component label, int labelX, int labelY, BoundedAttributeEditBox editor) {}

    private final AdminMenuOpenS2C session;
    /**
     * Current edited values, indexed like ATTRIBUTE_IDS. A field whose text does not parse stores
     * -1 here.
     */
    private final int[] attributes = new int[ATTRIBUTE_IDS.length];
    private final List<AttributeField> attributeFields = new ArrayList<>();
    private final List<CycleButton<ResourceLocation>> identityCycles = new ArrayList<>();
    private ResourceLocation origin;
    private ResourceLocation lineage;
    private ResourceLocation gift;
    private ResourceLocation primary;
    private ResourceLocation secondary;
    private Button confirmButton;
    /**
     * Set by submit and not cleared anywhere in this class, so confirm stays disabled for the rest
     * of the screen's life once a commit is sent.
     */
    private boolean awaitingResult;
    /**
     * Once true, closing no longer sends a cancel. It is set by acceptResult or by the first
     * close.
     */
    private boolean resolved;
    private int panelLeft;
    private int panelTop;
    private int panelRight;
    private int panelBottom;
    private int identityTitleY;
    private int attributeTitleY;
    private int attributeTitleX;
    private int budgetY;
    private int controlsY;
    private boolean wideLayout;
    /**
     * Set to -1 in the narrow layout, where it is never read.
     */
    private int sectionSplitX;

    /**
     * session.attributes() must hold at least as many entries as ATTRIBUTE_IDS, or the copy loop
     * below throws.
     */
    public AdminRpgScreen(AdminMenuOpenS2C session) {
        super(Component.m_237115_(ROOT_KEY + "title"));
        this.session = session;
        this.origin = session.originId();
        this.lineage = session.lineageId();
        this.gift = session.giftId();
        this.primary = session.primaryPositionId();
        this.secondary = session.secondaryPositionId();
        for (int index = 0; index < attributes.length; index++) {
            attributes[index] = session.attributes().get(index);
        }
    }

    @Override
    protected void m_7856_() {
        TowerUiLayoutVerifier.verifyOnce();
        // Both lists are cleared because layout building can run again on the same screen. Without
        // this, stale widgets would keep being framed in render. Selectors and editors are seeded
        // from the fields rather than the session, so edits survive a rebuild.
        attributeFields.clear();
        identityCycles.clear();

        TowerUiLayout.Rect panel = TowerUiLayout.centeredPanel(this.f_96543_, this.f_96544_, 300, 620, 226, 360);
        int panelWidth = panel.width();
        panel.height();
        panelLeft = panel.x();
        panelTop = panel.y();
        panelRight = panel.right();
        panelBottom = panel.bottom();
        // The two-column layout is chosen only when the panel is at least 520 pixels wide.
        wideLayout = panelWidth >= 520;

        int padding = 12;
        int contentLeft = panelLeft + padding;
        int contentRight = panelRight - padding;
        int contentWidth = contentRight - contentLeft;
        identityTitleY = panelTop + 34;

        // In the wide layout, the five selectors stack 24 pixels apart in a 236-pixel left column.
        // The attribute grid fills the right column. The divider sits in the middle of the
        // 14-pixel gap, at rightLeft - 7.
        if (wideLayout) {
            int gap = 14;
            int leftWidth = 236;
            int rightLeft = contentLeft + leftWidth + gap;
            sectionSplitX = rightLeft - gap / 2;
            int rightWidth = contentRight - rightLeft;
            int selectorY = panelTop + 49;
            addIdentityCycle(contentLeft, selectorY, leftWidth, "origin", AdminCharacterCatalog.ORIGINS, origin,
                    value -> origin = value);
            addIdentityCycle(contentLeft, selectorY + 24, leftWidth, "lineage", AdminCharacterCatalog.LINEAGES, lineage,
                    value -> lineage = value);
            addIdentityCycle(contentLeft, selectorY + 48, leftWidth, "gift", AdminCharacterCatalog.GIFTS, gift,
                    value -> gift = value);
            addIdentityCycle(contentLeft, selectorY + 72, leftWidth, "primary", AdminCharacterCatalog.POSITIONS,
                    primary, value -> primary = value);
            addIdentityCycle(contentLeft, selectorY + 96, leftWidth, "secondary", AdminCharacterCatalog.POSITIONS,
                    secondary, value -> secondary = value);

            attributeTitleY = identityTitleY;
            attributeTitleX = rightLeft;
            // Rows 30 pixels apart start at panelTop + 49, giving rows at +49, +79 and +109. The
            // budget line at +147 sits below the last row.
            addAttributeGrid(rightLeft, panelTop + 49, rightWidth, 3, 30);
            budgetY = panelTop + 147;
        } else {
            int gap = 6;
            // In the narrow layout, half = (contentWidth - 6) / 2; for example, a contentWidth of
            // 276 gives 135. Origin and lineage share a row, gift takes the full width, and the
            // two positions share the third row.
            int half = (contentWidth - gap) / 2;
            int selectorY = panelTop + 43;
            addIdentityCycle(contentLeft, selectorY, half, "origin", AdminCharacterCatalog.ORIGINS, origin,
                    value -> origin = value);
            addIdentityCycle(contentLeft + half + gap, selectorY, half, "lineage", AdminCharacterCatalog.LINEAGES,
                    lineage, value -> lineage = value);
            addIdentityCycle(contentLeft, selectorY + 23, contentWidth, "gift", AdminCharacterCatalog.GIFTS, gift,
                    value -> gift = value);
            addIdentityCycle(contentLeft, selectorY + 46, half, "primary", AdminCharacterCatalog.POSITIONS, primary,
                    value -> primary = value);
            addIdentityCycle(contentLeft + half + gap, selectorY + 46, half, "secondary", AdminCharacterCatalog.POSITIONS,
                    secondary, value -> secondary = value);

            sectionSplitX = -1;
            attributeTitleY = panelTop + 110;
            attributeTitleX = contentLeft;
            // Rows 19 pixels apart start at panelTop + 121, giving rows at +121, +140 and +159,
            // with the budget line at +180.
            addAttributeGrid(contentLeft, panelTop + 121, contentWidth, 3, 19);
            budgetY = panelTop + 180;
        }

        controlsY = panelBottom - 58;
        int buttonY = panelBottom - 23;
        int actionGap = 6;
        // Each button is capped at 120 pixels, and the pair is right-aligned. For example, a
        // contentWidth of 276 gives min(120, 135) = 120, so actionLeft is contentRight - 246.
        int actionWidth = Math.min(120, (contentWidth - actionGap) / 2);
        int actionLeft = contentRight - actionWidth * 2 - actionGap;
        // The reference is kept so updateValidity and the Enter key can read and toggle its
        // enabled flag.
        confirmButton = this.m_142416_(Button.m_253074_(Component.m_237115_(ROOT_KEY + "confirm"), button -> submit())
                .m_252987_(actionLeft, buttonY, actionWidth, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(ROOT_KEY + "confirm.tooltip")))
                .build(TowerButton::new));
        // Cancel goes through the overridden m_7379_, so it sends the cancel packet as Escape
        // does.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> this.m_7379_())
                .m_252987_(actionLeft + actionWidth + actionGap, buttonY, actionWidth, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(ROOT_KEY + "cancel.tooltip")))
                .build(TowerButton::new));
        // Sets confirm's initial state. Any updateValidity calls made before confirmButton existed
        // did nothing because of its null check.
        updateValidity();
    }

    /**
     * Each option's label key is ROOT_KEY + "option." + category + "." + the id's path, and its
     * tooltip key adds ".tooltip". On change, the setter lambda stores the value in the matching
     * field, and validity is re-checked.
     */
    private void addIdentityCycle(int x, int y, int widgetWidth, String category, List<ResourceLocation> values,
            ResourceLocation initial, Consumer<ResourceLocation> update) {
        CycleButton<ResourceLocation> cycle = CycleButton.<ResourceLocation>m_168894_(id -> Component.m_237115_(
                        ROOT_KEY + "option." + category + "." + id.m_135815_()))
                .m_232502_(values)
                .m_168948_(initial)
                .m_232498_(value -> Tooltip.m_257550_(Component.m_237115_(
                        ROOT_KEY + "option." + category + "." + value.m_135815_() + ".tooltip")))
                .m_168936_(x, y, widgetWidth, 20, Component.m_237115_(ROOT_KEY + category),
                        (button, value) -> {
                            update.accept(value);
                            updateValidity();
                        });
        identityCycles.add(cycle);
        this.m_142416_(cycle);
    }

    private void addAttributeGrid(int left, int top, int totalWidth, int columns, int rowHeight) {
        int gap = 5;
        // Each cell is (totalWidth - 5 * (columns - 1)) / columns wide. For example, 276 across 3
        // columns gives 88. The editor width is then 88 / 3 = 29 clamped into 32..38, so 32, and
        // the editor is right-aligned in its cell.
        int cellWidth = (totalWidth - gap * (columns - 1)) / columns;
        for (int index = 0; index < ATTRIBUTE_IDS.length; index++) {
            int column = index % columns;
            int row = index / columns;
            int x = left + column * (cellWidth + gap);
            int y = top + row * rowHeight;
            int editorWidth = Math.min(38, Math.max(32, cellWidth / 3));
            Component fullLabel = Component.m_237115_(ROOT_KEY + "attribute." + ATTRIBUTE_IDS[index]);
            BoundedAttributeEditBox editor = new BoundedAttributeEditBox(this.f_96547_, x + cellWidth - editorWidth, y,
                    editorWidth, 18, fullLabel, 6, 16);
            editor.m_94144_(Integer.toString(attributes[index]));
            editor.m_257544_(Tooltip.m_257550_(Component.m_237110_(ROOT_KEY + "attribute." + ATTRIBUTE_IDS[index]
                            + ".tooltip", 6, 16)));
            int fieldIndex = index;
            // On every text change, the parsed value (-1 when empty) goes into attributes, then
            // the colour and the confirm state are refreshed.
            editor.m_94151_(value -> {
                attributes[fieldIndex] = editor.numericValue();
                editor.refreshColor();
                updateValidity();
            });
            // The text was set before the responder was attached, so the initial colour has to be
            // applied here explicitly.
            editor.refreshColor();
            this.m_142416_(editor);
            // The short label is drawn at the cell's left edge, 5 pixels lower to line up with the
            // editor text.
            attributeFields.add(new AttributeField(Component.m_237115_(ROOT_KEY + "attribute.short."
                    + ATTRIBUTE_IDS[index]), x, y + 5, editor));
        }
    }

    private void submit() {
        // The guard repeats the checks because both the button and the Enter key lead here.
        // awaitingResult is set and confirm disabled before sending, so a second press cannot send
        // another commit.
        if (awaitingResult || !selectionIsValid()) return;
        awaitingResult = true;
        updateValidity();
        List<Integer> values = new ArrayList<>(attributes.length);
        for (int value : attributes) values.add(value);
        // Echoes the session's nonce and base revision, the same pair the cancel packet carries.
        TogNetwork.sendAdminMenuCommit(new AdminMenuCommitC2S(session.nonce(), session.baseRevision(), origin, lineage,
                gift, primary, secondary, values));
    }

    private void updateValidity() {
        if (confirmButton != null) {
            // Confirm is enabled only when no commit is pending, the two positions differ, the
            // attribute budget passes, and the session has not expired. Ticking re-runs this so
            // that expiry disables it without any input.
            confirmButton.f_93623_ = !awaitingResult && selectionIsValid() && !isExpired();
        }
    }

    private boolean selectionIsValid() {
        List<Integer> values = new ArrayList<>(attributes.length);
        for (int value : attributes) values.add(value);
        // The budget rule itself lives in AdminCharacterCatalog and receives a boxed copy of the
        // values.
        return !primary.equals(secondary) && AdminCharacterCatalog.hasValidAttributeBudget(values);
    }

    private boolean isExpired() {
        // Compares wall-clock time with the session's deadline in epoch milliseconds.
        return System.currentTimeMillis() > session.expiresAtEpochMillis();
    }

    private int attributeSum() {
        int sum = 0;
        // Negatives count as 0, so a -1 from an empty field does not lower the total; for example,
        // {10, -1, 8} sums to 18.
        for (int value : attributes) sum += Math.max(0, value);
        return sum;
    }

    public void acceptResult(AdminMenuResultS2C result) {
        // resolved is set first, so a later close does not also send a cancel.
        resolved = true;
        AdminCommitStatus status = result.status();
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            // The status message is green only for SUCCESS and red for every other status. It is
            // sent only when both the client and its player are present.
            f_96541_.f_91074_.m_5661_(Component.m_237115_(status.translationKey())
                    .m_130940_(status == AdminCommitStatus.SUCCESS ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        }
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        attributeFields.forEach(field -> field.editor.m_94120_());
        // Re-checking each tick lets the confirm button turn off as soon as the deadline passes.
        updateValidity();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Backgrounds, panels and under-frames are drawn before super renders the widgets. The
        // editor borders are drawn after super, so they sit on top.
        this.m_280273_(graphics);
        TowerUiTheme.backdrop(graphics, f_96543_, f_96544_);
        AdminRpgTheme.panel(graphics, panelLeft, panelTop, panelRight, panelBottom);

        TowerUiTheme.modulePanel(graphics, panelLeft + 7, panelTop + 5, panelRight - 7, panelTop + 32, true);
        if (wideLayout) {
            // The two columns meet at sectionSplitX with 3 pixels of margin on each side and a
            // 1-pixel divider between them.
            TowerUiTheme.modulePanel(graphics, panelLeft + 7, panelTop + 33, sectionSplitX - 3, panelBottom - 43, true);
            TowerUiTheme.modulePanel(graphics, sectionSplitX + 3, panelTop + 33, panelRight - 7, panelBottom - 43, true);
            graphics.m_280509_(sectionSplitX, panelTop + 38, sectionSplitX + 1, panelBottom - 48, AdminRpgTheme.CYAN_DARK);
        } else {
            TowerUiTheme.modulePanel(graphics, panelLeft + 7, panelTop + 33, panelRight - 7, panelTop + 110, true);
            TowerUiTheme.modulePanel(graphics, panelLeft + 7, panelTop + 110, panelRight - 7, panelBottom - 50, true);
            graphics.m_280509_(panelLeft + 12, panelTop + 109, panelRight - 12, panelTop + 110, AdminRpgTheme.CYAN_DARK);
        }
        TowerUiTheme.modulePanel(graphics, panelLeft + 7, wideLayout ? panelBottom - 41 : panelBottom - 49,
                panelRight - 7, panelBottom - 4, false);

        int headerCenter = (panelLeft + panelRight) / 2;
        // The header underline is gold to the left of centre and cyan to the right, with a
        // 10-pixel gap at the centre.
        graphics.m_280509_(panelLeft + 16, panelTop + 32, headerCenter - 5, panelTop + 33, AdminRpgTheme.GOLD_DARK);
        graphics.m_280509_(headerCenter + 5, panelTop + 32, panelRight - 16, panelTop + 33, AdminRpgTheme.CYAN_DARK);

        identityCycles.forEach(cycle -> TowerUiTheme.modulePanel(graphics, cycle.m_252754_() - 1,
                cycle.m_252907_() - 1, cycle.m_252754_() + cycle.m_5711_() + 1, cycle.m_252907_() + cycle.m_93694_() + 1, true));
        attributeFields.forEach(field -> TowerUiTheme.modulePanel(graphics, field.editor.m_252754_() - 1,
                field.editor.m_252907_() - 1, field.editor.m_252754_() + field.editor.m_5711_() + 1,
                field.editor.m_252907_() + field.editor.m_93694_() + 1, true));
        identityCycles.forEach(cycle -> TowerUiTheme.widgetFrame(graphics, cycle, true));
        attributeFields.forEach(field -> TowerUiTheme.widgetFrame(graphics, field.editor.m_252754_() - 1,
                field.editor.m_252907_() - 1, field.editor.m_5711_() + 2, field.editor.m_93694_() + 2, true,
                field.editor.m_93696_(), true));

        drawCenteredFitted(graphics, this.f_96539_, (panelLeft + panelRight) / 2, panelTop + 9, panelRight - panelLeft - 28, AdminRpgTheme.GOLD_LIGHT);
        drawCenteredFitted(graphics, Component.m_237110_(ROOT_KEY + "target", session.targetName(),
                session.baseRevision()), (panelLeft + panelRight) / 2, panelTop + 22, panelRight - panelLeft - 28,
                AdminRpgTheme.MUTED);

        renderSectionHeader(graphics, panelLeft + 12, identityTitleY, wideLayout ? sectionSplitX - 3 : panelRight - 12,
                Component.m_237115_(ROOT_KEY + "identity"));
        renderSectionHeader(graphics, wideLayout ? sectionSplitX + 7 : panelLeft + 12, attributeTitleY,
                panelRight - 12, Component.m_237115_(ROOT_KEY + "attributes"));
        for (AttributeField field : attributeFields) {
            graphics.m_280614_(f_96547_, field.label, field.labelX, field.labelY, AdminRpgTheme.TEXT, false);
        }

        int sum = attributeSum();
        // selectionIsValid also requires distinct positions, so the budget line turns red when
        // both positions match, even if the sum is acceptable.
        boolean budgetValid = selectionIsValid();
        Component budget = Component.m_237110_(ROOT_KEY + "budget", sum, 90, 6, 16);
        int budgetLeft = wideLayout ? attributeTitleX : panelLeft + 12;
        int budgetWidth = panelRight - 12 - budgetLeft;
        drawFitted(graphics, budget, budgetLeft, budgetY, budgetWidth,
                budgetValid ? AdminRpgTheme.SUCCESS : AdminRpgTheme.ERROR);

        // This rounds the seconds left upward and never goes below 0; for example, 1001 ms left
        // shows 2, and a passed deadline shows 0.
        long seconds = Math.max(0L, (session.expiresAtEpochMillis() - System.currentTimeMillis() + 999L) / 1000L);
        Component expiry = Component.m_237110_(ROOT_KEY + "expires", seconds);
        if (wideLayout) {
            drawFitted(graphics, expiry, panelLeft + 12, panelBottom - 34, panelRight - panelLeft - 24,
                    isExpired() ? AdminRpgTheme.ERROR : AdminRpgTheme.MUTED);
            if (primary.equals(secondary)) {
                drawFitted(graphics, Component.m_237115_(ROOT_KEY + "positions_distinct"), budgetLeft,
                        budgetY + 10, budgetWidth, AdminRpgTheme.ERROR);
            }
        } else {
            // In the narrow layout, the distinct-positions warning uses the left half and the
            // expiry is right-aligned in the right half of the same line.
            int lineY = panelTop + 190;
            int gap = 8;
            int halfWidth = (panelRight - panelLeft - 24 - gap) / 2;
            if (primary.equals(secondary)) {
                drawFitted(graphics, Component.m_237115_(ROOT_KEY + "positions_distinct"), panelLeft + 12, lineY,
                        halfWidth, AdminRpgTheme.ERROR);
            }
            String expiryText = fit(expiry.getString(), halfWidth);
            graphics.m_280056_(f_96547_, expiryText, panelRight - 12 - f_96547_.m_92895_(expiryText), lineY,
                    isExpired() ? AdminRpgTheme.ERROR : AdminRpgTheme.MUTED, false);
        }

        // The first bound holds only for panels at least 106 pixels tall. The second always holds,
        // since controlsY is panelBottom - 58.
        if (controlsY >= panelTop + 48 && controlsY < panelBottom - 24) {
            drawFitted(graphics, Component.m_237115_(ROOT_KEY + "tip.controls"), panelLeft + 12, controlsY,
                    panelRight - panelLeft - 24, AdminRpgTheme.CYAN_LIGHT);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        identityCycles.forEach(cycle -> TowerUiTheme.widgetFrame(graphics, cycle, false));
        for (AttributeField field : attributeFields) {
            BoundedAttributeEditBox editor = field.editor;
            // An out-of-range value always gets the error border. Otherwise, the border is
            // highlighted when m_198029_ is true and uses a fixed colour when it is not.
            int border = editor.hasValidRange()
                    ? (editor.m_198029_() ? AdminRpgTheme.CYAN_LIGHT : -12365219)
                    : AdminRpgTheme.ERROR;
            TowerUiTheme.drawBorder(graphics, editor.m_252754_() - 1, editor.m_252907_() - 1,
                    editor.m_252754_() + editor.m_5711_() + 1, editor.m_252907_() + editor.m_93694_() + 1, border);
        }
    }

    private void drawFitted(GuiGraphics graphics, Component text, int x, int y, int maximumWidth, int color) {
        graphics.m_280056_(f_96547_, fit(text.getString(), maximumWidth), x, y, color, false);
    }

    private void renderSectionHeader(GuiGraphics graphics, int x, int y, int right, Component title) {
        graphics.m_280614_(f_96547_, title, x, y, AdminRpgTheme.GOLD_LIGHT, false);
        // The rule starts 6 pixels after the title and is skipped when the title leaves too little
        // room before right.
        int lineLeft = x + f_96547_.m_92852_(title) + 6;
        if (lineLeft < right - 2) {
            graphics.m_280509_(lineLeft, y + 4, right - 2, y + 5, AdminRpgTheme.CYAN_DARK);
            // The last 2 pixels of the rule are gold, overlaid on the cyan line.
            graphics.m_280509_(Math.max(lineLeft + 1, right - 4), y + 4, right - 2, y + 5, AdminRpgTheme.GOLD_DARK);
        }
    }

    private void drawCenteredFitted(GuiGraphics graphics, Component text, int centerX, int y, int maximumWidth, int color) {
        graphics.m_280137_(f_96547_, fit(text.getString(), maximumWidth), centerX, y, color);
    }

    /**
     * Returns "" for a non-positive width or empty text, and the text unchanged when it fits.
     * Otherwise, it trims the text to the width minus the width of "..." (at least 1) and appends
     * "...". For example, with a limit of 50 and a 9-pixel suffix, the text is cut to 41 pixels.
     */
    private String fit(String text, int maximumWidth) {
        if (maximumWidth <= 0 || text.isEmpty()) return "";
        if (f_96547_.m_92895_(text) <= maximumWidth) return text;
        String suffix = "...";
        return f_96547_.m_92834_(text, Math.max(1, maximumWidth - f_96547_.m_92895_(suffix))) + suffix;
    }

    @Override
    public void m_7379_() {
        // Since submit does not set resolved, closing while a commit is still awaiting its result
        // still sends a cancel.
        if (!resolved) {
            resolved = true;
            TogNetwork.sendAdminMenuCancel(new AdminMenuCancelC2S(session.nonce(), session.baseRevision()));
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape routes through m_7379_ so the cancel packet is sent.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.m_7379_();
            return true;
        }
        // Enter and keypad Enter only submit while confirm is enabled; otherwise the key falls
        // through.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (confirmButton != null && confirmButton.f_93623_) {
                confirmButton.m_5691_();
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
