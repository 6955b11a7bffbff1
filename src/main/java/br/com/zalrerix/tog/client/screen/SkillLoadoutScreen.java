/*
 * Client screen that shows a skill snapshot and sends loadout and attribute-point requests to the
 * server. Each tab, filter or page change opens a new instance carrying those settings. The init
 * step of that instance lays out widgets inside TowerUiLayout rectangles: attribute buttons on
 * STATUS, or filter buttons, one page of skill rows, pager buttons and nine loadout slots on
 * SKILLS. Each tick the screen takes a newer snapshot for the same player from SkillClientInbox
 * and calls refreshVisualState, which restyles the existing widgets without rebuilding them.
 * Clicks, number keys and dragging a row onto a slot all end in assignToSlot, which checks the
 * skill locally before it sends anything.
 */
package br.com.zalrerix.tog.client.screen;

import br.com.zalrerix.tog.client.hud.SkillKeyMappings;
import br.com.zalrerix.tog.client.ui.TowerButton;
import br.com.zalrerix.tog.client.ui.TowerSkillRowButton;
import br.com.zalrerix.tog.client.ui.TowerSkillSlotButton;
import br.com.zalrerix.tog.client.ui.TowerSkillUi;
import br.com.zalrerix.tog.client.ui.TowerUiLayout;
import br.com.zalrerix.tog.client.ui.TowerUiLayoutVerifier;
import br.com.zalrerix.tog.client.ui.TowerUiTheme;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.SkillClientInbox;
import br.com.zalrerix.tog.skill.SkillDefinitionSummary;
import br.com.zalrerix.tog.skill.SkillStateSnapshot;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Skill menu.
 *
 * <p>STATUS mode shows record identity, gifts, both progression paths, lineage/shinsoo quality,
 * HP/shinsoo/stamina and general attributes. SKILLS mode lists the skills of the current paths
 * grouped by filters, shows details of the selected skill and lets skills be assigned to the
 * loadout by click, number keys or dragging a row onto a slot.</p>
 */
public final class SkillLoadoutScreen extends Screen {
    /**
     * Matched against SkillDefinitionSummary.source() to tell position skills from family skills;
     * SOURCE_POSITION is also reused as the translation category for position names.
     */
    private static final String SOURCE_POSITION = "position";
    private static final String SOURCE_FAMILY = "family";
    /**
     * Index order matches the order of snapshot.attributes(), and that index is what
     * spendAttributePoint sends, so reordering these ids changes which attribute a button spends
     * on; the nine entries fill a 3x3 grid.
     */
    private static final String[] ATTRIBUTE_IDS = {
            "str", "spd", "vit", "int", "per", "wil", "cap", "ctl", "res"
    };
    /**
     * Pixel spacing between tabs, filter buttons and the list/details columns.
     */
    private static final int GAP = 5;
    /**
     * Together with ROW_GAP this gives a 24-pixel pitch per skill row, which rowsPerPage uses to
     * decide how many rows fit.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_GAP = 2;
    /**
     * Compared against the world's game time in nowTick, so feedback stays for 100 game ticks
     * (five seconds at the normal 20 ticks per second).
     */
    private static final int FEEDBACK_TICKS = 100;

    /**
     * Fixed for the life of one instance; switching tabs opens a new screen instead of mutating
     * this one.
     */
    private enum ScreenTab {
        STATUS,
        SKILLS
    }

    /**
     * Declaration order matters: filterButtons are built in values() order, and
     * renderSelectedFrames and refreshVisualState map a button index back to values()[index].
     */
    private enum PathFilter {
        PRIMARY("primary"),
        SECONDARY("secondary"),
        FAMILY("family");

        /**
         * Suffix for the translation keys screen.tog_ascension.skills.filter.<key> and its
         * .tooltip variant.
         */
        private final String key;

        PathFilter(String key) {
            this.key = key;
        }

        String key() {
            return key;
        }
    }

    /**
     * Not final because each tick may swap in a newer snapshot from SkillClientInbox.
     */
    private SkillStateSnapshot snapshot;
    private final ScreenTab tab;
    private final PathFilter filter;
    /**
     * May start larger than the last page; buildSkillRows clamps it once the definition count is
     * known.
     */
    private int page;
    /**
     * Null means nothing is selected; selectSkill toggles it and the X key clears it.
     */
    private ResourceLocation selectedSkill;
    /**
     * Set only when a left press lands on a skill row, and consumed or cleared on the next mouse
     * release.
     */
    private ResourceLocation draggingSkill;
    private Component feedback = Component.m_237119_();
    /**
     * Game tick after which tick() blanks the feedback; set together with feedback in setFeedback.
     */
    private long feedbackExpiresAt;

    /**
     * Stays null until init runs, and render returns early while it is null.
     */
    private TowerUiLayout.MenuLayout layout;
    /**
     * Assigned only on the SKILLS tab, so any code that reads it must first check the tab.
     */
    private SkillsRects skillsRects;
    private final List<Button> tabButtons = new ArrayList<>();
    private final List<Button> filterButtons = new ArrayList<>();
    private final List<Button> attributeButtons = new ArrayList<>();
    private final List<TowerSkillSlotButton> slotButtons = new ArrayList<>();
    /**
     * Insertion order follows the page order, so hoveredSkill resolves overlapping hits to the row
     * that was added first.
     */
    private final Map<ResourceLocation, TowerSkillRowButton> rowButtons = new LinkedHashMap<>();

    /**
     * Opens on the SKILLS tab with the primary filter, first page and no selection.
     */
    public SkillLoadoutScreen(SkillStateSnapshot snapshot) {
        this(snapshot, ScreenTab.SKILLS, PathFilter.PRIMARY, 0, null);
    }

    /**
     * All navigation goes through this constructor; a negative page is raised to 0, and a page
     * that is too high is clamped later in buildSkillRows.
     */
    private SkillLoadoutScreen(SkillStateSnapshot snapshot,
                               ScreenTab tab,
                               PathFilter filter,
                               int page,
                               ResourceLocation selectedSkill) {
        super(Component.m_237115_("screen.tog_ascension.skills.title"));
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
        this.tab = Objects.requireNonNull(tab, "tab");
        this.filter = Objects.requireNonNull(filter, "filter");
        this.page = Math.max(0, page);
        this.selectedSkill = selectedSkill;
    }

    /**
     * Computes the layout for the current width and height, empties the widget lists, builds the
     * widgets for the active tab, then applies the snapshot styling once through
     * refreshVisualState; if no player is present the screen closes instead.
     */
    @Override
    protected void m_7856_() {
        if (!ensurePlayerContext()) {
            return;
        }
        TowerUiLayoutVerifier.verifyOnce();
        this.layout = TowerUiLayout.skillMenu(this.f_96543_, this.f_96544_);
        this.tabButtons.clear();
        this.filterButtons.clear();
        this.attributeButtons.clear();
        this.slotButtons.clear();
        this.rowButtons.clear();
        buildTabs();
        if (this.tab == ScreenTab.STATUS) {
            buildAttributeButtons(statusRects());
        } else {
            this.skillsRects = calculateSkillsRects();
            buildSkillFilters();
            buildSkillRows();
            buildLoadoutSlots();
        }
        refreshVisualState();
    }

    /**
     * Splits the tab strip into two equal halves separated by GAP; for a strip 205 wide each tab
     * is (205 - 5) / 2 = 100 wide and the second starts 105 pixels in.
     */
    private void buildTabs() {
        int tabWidth = (this.layout.tabs().width() - GAP) / 2;
        Button status = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.tog_ascension.skills.tab.status"),
                        ignored -> openTab(ScreenTab.STATUS))
                .m_252987_(this.layout.tabs().x(), this.layout.tabs().y(), tabWidth, this.layout.tabs().height())
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.tog_ascension.skills.tab.status.tooltip")))
                .build(TowerButton::new));
        // The second tab is offset by one tab width plus GAP so both halves fill the strip.
        Button skills = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.tog_ascension.skills.tab.skills"),
                        ignored -> openTab(ScreenTab.SKILLS))
                .m_252987_(this.layout.tabs().x() + tabWidth + GAP, this.layout.tabs().y(), tabWidth,
                        this.layout.tabs().height())
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.tog_ascension.skills.tab.skills.tooltip")))
                .build(TowerButton::new));
        // Order is relied on by renderSelectedFrames: index 0 is STATUS, index 1 is SKILLS.
        this.tabButtons.add(status);
        this.tabButtons.add(skills);
    }

    /**
     * Lays the attribute values out as a 3x3 grid below an optional title; for an area 200x60 the
     * title takes 14, the grid height is 60 - 14 - 3 = 43, cells are (200 - 8) / 3 = 64 wide and
     * (43 - 4) / 3 = 13 tall, and index 4 lands at column 1, row 1.
     */
    private void buildAttributeButtons(StatusRects rects) {
        TowerUiLayout.Rect area = rects.attributes();
        // The 50-pixel threshold matches renderStatus, which draws the section title only at that
        // height, so the grid starts below the title exactly when a title is drawn.
        int titleHeight = area.height() >= 50 ? 14 : 3;
        int gridTop = area.y() + titleHeight;
        int gridHeight = Math.max(1, area.bottom() - gridTop - 3);
        int cellWidth = Math.max(24, (area.width() - 8) / 3);
        int cellHeight = Math.max(8, (gridHeight - 4) / 3);
        List<Integer> values = this.snapshot.attributes();
        // Builds no more buttons than there are both ids and values, so a short attribute list
        // gives fewer buttons instead of an out-of-range read.
        for (int index = 0; index < Math.min(ATTRIBUTE_IDS.length, values.size()); index++) {
            int column = index % 3;
            int row = index / 3;
            String id = ATTRIBUTE_IDS[index];
            Component shortName = Component.m_237115_(
                    "screen.tog_ascension.skills.attribute." + id + ".short");
            Component label = Component.m_237113_(shortName.getString() + ' ' + values.get(index));
            // Effectively final copy of the loop index, needed for the click lambda.
            int target = index;
            Button button = Button.m_253074_(label, ignored -> spendAttributePoint(target))
                    .m_252987_(area.x() + 3 + column * (cellWidth + 1), gridTop + row * (cellHeight + 1),
                            cellWidth, cellHeight)
                    .m_257505_(attributeTooltip(id))
                    .build(TowerButton::new);
            // The button is usable only while points remain and the value is below 1000000;
            // refreshVisualState recomputes the same condition for later snapshots.
            button.f_93623_ = this.snapshot.unspentAttributePoints() > 0
                    && values.get(index) < 1000000;
            this.attributeButtons.add(this.m_142416_(button));
        }
    }

    /**
     * Three equal buttons with GAP between them; a 300-wide strip gives (300 - 10) / 3 = 96 pixels
     * each.
     */
    private void buildSkillFilters() {
        TowerUiLayout.Rect rect = this.skillsRects.filters();
        int buttonWidth = (rect.width() - GAP * 2) / 3;
        for (int index = 0; index < PathFilter.values().length; index++) {
            PathFilter target = PathFilter.values()[index];
            Button button = Button.m_253074_(filterLabel(target), ignored -> changeFilter(target))
                    .m_252987_(rect.x() + index * (buttonWidth + GAP), rect.y(), buttonWidth, rect.height())
                    .m_257505_(Tooltip.m_257550_(filterTooltip(target)))
                    .build(TowerButton::new);
            this.filterButtons.add(this.m_142416_(button));
        }
    }

    /**
     * Shows only the slice of the filtered definitions that belongs to the current page, then adds
     * previous and next buttons that are active only when that page exists.
     */
    private void buildSkillRows() {
        List<SkillDefinitionSummary> definitions = definitionsForFilter(this.filter);
        int rows = rowsPerPage();
        // With 25 definitions and 8 rows this is 24 / 8 = 3, so pages 0 to 3; an empty list gives
        // -1 / 8 = 0 under Java's truncating division, so maxPage is never negative.
        int maxPage = Math.max(0, (definitions.size() - 1) / rows);
        // Pulls a stale or too-high page back to the last page, for example when fewer definitions
        // now match the filter.
        this.page = Math.min(this.page, maxPage);
        int start = this.page * rows;
        int end = Math.min(definitions.size(), start + rows);
        int rowY = this.skillsRects.list().y() + 2;
        for (int index = start; index < end; index++) {
            SkillDefinitionSummary definition = definitions.get(index);
            // Each row is built as a TowerSkillRowButton holding its definition, so
            // refreshVisualState can restyle it later by id.
            TowerSkillRowButton row = (TowerSkillRowButton) Button.m_253074_(
                            Component.m_237115_(definition.displayNameKey()),
                            ignored -> selectSkill(definition.id()))
                    .m_252987_(this.skillsRects.list().x() + 2, rowY,
                            this.skillsRects.list().width() - 4, ROW_HEIGHT)
                    .m_257505_(Tooltip.m_257550_(skillTooltip(definition)))
                    .build(builder -> new TowerSkillRowButton(builder, definition));
            // Keyed by skill id; refreshVisualState and hoveredSkill both depend on this map.
            this.rowButtons.put(definition.id(), this.m_142416_(row));
            rowY += ROW_HEIGHT + ROW_GAP;
        }
        // The pager sits 18 pixels above the list bottom, inside the 22 pixels that rowsPerPage
        // keeps free.
        int pagerY = this.skillsRects.list().bottom() - 18;
        Button previous = this.m_142416_(Button.m_253074_(Component.m_237113_("<"),
                        ignored -> changePage(this.page - 1))
                .m_252987_(this.skillsRects.list().x() + 2, pagerY, 22, 16)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.tog_ascension.skills.page.previous")))
                .build(TowerButton::new));
        previous.f_93623_ = this.page > 0;
        Button next = this.m_142416_(Button.m_253074_(Component.m_237113_(">"),
                        ignored -> changePage(this.page + 1))
                .m_252987_(this.skillsRects.list().right() - 24, pagerY, 22, 16)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.tog_ascension.skills.page.next")))
                .build(TowerButton::new));
        next.f_93623_ = this.page < maxPage;
    }

    /**
     * Places nine 20x20 slots one pixel inside a 182-wide hotbar shell centred in the footer, 180
     * pixels in total; hoveredLoadoutSlot repeats this geometry, so both must change together.
     */
    private void buildLoadoutSlots() {
        int left = loadoutLeft();
        int top = this.layout.footer().y() + 1;
        for (int slot = 0; slot < 9; slot++) {
            int target = slot;
            // The label is the 1-based slot number, which matches the number key that triggers it
            // through slotFromKey.
            TowerSkillSlotButton button = (TowerSkillSlotButton) Button.m_253074_(
                            Component.m_237113_(Integer.toString(slot + 1)),
                            ignored -> handleSlotPress(target))
                    .m_252987_(left + 1 + slot * 20, top, 20, 20)
                    .m_257505_(Tooltip.m_257550_(slotTooltip(slot)))
                    .build(builder -> new TowerSkillSlotButton(builder, target));
            this.slotButtons.add(this.m_142416_(button));
        }
    }

    /**
     * Draws backgrounds and panels first, then the tab content and hints, then the active-tab and
     * active-filter borders, and finally lets the superclass draw the widgets on top; nothing is
     * drawn without a player or before init has produced a layout.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!ensurePlayerContext() || this.layout == null) {
            return;
        }
        this.m_280273_(graphics);
        TowerUiTheme.backdrop(graphics, this.f_96543_, this.f_96544_);
        TowerUiLayout.Rect panel = this.layout.panel();
        TowerUiTheme.panel(graphics, panel.x(), panel.y(), panel.right(), panel.bottom());
        TowerUiTheme.modulePanel(graphics, this.layout.header().x(), this.layout.header().y(),
                this.layout.header().right(), this.layout.header().bottom(), true);
        renderHeader(graphics);
        TowerUiTheme.modulePanel(graphics, this.layout.body().x(), this.layout.body().y(),
                this.layout.body().right(), this.layout.body().bottom(), true);
        TowerUiTheme.modulePanel(graphics, this.layout.footer().x(), this.layout.footer().y(),
                this.layout.footer().right(), this.layout.footer().bottom(), false);
        if (this.tab == ScreenTab.STATUS) {
            renderStatus(graphics, statusRects());
        } else {
            renderSkills(graphics);
            renderLoadout(graphics);
        }
        renderFooterHint(graphics);
        renderSelectedFrames(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the mark and title on the left, the player, rank and general XP subtitle under the
     * title, and the floor and story stage right-aligned; each text is fitted to about half the
     * header width.
     */
    private void renderHeader(GuiGraphics graphics) {
        TowerUiLayout.Rect header = this.layout.header();
        drawTowerMark(graphics, header.x() + 13, header.y() + 12);
        Component menuTitle = Component.m_237115_("screen.tog_ascension.skills.record_title");
        graphics.m_280614_(this.f_96547_, menuTitle, header.x() + 25, header.y() + 4,
                -994694, true);
        // Uses an empty name when no player is present, so the subtitle still formats.
        String player = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_6302_()
                : "";
        String subtitle = Component.m_237110_("screen.tog_ascension.skills.record_subtitle",
                player, this.snapshot.rank(), this.snapshot.generalXp()).getString();
        graphics.m_280056_(this.f_96547_,
                TowerSkillUi.fit(this.f_96547_, subtitle, Math.max(1, header.width() / 2)),
                header.x() + 25, header.y() + 14, -5720385, false);
        String stage = storyStageLabel();
        int floorNumber = currentFloor();
        // currentFloor returns 0 outside the known floor dimensions, which selects the
        // outside-tower text.
        String floor = floorNumber > 0
                ? Component.m_237110_("screen.tog_ascension.skills.current_floor", floorNumber).getString()
                : Component.m_237115_("screen.tog_ascension.skills.outside_tower").getString();
        String right = TowerSkillUi.fit(this.f_96547_,
                floor + " · " + stage,
                Math.max(1, header.width() / 2 - 12));
        // Right-aligns the fitted text by subtracting its measured width and a 7-pixel margin from
        // the header's right edge.
        graphics.m_280056_(this.f_96547_, right,
                header.right() - this.f_96547_.m_92895_(right) - 7, header.y() + 9,
                -5111809, false);
    }

    /**
     * Fills the identity, resources and attributes areas from statusRects; in the identity area,
     * text lines advance 11 pixels each.
     */
    private void renderStatus(GuiGraphics graphics, StatusRects rects) {
        renderSection(graphics, rects.identity(),
                Component.m_237115_("screen.tog_ascension.skills.section.identity"));
        int x = rects.identity().x() + 6;
        int y = rects.identity().y() + 15;
        int width = rects.identity().width() - 12;
        // Missing positions pass null to translatedId, which shows "-".
        drawFitted(graphics, Component.m_237110_("screen.tog_ascension.skills.status.positions",
                translatedId(SOURCE_POSITION, this.snapshot.primaryPosition().orElse(null)),
                translatedId(SOURCE_POSITION, this.snapshot.secondaryPosition().orElse(null))),
                x, y, width, -919819);
        y += 11;
        drawFitted(graphics, Component.m_237110_("screen.tog_ascension.skills.status.lineage_quality",
                translatedId("lineage", this.snapshot.lineageId().orElse(null)),
                translatedId("quality", this.snapshot.shinsooQualityId().orElse(null))),
                x, y, width, -5111809);
        y += 11;
        // Gift ids are translated and comma-joined; an empty gift list gives a blank string,
        // replaced by "-" below.
        String gifts = this.snapshot.innateGiftIds().stream()
                .map(this::translatedGift)
                .collect(Collectors.joining(", "));
        drawFitted(graphics, Component.m_237110_("screen.tog_ascension.skills.status.gifts",
                gifts.isBlank() ? "-" : gifts),
                x, y, width, -5720385);
        // The two path progress blocks are drawn only in the wide layout with an identity area at
        // least 105 tall, each block being a label plus an 8-pixel bar spaced 31 pixels apart.
        if (this.layout.wide() && rects.identity().height() >= 105) {
            y += 17;
            renderPathProgress(graphics, this.snapshot.primaryPosition().orElse(null), x, y, width, true);
            y += 31;
            renderPathProgress(graphics, this.snapshot.secondaryPosition().orElse(null), x, y, width, false);
        }

        renderSection(graphics, rects.resources(),
                Component.m_237115_("screen.tog_ascension.skills.section.resources"));
        int resourceX = rects.resources().x() + 6;
        int resourceWidth = rects.resources().width() - 12;
        int resourceY = rects.resources().y() + (this.layout.wide() ? 14 : 12);
        // Health comes from the client player; without one it falls back to 0 of 1.
        double health = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_21223_()
                : 0.0D;
        double maxHealth = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_21233_()
                : 1.0D;
        // The three bars share one layout: label column, progress bar and right-aligned amount,
        // spaced 15 pixels apart in the wide layout and 9 in the compact one.
        drawResource(graphics, resourceX, resourceY, resourceWidth, "HP", health, maxHealth,
                -2597786, -28008);
        resourceY += this.layout.wide() ? 15 : 9;
        drawResource(graphics, resourceX, resourceY, resourceWidth, "S",
                this.snapshot.shinsoo(), this.snapshot.maxShinsoo(), -15244435, -11346459);
        resourceY += this.layout.wide() ? 15 : 9;
        drawResource(graphics, resourceX, resourceY, resourceWidth, "E",
                this.snapshot.stamina(), this.snapshot.maxStamina(), -9349334, -3102126);

        // Uses the same 50-pixel threshold as buildAttributeButtons; shorter areas get a bare
        // panel because the grid begins just 3 pixels below the top.
        if (rects.attributes().height() >= 50) {
            renderSection(graphics, rects.attributes(), Component.m_237110_(
                    "screen.tog_ascension.skills.section.attributes_points",
                    this.snapshot.unspentAttributePoints()));
        } else {
            TowerUiTheme.modulePanel(graphics, rects.attributes().x(), rects.attributes().y(),
                    rects.attributes().right(), rects.attributes().bottom(), false);
        }
    }

    /**
     * Draws the list panel, the page indicator and an empty-list message, plus the details column
     * in the wide layout and any current feedback line; feedback is drawn only on this tab.
     */
    private void renderSkills(GuiGraphics graphics) {
        TowerUiTheme.modulePanel(graphics, this.skillsRects.list().x(), this.skillsRects.list().y(),
                this.skillsRects.list().right(), this.skillsRects.list().bottom(), false);
        List<SkillDefinitionSummary> definitions = definitionsForFilter(this.filter);
        // Ceiling division: 25 definitions at 8 rows give (25 + 7) / 8 = 4 pages; an empty list
        // still counts as one page.
        int pages = Math.max(1, (definitions.size() + rowsPerPage() - 1) / rowsPerPage());
        String pageText = Component.m_237110_("screen.tog_ascension.skills.page.compact",
                Math.min(this.page + 1, pages), pages, definitions.size()).getString();
        graphics.m_280137_(this.f_96547_, pageText,
                this.skillsRects.list().x() + this.skillsRects.list().width() / 2,
                this.skillsRects.list().bottom() - 14, -5720385);
        if (definitions.isEmpty()) {
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.tog_ascension.skills.filter.empty"),
                    this.skillsRects.list().x() + this.skillsRects.list().width() / 2,
                    this.skillsRects.list().y() + 18, -5720385);
        }

        if (this.layout.wide()) {
            renderSkillDetails(graphics, this.skillsRects.details());
        }
        // Feedback is fitted to the body width and centred near the body bottom; an empty feedback
        // component means there is no message.
        if (!this.feedback.getString().isEmpty()) {
            String fitted = TowerSkillUi.fit(this.f_96547_, this.feedback.getString(),
                    this.layout.body().width() - 12);
            graphics.m_280137_(this.f_96547_, fitted, this.f_96543_ / 2,
                    this.layout.body().bottom() - 10,
                    this.feedback.m_7383_().m_131135_() == null
                            ? -5111809 : -919819);
        }
    }

    /**
     * Shows a prompt when nothing is selected or the selected id has no definition; otherwise
     * shows name, assignability, path, costs, cooldown, XP progress, an optional weapon line and
     * lore, stepping y down for each block.
     */
    private void renderSkillDetails(GuiGraphics graphics, TowerUiLayout.Rect rect) {
        renderSection(graphics, rect, Component.m_237115_("screen.tog_ascension.skills.section.details"));
        SkillDefinitionSummary definition = definition(this.selectedSkill);
        if (definition == null) {
            drawWrapped(graphics, Component.m_237115_("screen.tog_ascension.skills.detail.select_prompt"),
                    rect.x() + 7, rect.y() + 18, rect.width() - 14, 4, -5720385);
            return;
        }
        int x = rect.x() + 7;
        int y = rect.y() + 16;
        int width = rect.width() - 14;
        Component name = Component.m_237115_(definition.displayNameKey());
        graphics.m_280056_(this.f_96547_, TowerSkillUi.fit(this.f_96547_, name.getString(), width), x, y,
                TowerSkillUi.pathColor(definition), true);
        y += 13;
        // Either the ready text or the first failure reason from assignmentFailureReason, the same
        // check used by the tooltip and selectSkill.
        Component state = canAssignDefinition(definition)
                ? Component.m_237115_("screen.tog_ascension.skills.detail.ready").m_130940_(ChatFormatting.GREEN)
                : assignmentFailureReason(definition.id(), definition).m_6881_().m_130940_(ChatFormatting.GOLD);
        drawWrapped(graphics, state, x, y, width, 2,
                canAssignDefinition(definition) ? -8788572 : -994694);
        y += 20;
        drawFitted(graphics, Component.m_237110_("screen.tog_ascension.skills.detail.path",
                pathLabel(definition)), x, y, width, -919819);
        y += 11;
        drawFitted(graphics, Component.m_237110_("screen.tog_ascension.skills.detail.cost",
                definition.shinsooCost(), definition.staminaCost()), x, y, width,
                -5111809);
        y += 11;
        // Cooldown is stored in ticks and shown in seconds at 20 ticks per second; 60 ticks shows
        // as 3.0.
        drawFitted(graphics, Component.m_237110_("screen.tog_ascension.skills.detail.cooldown",
                definition.cooldownTicks() / 20.0D), x, y, width, -5720385);
        y += 13;
        // XP is looked up by the path id; a path with no recorded XP counts as 0.
        long xp = this.snapshot.positionXp().getOrDefault(definition.positionId(), 0L);
        // The maximum is at least 1, so a skill with a zero requirement still gets a valid bar.
        TowerSkillUi.progressBar(graphics, x, y, width, 7, xp,
                Math.max(1L, definition.xpRequirement()), -15244435, TowerSkillUi.pathColor(definition));
        y += 10;
        drawFitted(graphics, Component.m_237110_("screen.tog_ascension.skills.detail.xp", xp,
                definition.xpRequirement()), x, y, width, -919819);
        y += 13;
        if (definition.weaponRequirementTag().isPresent()) {
            drawFitted(graphics, Component.m_237110_("screen.tog_ascension.skills.detail.weapon",
                    weaponTagLabel(definition.weaponRequirementTag().get())), x, y, width,
                    -994694);
            y += 13;
        }
        // Lore gets whatever height is left at 10 pixels per line, with a minimum of two lines; 65
        // pixels left gives (65 - 5) / 10 = 6 lines.
        drawWrapped(graphics, skillLore(definition), x, y, width, Math.max(2, (rect.bottom() - y - 5) / 10),
                -5720385);
    }

    /**
     * Draws the hotbar shell behind the slot buttons; the assigned count and hint appear only when
     * the footer is at least 420 wide, and the hint gets the space right of the 182-pixel shell.
     */
    private void renderLoadout(GuiGraphics graphics) {
        int left = loadoutLeft();
        TowerSkillUi.hotbarShell(graphics, left, this.layout.footer().y());
        if (this.layout.footer().width() >= 420) {
            // Counts only non-null loadout entries, because empty slots are stored as null.
            long assigned = this.snapshot.loadout().stream().filter(java.util.Objects::nonNull).count();
            String count = Component.m_237110_("screen.tog_ascension.skills.loadout_count", assigned).getString();
            graphics.m_280056_(this.f_96547_, count, this.layout.footer().x() + 5,
                    this.layout.footer().y() + 7, -994694, false);
            String hint = Component.m_237115_("screen.tog_ascension.skills.loadout_hint").getString();
            int space = this.layout.footer().right() - (left + 182) - 12;
            graphics.m_280056_(this.f_96547_, TowerSkillUi.fit(this.f_96547_, hint, space),
                    left + 182 + 7, this.layout.footer().y() + 7,
                    -5720385, false);
        }
    }

    /**
     * On SKILLS the footer holds the loadout, so this hint is drawn only on STATUS, naming the key
     * currently bound to ABILITY_MODE.
     */
    private void renderFooterHint(GuiGraphics graphics) {
        if (this.tab == ScreenTab.SKILLS) {
            return;
        }
        Component hint = Component.m_237110_("screen.tog_ascension.skills.footer.status",
                SkillKeyMappings.ABILITY_MODE.m_90863_());
        graphics.m_280137_(this.f_96547_, TowerSkillUi.fit(this.f_96547_, hint.getString(), this.layout.footer().width() - 10),
                this.f_96543_ / 2, this.layout.footer().y() + 7, -5720385);
    }

    /**
     * Draws a border one pixel outside the active tab and the active filter button; the size check
     * avoids indexing before both tabs exist.
     */
    private void renderSelectedFrames(GuiGraphics graphics) {
        if (this.tabButtons.size() == 2) {
            Button activeTab = this.tab == ScreenTab.STATUS ? this.tabButtons.get(0) : this.tabButtons.get(1);
            TowerUiTheme.drawBorder(graphics, activeTab.m_252754_() - 1, activeTab.m_252907_() - 1,
                    activeTab.m_252754_() + activeTab.m_5711_() + 1,
                    activeTab.m_252907_() + activeTab.m_93694_() + 1, -994694);
        }
        for (int index = 0; index < this.filterButtons.size(); index++) {
            if (PathFilter.values()[index] == this.filter) {
                Button activeFilter = this.filterButtons.get(index);
                TowerUiTheme.drawBorder(graphics, activeFilter.m_252754_() - 1, activeFilter.m_252907_() - 1,
                        activeFilter.m_252754_() + activeFilter.m_5711_() + 1,
                        activeFilter.m_252907_() + activeFilter.m_93694_() + 1, -5111809);
            }
        }
    }

    /**
     * Draws a section panel with its label and a thin rule from just after the label to the right
     * edge, skipped when the label leaves no room.
     */
    private void renderSection(GuiGraphics graphics, TowerUiLayout.Rect rect, Component label) {
        TowerUiTheme.modulePanel(graphics, rect.x(), rect.y(), rect.right(), rect.bottom(), false);
        graphics.m_280614_(this.f_96547_, label, rect.x() + 5, rect.y() + 3,
                -994694, false);
        int line = rect.x() + this.f_96547_.m_92852_(label) + 10;
        if (line < rect.right() - 5) {
            graphics.m_280509_(line, rect.y() + 7, rect.right() - 5, rect.y() + 8, -15244435);
        }
    }

    /**
     * Lays out one resource line: an 18-pixel label column, a progress bar at least 20 wide, and
     * the value pair right-aligned and formatted with compact.
     */
    private void drawResource(GuiGraphics graphics, int x, int y, int width, String label,
                              double value, double maximum, int fill, int highlight) {
        int labelWidth = 18;
        graphics.m_280056_(this.f_96547_, label, x, y, highlight, true);
        TowerSkillUi.progressBar(graphics, x + labelWidth, y + 1, Math.max(20, width - labelWidth), 8,
                value, maximum, fill, highlight);
        String amount = compact(value) + '/' + compact(maximum);
        graphics.m_280056_(this.f_96547_, amount, x + width - this.f_96547_.m_92895_(amount) - 2, y,
                -919819, true);
    }

    /**
     * Shows XP toward the next threshold of one path: the smallest requirement above the current
     * XP among that path's position skills; with xp 150 and requirements 100, 200 and 400 the
     * target is 200.
     */
    private void renderPathProgress(GuiGraphics graphics, ResourceLocation position,
                                    int x, int y, int width, boolean primary) {
        if (position == null) {
            return;
        }
        long xp = this.snapshot.positionXp().getOrDefault(position, 0L);
        long next = this.snapshot.definitions().stream()
                .filter(definition -> SOURCE_POSITION.equals(definition.source()))
                .filter(definition -> position.equals(definition.positionId()))
                .mapToLong(SkillDefinitionSummary::xpRequirement)
                .filter(requirement -> requirement > xp)
                .min()
                .orElse(Math.max(1L, xp));
        Component pathType = Component.m_237115_(primary
                ? "screen.tog_ascension.skills.filter.primary"
                : "screen.tog_ascension.skills.filter.secondary");
        String label = pathType.getString() + " · " + translatedId(SOURCE_POSITION, position)
                + " · " + xp + '/' + next;
        graphics.m_280056_(this.f_96547_, TowerSkillUi.fit(this.f_96547_, label, width), x, y,
                -919819, false);
        TowerSkillUi.progressBar(graphics, x, y + 11, width, 8, xp, next, -15244435,
                primary ? -994694 : -5111809);
    }

    /**
     * Splits the body for the STATUS tab; the wide layout puts identity on the left and stacks
     * resources over attributes on the right, while the compact layout stacks all three.
     */
    private StatusRects statusRects() {
        TowerUiLayout.Rect body = this.layout.body();
        if (this.layout.wide()) {
            // A body 600 wide gives max(210, 240) = 240 for the left column, of which the identity
            // panel uses 235.
            int leftWidth = Math.max(210, (int) Math.round(body.width() * 0.40D));
            TowerUiLayout.Rect identity = new TowerUiLayout.Rect(body.x() + 3, body.y() + 3,
                    leftWidth - 5, body.height() - 6);
            int rightX = identity.right() + GAP;
            int rightWidth = body.right() - rightX - 3;
            // Resources take a third of the body height, kept within 62 to 78 pixels.
            int resourcesHeight = Math.min(78, Math.max(62, body.height() / 3));
            TowerUiLayout.Rect resources = new TowerUiLayout.Rect(rightX, body.y() + 3,
                    rightWidth, resourcesHeight);
            TowerUiLayout.Rect attributes = new TowerUiLayout.Rect(rightX, resources.bottom() + GAP,
                    rightWidth, body.bottom() - resources.bottom() - GAP - 3);
            return new StatusRects(identity, resources, attributes);
        }
        // A 150-pixel body gives identity 150 * 34 / 100 = 51 (range 46 to 56) and resources 150 *
        // 29 / 100 = 43 (range 39 to 46), and attributes take the rest with at least 12 pixels.
        int identityHeight = Math.min(56, Math.max(46, body.height() * 34 / 100));
        int resourcesHeight = Math.min(46, Math.max(39, body.height() * 29 / 100));
        TowerUiLayout.Rect identity = new TowerUiLayout.Rect(body.x() + 3, body.y() + 3,
                body.width() - 6, identityHeight);
        TowerUiLayout.Rect resources = new TowerUiLayout.Rect(body.x() + 3, identity.bottom() + 3,
                body.width() - 6, resourcesHeight);
        TowerUiLayout.Rect attributes = new TowerUiLayout.Rect(body.x() + 3, resources.bottom() + 3,
                body.width() - 6, Math.max(12, body.bottom() - resources.bottom() - 6));
        return new StatusRects(identity, resources, attributes);
    }

    /**
     * Places an 18-pixel filter strip at the top and content below it; the compact layout returns
     * a null details rectangle, and only the wide layout reads details.
     */
    private SkillsRects calculateSkillsRects() {
        TowerUiLayout.Rect body = this.layout.body();
        TowerUiLayout.Rect filters = new TowerUiLayout.Rect(body.x() + 3, body.y() + 3,
                body.width() - 6, 18);
        int contentTop = filters.bottom() + GAP - 1;
        int contentHeight = Math.max(1, body.bottom() - contentTop - 3);
        if (!this.layout.wide()) {
            return new SkillsRects(filters, new TowerUiLayout.Rect(body.x() + 3, contentTop,
                    body.width() - 6, contentHeight), null);
        }
        // The list takes 58 percent of the width left after the gaps, at least 280; a 500-wide
        // body gives round(489 * 0.58) = 284.
        int listWidth = Math.max(280,
                (int) Math.round((body.width() - GAP * 2 - 1) * 0.58D));
        TowerUiLayout.Rect list = new TowerUiLayout.Rect(body.x() + 3, contentTop, listWidth, contentHeight);
        TowerUiLayout.Rect details = new TowerUiLayout.Rect(list.right() + GAP, contentTop,
                body.right() - list.right() - GAP - 3, contentHeight);
        return new SkillsRects(filters, list, details);
    }

    /**
     * Keeps 22 pixels for the pager and fits as many 24-pixel rows as possible within 2 to 10; a
     * 190-tall list gives 168 / 24 = 7 rows.
     */
    private int rowsPerPage() {
        return Math.max(2, Math.min(10, (this.skillsRects.list().height() - 22) / (ROW_HEIGHT + ROW_GAP)));
    }

    /**
     * Opens a new screen on the target tab, keeping filter and selection but going back to page 0;
     * choosing the current tab does nothing.
     */
    private void openTab(ScreenTab target) {
        if (this.f_96541_ != null && target != this.tab) {
            this.f_96541_.m_91152_(new SkillLoadoutScreen(this.snapshot, target, this.filter, 0, this.selectedSkill));
        }
    }

    /**
     * Switching filters always lands on SKILLS at page 0 and drops the selection.
     */
    private void changeFilter(PathFilter target) {
        if (this.f_96541_ != null && target != this.filter) {
            this.f_96541_.m_91152_(new SkillLoadoutScreen(this.snapshot, ScreenTab.SKILLS,
                    target, 0, null));
        }
    }

    /**
     * Clamps the target into 0 to maxPage and reopens the screen; from page 3 of 4 pages a next
     * request for 4 becomes 3, which still rebuilds the screen.
     */
    private void changePage(int target) {
        if (this.f_96541_ == null) {
            return;
        }
        int maxPage = Math.max(0, (definitionsForFilter(this.filter).size() - 1) / rowsPerPage());
        this.f_96541_.m_91152_(new SkillLoadoutScreen(this.snapshot, ScreenTab.SKILLS, this.filter,
                Math.max(0, Math.min(maxPage, target)), this.selectedSkill));
    }

    /**
     * Clicking the selected skill again clears the selection; the feedback then shows a cleared
     * tip, the selected name or the first failure reason, and rows and slots are restyled.
     */
    private void selectSkill(ResourceLocation skillId) {
        this.selectedSkill = Objects.equals(this.selectedSkill, skillId) ? null : skillId;
        SkillDefinitionSummary definition = definition(this.selectedSkill);
        if (definition == null) {
            setFeedback(Component.m_237115_("screen.tog_ascension.skills.tip.selection_cleared"));
        } else if (canAssignDefinition(definition)) {
            setFeedback(Component.m_237110_("screen.tog_ascension.skills.selected",
                    Component.m_237115_(definition.displayNameKey())).m_130940_(ChatFormatting.AQUA));
        } else {
            setFeedback(assignmentFailureReason(definition.id(), definition).m_6881_()
                    .m_130940_(ChatFormatting.GOLD));
        }
        refreshVisualState();
    }

    /**
     * With a selection the slot receives it; otherwise an occupied slot selects its skill and an
     * empty slot asks for a selection first.
     */
    private void handleSlotPress(int slot) {
        if (this.selectedSkill != null) {
            assignToSlot(slot, this.selectedSkill);
            return;
        }
        ResourceLocation current = slot >= 0 && slot < this.snapshot.loadout().size()
                ? this.snapshot.loadout().get(slot)
                : null;
        if (current != null) {
            selectSkill(current);
        } else {
            setFeedback(Component.m_237115_("screen.tog_ascension.skills.tip.needs_selection"));
        }
    }

    /**
     * Checks the slot range and assignability locally before sending; the success message is shown
     * straight away, while the loadout itself only changes when a newer snapshot arrives in tick.
     */
    private void assignToSlot(int slot, ResourceLocation skillId) {
        SkillDefinitionSummary definition = definition(skillId);
        // A null definition fails through isUnlocked(null) before any field is read, and
        // assignmentFailureReason then reports that a selection is needed.
        if (slot < 0 || slot >= 9 || !canAssignDefinition(definition)) {
            setFeedback(assignmentFailureReason(skillId, definition));
            return;
        }
        TogNetwork.sendSkillAssignment(slot, skillId);
        setFeedback(Component.m_237110_("screen.tog_ascension.skills.slot.current",
                slot + 1, Component.m_237115_(definition.displayNameKey()))
                .m_130940_(ChatFormatting.GREEN));
    }

    /**
     * Sending null as the skill asks the server to empty the slot; slots beyond the loadout size
     * are ignored.
     */
    private void clearSlot(int slot) {
        if (slot < 0 || slot >= this.snapshot.loadout().size()) {
            return;
        }
        TogNetwork.sendSkillAssignment(slot, null);
        setFeedback(Component.m_237110_("screen.tog_ascension.skills.slot.empty", slot + 1)
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Refuses locally when no points are left; otherwise it sends the request, and the new values
     * appear when the next snapshot updates the labels.
     */
    private void spendAttributePoint(int attributeIndex) {
        if (attributeIndex < 0 || attributeIndex >= this.snapshot.attributes().size()) {
            return;
        }
        if (this.snapshot.unspentAttributePoints() <= 0) {
            setFeedback(Component.m_237115_("screen.tog_ascension.skills.attribute.no_points")
                    .m_130940_(ChatFormatting.GOLD));
            return;
        }
        TogNetwork.spendAttributePoint(attributeIndex);
        setFeedback(Component.m_237115_("screen.tog_ascension.skills.attribute.spending")
                .m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Combines the attribute's hint with a second line that shows the unspent point count.
     */
    private Tooltip attributeTooltip(String id) {
        return Tooltip.m_257550_(Component.m_237115_("screen.tog_ascension.skills.hint.attribute." + id)
                .m_6881_()
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237110_(
                        "screen.tog_ascension.skills.attribute.spend_hint",
                        this.snapshot.unspentAttributePoints())));
    }

    /**
     * Restyles rows, slots, filters and attribute buttons from the current snapshot without
     * rebuilding them, so the rows and the page stay as they were built.
     */
    private void refreshVisualState() {
        for (Map.Entry<ResourceLocation, TowerSkillRowButton> entry : this.rowButtons.entrySet()) {
            SkillDefinitionSummary definition = definition(entry.getKey());
            if (definition != null) {
                // A row's XP value falls back to 0 when the snapshot has no entry for its path.
                entry.getValue().setVisualState(
                        Objects.equals(this.selectedSkill, definition.id()),
                        isUnlocked(definition),
                        canAssignDefinition(definition),
                        this.snapshot.positionXp().getOrDefault(definition.positionId(), 0L));
            }
        }
        for (int slot = 0; slot < this.slotButtons.size(); slot++) {
            // An empty slot has no definition, zero cooldown and counts as affordable.
            ResourceLocation id = this.snapshot.loadout().get(slot);
            SkillDefinitionSummary definition = definition(id);
            long cooldown = id == null ? 0L : this.snapshot.cooldownRemaining().getOrDefault(id, 0L);
            // A skill counts as affordable only when both current shinsoo and current stamina
            // reach its costs.
            boolean affordable = definition == null
                    || this.snapshot.shinsoo() >= definition.shinsooCost()
                    && this.snapshot.stamina() >= definition.staminaCost();
            this.slotButtons.get(slot).setVisualState(
                    definition, cooldown, affordable, id != null && id.equals(this.selectedSkill));
            this.slotButtons.get(slot).m_257544_(Tooltip.m_257550_(slotTooltip(slot)));
        }
        for (int index = 0; index < this.filterButtons.size(); index++) {
            PathFilter target = PathFilter.values()[index];
            this.filterButtons.get(index).m_93666_(filterLabel(target));
            // A filter with no skills is disabled unless it is the active one.
            this.filterButtons.get(index).f_93623_ = !definitionsForFilter(target).isEmpty() || target == this.filter;
        }
        List<Integer> values = this.snapshot.attributes();
        // Attribute labels, active flags and tooltips are recomputed because values and unspent
        // points change between snapshots.
        for (int index = 0; index < Math.min(this.attributeButtons.size(), values.size()); index++) {
            String id = ATTRIBUTE_IDS[index];
            Component shortName = Component.m_237115_(
                    "screen.tog_ascension.skills.attribute." + id + ".short");
            this.attributeButtons.get(index).m_93666_(Component.m_237113_(
                    shortName.getString() + ' ' + values.get(index)));
            this.attributeButtons.get(index).f_93623_ = this.snapshot.unspentAttributePoints() > 0
                    && values.get(index) < 1000000;
            this.attributeButtons.get(index).m_257544_(attributeTooltip(id));
        }
    }

    /**
     * Picks the path id for the filter (primary position, secondary position or lineage) and
     * returns that path's definitions sorted by slot; no path gives an empty list.
     */
    private List<SkillDefinitionSummary> definitionsForFilter(PathFilter target) {
        ResourceLocation path = switch (target) {
            case PRIMARY -> this.snapshot.primaryPosition().orElse(null);
            case SECONDARY -> this.snapshot.secondaryPosition().orElse(null);
            case FAMILY -> this.snapshot.lineageId().orElse(null);
        };
        // Family skills store the lineage id in positionId, so both sources are matched on that
        // same field.
        String source = target == PathFilter.FAMILY ? SOURCE_FAMILY : SOURCE_POSITION;
        if (path == null) {
            return List.of();
        }
        return this.snapshot.definitions().stream()
                .filter(definition -> source.equals(definition.source()))
                .filter(definition -> path.equals(definition.positionId()))
                .sorted(Comparator.comparingInt(SkillDefinitionSummary::slot))
                .toList();
    }

    private boolean isUnlocked(SkillDefinitionSummary definition) {
        return definition != null && this.snapshot.unlocked().contains(definition.id());
    }

    /**
     * A skill must be unlocked and its path's XP must reach the requirement; then family skills
     * need the current lineage and position skills need the current primary or secondary position,
     * and any other source is refused.
     */
    private boolean canAssignDefinition(SkillDefinitionSummary definition) {
        if (!isUnlocked(definition)
                || this.snapshot.positionXp().getOrDefault(definition.positionId(), 0L)
                < definition.xpRequirement()) {
            return false;
        }
        if (SOURCE_FAMILY.equals(definition.source())) {
            return this.snapshot.lineageId().filter(definition.positionId()::equals).isPresent();
        }
        return SOURCE_POSITION.equals(definition.source())
                && (this.snapshot.primaryPosition().filter(definition.positionId()::equals).isPresent()
                || this.snapshot.secondaryPosition().filter(definition.positionId()::equals).isPresent());
    }

    /**
     * Checks the same conditions as canAssignDefinition in the same order and returns the first
     * one that fails; anything that gets past the lineage check falls through to the
     * wrong-position message.
     */
    private Component assignmentFailureReason(ResourceLocation id, SkillDefinitionSummary definition) {
        if (id == null || definition == null) {
            return Component.m_237115_("screen.tog_ascension.skills.tip.needs_selection");
        }
        if (!this.snapshot.unlocked().contains(id)) {
            return Component.m_237115_("message.tog_ascension.skill.result.not_unlocked");
        }
        if (this.snapshot.positionXp().getOrDefault(definition.positionId(), 0L) < definition.xpRequirement()) {
            return Component.m_237115_("message.tog_ascension.skill.result.progress_locked");
        }
        if (SOURCE_FAMILY.equals(definition.source())) {
            return Component.m_237115_("message.tog_ascension.skill.result.lineage_required");
        }
        return Component.m_237115_("message.tog_ascension.skill.result.wrong_position");
    }

    /**
     * Builds a label such as base · path (count), with "-" when the filter has no path; lineage
     * names use the lineage translation category.
     */
    private Component filterLabel(PathFilter target) {
        String base = Component.m_237115_("screen.tog_ascension.skills.filter." + target.key()).getString();
        ResourceLocation id = switch (target) {
            case PRIMARY -> this.snapshot.primaryPosition().orElse(null);
            case SECONDARY -> this.snapshot.secondaryPosition().orElse(null);
            case FAMILY -> this.snapshot.lineageId().orElse(null);
        };
        String category = target == PathFilter.FAMILY ? "lineage" : SOURCE_POSITION;
        String path = id == null ? "-" : translatedId(category, id);
        return Component.m_237113_(base + " · " + path + " (" + definitionsForFilter(target).size() + ')');
    }

    private Component filterTooltip(PathFilter target) {
        return Component.m_237115_("screen.tog_ascension.skills.filter." + target.key() + ".tooltip");
    }

    /**
     * Joins the summary, the assignability state, an optional weapon line and the lore, separated
     * by newlines.
     */
    private Component skillTooltip(SkillDefinitionSummary definition) {
        long xp = this.snapshot.positionXp().getOrDefault(definition.positionId(), 0L);
        Component tooltip = Component.m_237110_("screen.tog_ascension.skills.detail.summary",
                Component.m_237115_(definition.displayNameKey()), definition.tier().id(),
                definition.shinsooCost(), definition.staminaCost(),
                definition.cooldownTicks() / 20.0D, xp, definition.xpRequirement());
        Component state = canAssignDefinition(definition)
                ? Component.m_237115_("screen.tog_ascension.skills.detail.ready").m_130940_(ChatFormatting.GREEN)
                : assignmentFailureReason(definition.id(), definition).m_6881_().m_130940_(ChatFormatting.GOLD);
        tooltip = tooltip.m_6881_().m_7220_(Component.m_237113_("\n")).m_7220_(state);
        if (definition.weaponRequirementTag().isPresent()) {
            tooltip = tooltip.m_6881_().m_7220_(Component.m_237113_("\n"))
                    .m_7220_(Component.m_237110_("screen.tog_ascension.skills.detail.weapon",
                            weaponTagLabel(definition.weaponRequirementTag().get())));
        }
        return tooltip.m_6881_().m_7220_(Component.m_237113_("\n")).m_7220_(skillLore(definition));
    }

    /**
     * Looks up lore by the id's path only; when the translation comes back equal to the key
     * itself, the entry is missing and a generic text is used instead.
     */
    private Component skillLore(SkillDefinitionSummary definition) {
        if (definition == null) {
            return Component.m_237119_();
        }
        String key = "skill.tog_ascension." + definition.id().m_135815_() + ".lore";
        String translated = Component.m_237115_(key).getString();
        return translated.equals(key)
                ? Component.m_237115_("screen.tog_ascension.skills.lore_unknown")
                : Component.m_237113_(translated);
    }

    /**
     * An empty slot shows only its number; an occupied one shows its number, the skill name (or
     * the raw id path if the definition is unknown) and a line about clearing.
     */
    private Component slotTooltip(int slot) {
        ResourceLocation current = slot >= 0 && slot < this.snapshot.loadout().size()
                ? this.snapshot.loadout().get(slot)
                : null;
        SkillDefinitionSummary definition = definition(current);
        return current == null
                ? Component.m_237110_("screen.tog_ascension.skills.slot.empty", slot + 1)
                : Component.m_237110_("screen.tog_ascension.skills.slot.current", slot + 1,
                        definition == null ? current.m_135815_()
                                : Component.m_237115_(definition.displayNameKey()))
                .m_6881_().m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237115_("screen.tog_ascension.skills.slot.clear_hint"));
    }

    private Component pathLabel(SkillDefinitionSummary definition) {
        String category = SOURCE_FAMILY.equals(definition.source()) ? "lineage" : SOURCE_POSITION;
        return Component.m_237113_(translatedId(category, definition.positionId()));
    }

    /**
     * Linear search through the snapshot definitions, returning the first matching id or null.
     */
    private SkillDefinitionSummary definition(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        return this.snapshot.definitions().stream()
                .filter(value -> value.id().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Translates only the last path segment, so an id path group/name uses the key suffix
     * category.name.
     */
    private String translatedId(String category, ResourceLocation id) {
        if (id == null) {
            return "-";
        }
        String path = id.m_135815_();
        int slash = path.lastIndexOf('/');
        String suffix = slash >= 0 ? path.substring(slash + 1) : path;
        return Component.m_237115_("screen.tog_ascension.destiny.value."
                + category + '.' + suffix).getString();
    }

    private String translatedGift(ResourceLocation id) {
        return translatedId("gift", id);
    }

    /**
     * Turns the tag's last path segment into title-case words; long_sword becomes Long Sword, and
     * dashes and underscores both count as separators.
     */
    private String weaponTagLabel(ResourceLocation tag) {
        if (tag == null) {
            return "-";
        }
        String path = tag.m_135815_();
        int slash = path.lastIndexOf('/');
        String value = slash >= 0 ? path.substring(slash + 1) : path;
        return Arrays.stream(value.replace('-', ' ').replace('_', ' ').split("\\s+"))
                .filter(part -> !part.isBlank())
                .map(part -> part.substring(0, 1).toUpperCase() + part.substring(1))
                .collect(Collectors.joining(" "));
    }

    private String storyStageLabel() {
        return Component.m_237115_("screen.tog_ascension.skills.stage." + this.snapshot.storyStage().id()).getString();
    }

    /**
     * Maps the player's current dimension to a floor number; both FLOOR_TWO and REGULAR_CITY give
     * 2, and any other dimension gives 0.
     */
    private int currentFloor() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return 0;
        }
        if (this.f_96541_.f_91074_.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)) {
            return 1;
        }
        if (this.f_96541_.f_91074_.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)) {
            return 2;
        }
        if (this.f_96541_.f_91074_.m_9236_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY)) {
            return 2;
        }
        return this.f_96541_.f_91074_.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_THREE) ? 3 : 0;
    }

    private void drawFitted(GuiGraphics graphics, Component component, int x, int y,
                            int maximumWidth, int color) {
        graphics.m_280056_(this.f_96547_, TowerSkillUi.fit(this.f_96547_, component.getString(), maximumWidth),
                x, y, color, false);
    }

    /**
     * Wraps to the given width (at least 1) and draws at most maximumLines lines, 10 pixels apart.
     */
    private void drawWrapped(GuiGraphics graphics, Component component, int x, int y,
                             int maximumWidth, int maximumLines, int color) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(component, Math.max(1, maximumWidth));
        for (int index = 0; index < Math.min(maximumLines, lines.size()); index++) {
            graphics.m_280649_(this.f_96547_, lines.get(index), x, y + index * 10, color, false);
        }
    }

    /**
     * Whole-looking values print without decimals: 19.98 rounds to 20 with a difference of 0.02,
     * below 0.05, so it prints 20, while 19.5 prints 19.5; Locale.ROOT keeps the decimal point a
     * dot.
     */
    private String compact(double value) {
        double rounded = Math.rint(value);
        return Math.abs(value - rounded) < 0.05D
                ? Long.toString((long) rounded)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Four filled bars form the small mark next to the header title.
     */
    private void drawTowerMark(GuiGraphics graphics, int centerX, int centerY) {
        graphics.m_280509_(centerX - 5, centerY + 5, centerX + 6, centerY + 6, -9349334);
        graphics.m_280509_(centerX - 4, centerY + 1, centerX + 5, centerY + 2, -3102126);
        graphics.m_280509_(centerX - 3, centerY - 4, centerX + 4, centerY - 3, -9349334);
        graphics.m_280509_(centerX, centerY - 6, centerX + 1, centerY + 6, -11346459);
    }

    /**
     * Centres the 182-pixel hotbar shell in the footer; a footer at x 10 that is 400 wide gives 10
     * + 218 / 2 = 119.
     */
    private int loadoutLeft() {
        return this.layout.footer().x() + (this.layout.footer().width()
                - 182) / 2;
    }

    /**
     * Repeats the slot geometry of buildLoadoutSlots; a pointer 45 pixels past the first slot's
     * left edge gives 45 / 20 = 2, the slot shown as 3, and the min keeps the result within 8.
     */
    private int hoveredLoadoutSlot(double mouseX, double mouseY) {
        int left = loadoutLeft() + 1;
        int top = this.layout.footer().y() + 1;
        if (mouseX < left || mouseX >= left + 180
                || mouseY < top || mouseY >= top + 20) {
            return -1;
        }
        return Math.min(8, (int) (mouseX - left) / 20);
    }

    /**
     * Returns the id of the first row whose bounds contain the pointer, or null when none does.
     */
    private ResourceLocation hoveredSkill(double mouseX, double mouseY) {
        return this.rowButtons.entrySet().stream()
                .filter(entry -> entry.getValue().m_5953_(mouseX, mouseY))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * A right click on a loadout slot clears it before any widget sees the click; a left click
     * that a widget handles over a skill row also starts a drag of that skill.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.tab == ScreenTab.SKILLS && button == 1) {
            int slot = hoveredLoadoutSlot(mouseX, mouseY);
            if (slot >= 0) {
                clearSlot(slot);
                return true;
            }
        }
        // The row under the pointer is found before the press is passed on, so the drag starts
        // with the skill that was under the pointer at press time.
        ResourceLocation hovered = this.tab == ScreenTab.SKILLS
                ? hoveredSkill(mouseX, mouseY) : null;
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (handled && button == 0 && hovered != null) {
            this.draggingSkill = hovered;
        }
        return handled;
    }

    /**
     * Releasing a dragged skill over a slot assigns it; in every other case the drag is dropped
     * and the release goes on to the superclass.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (this.tab == ScreenTab.SKILLS && button == 0 && this.draggingSkill != null) {
            ResourceLocation dragged = this.draggingSkill;
            this.draggingSkill = null;
            int slot = hoveredLoadoutSlot(mouseX, mouseY);
            if (slot >= 0) {
                assignToSlot(slot, dragged);
                return true;
            }
        }
        this.draggingSkill = null;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Scrolling inside the list moves one page, up for the previous page and down for the next;
     * changePage clamps the result.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.tab == ScreenTab.SKILLS && delta != 0.0D
                && this.skillsRects.list().x() <= mouseX && mouseX < this.skillsRects.list().right()
                && this.skillsRects.list().y() <= mouseY && mouseY < this.skillsRects.list().bottom()) {
            changePage(this.page - (int) Math.signum(delta));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Ctrl+Tab toggles between the two tabs
        if (keyCode == GLFW.GLFW_KEY_TAB && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            openTab(this.tab == ScreenTab.STATUS ? ScreenTab.SKILLS : ScreenTab.STATUS);
            return true;
        }
        if (this.tab == ScreenTab.SKILLS) {
            int slot = slotFromKey(keyCode);
            if (slot >= 0) {
                handleSlotPress(slot);
                return true;
            }
            // X clears the current selection
            if (keyCode == GLFW.GLFW_KEY_X && this.selectedSkill != null) {
                this.selectedSkill = null;
                setFeedback(Component.m_237115_("screen.tog_ascension.skills.tip.selection_cleared"));
                refreshVisualState();
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** Maps the 1-9 keys of the top row and the numpad to slot indices. */
    private int slotFromKey(int keyCode) {
        // GLFW numbers the top-row keys 1 to 9 one after another, so KEY_3 minus KEY_1 gives slot
        // 2; the 0 key is not mapped.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            return keyCode - GLFW.GLFW_KEY_1;
        }
        if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_9) {
            return keyCode - GLFW.GLFW_KEY_KP_1;
        }
        return -1;
    }

    /**
     * A null message is stored as an empty component, which hides the feedback line.
     */
    private void setFeedback(Component message) {
        this.feedback = message == null ? Component.m_237119_() : message;
        this.feedbackExpiresAt = nowTick() + FEEDBACK_TICKS;
    }

    /**
     * Uses the client world's game time; without a world it reads 0, so the expiry checked in tick
     * waits until a world is present.
     */
    private long nowTick() {
        return this.f_96541_ != null && this.f_96541_.f_91073_ != null
                ? this.f_96541_.f_91073_.m_46467_()
                : 0L;
    }

    /**
     * Takes a newer snapshot for the same player when it is a different object whose revision is
     * not lower, then clears feedback once its expiry tick has passed.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (!ensurePlayerContext()) {
            return;
        }
        SkillClientInbox.latest()
                .filter(latest -> latest.playerId().equals(this.snapshot.playerId())
                        && latest != this.snapshot
                        && latest.revision() >= this.snapshot.revision())
                .ifPresent(latest -> {
                    this.snapshot = latest;
                    refreshVisualState();
                });
        if (!this.feedback.getString().isEmpty() && nowTick() > this.feedbackExpiresAt) {
            this.feedback = Component.m_237119_();
        }
    }

    /**
     * Closes the screen when the client has no player, so the rendering and ticking methods never
     * run without one.
     */
    private boolean ensurePlayerContext() {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            return true;
        }
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Areas of the STATUS tab, rebuilt from the layout by statusRects on every call.
     */
    private record StatusRects(TowerUiLayout.Rect identity,
                               TowerUiLayout.Rect resources,
                               TowerUiLayout.Rect attributes) {
    }

    /**
     * Areas of the SKILLS tab; details is null in the compact layout.
     */
    private record SkillsRects(TowerUiLayout.Rect filters,
                               TowerUiLayout.Rect list,
                               TowerUiLayout.Rect details) {
    }
}
