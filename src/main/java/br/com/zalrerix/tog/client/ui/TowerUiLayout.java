/*
 * Turns a scaled viewport size into screen rectangles. hud places a status panel and two possible
 * ability-bar positions using TowerSkillUi's hotbar constants. centeredPanel sizes and centres a
 * modal panel, and skillMenu splits one such panel into header, tabs, body and footer.
 * TowerUiLayoutVerifier checks all results against a fixed list of viewports.
 */
package br.com.zalrerix.tog.client.ui;

/**
 * Foundation geometry for Tower of Glory screens.
 *
 * <p>The methods are pure and Minecraft-independent, so layout mathematics
 * can be validated for any viewport, and rendering components can consume the
 * same bounded rectangles instead of inventing their own coordinates.</p>
 */
public final class TowerUiLayout {
    /**
     * Matches the smallest viewport TowerUiLayoutVerifier checks, 320x240.
     */
    public static final int MIN_SUPPORTED_WIDTH = 320;
    public static final int MIN_SUPPORTED_HEIGHT = 240;

    private TowerUiLayout() {
    }

    /**
     * Returns every non-modal HUD region for a scaled Minecraft viewport.
     */
    public static HudLayout hud(final int screenWidth, final int screenHeight) {
        final int width = Math.max(1, screenWidth);
        final int height = Math.max(1, screenHeight);
        // The margin shrinks to 4 on viewports 340 wide or less.
        final int margin = width <= 340 ? 4 : 6;
        // At width 640, round(204.8) = 205 is clamped to 204. At width 320, 102 is raised to 164.
        // The next line also caps the width so both margins still fit.
        final int statusWidth = clamp((int) Math.round(width * 0.32D), 164, 204);
        final Rect status = new Rect(margin, margin,
                Math.min(statusWidth, Math.max(1, width - margin * 2)), 50);

        final int bottom = height;
        final int hotbarWidth = TowerSkillUi.HOTBAR_WIDTH;
        final int left = Math.max(0, (width - hotbarWidth) / 2);
        // The default bar sits 49 pixels above the bottom edge, while the swapped bar rests on the
        // bottom edge. Both are centred, or pinned to x 0 when the viewport is narrower than 182.
        final Rect abilityBar = new Rect(left,
                Math.max(0, bottom - 49), hotbarWidth, TowerSkillUi.HOTBAR_HEIGHT);
        final Rect swappedAbilityBar = new Rect(left, Math.max(0, bottom - TowerSkillUi.HOTBAR_HEIGHT),
                hotbarWidth, TowerSkillUi.HOTBAR_HEIGHT);

        return new HudLayout(status, abilityBar, swappedAbilityBar, TowerSkillUi.SLOT_SIZE,
                0);
    }

    /** Centers a clamped modal panel while preserving edge margins. */
    public static Rect centeredPanel(final int screenWidth, final int screenHeight,
                                     final int minWidth, final int maxWidth,
                                     final int minHeight, final int maxHeight) {
        // The 12 pixels are subtracted once in total, so a panel at the limit gets 6 pixels on
        // each side after centring.
        final int marginX = 12;
        final int marginY = 12;
        final int maximumWidth = Math.max(1, screenWidth - marginX);
        final int maximumHeight = Math.max(1, screenHeight - marginY);
        // The available space is clamped into [min, max] and then capped again at the available
        // space, so the screen limit wins over the minimum. For a 320-wide screen with min 304,
        // the width is 308 at x 6. For a 300-wide screen, clamp gives 304 but the cap returns 288.
        final int width = Math.min(maximumWidth, clamp(maximumWidth, minWidth, maxWidth));
        final int height = Math.min(maximumHeight, clamp(maximumHeight, minHeight, maxHeight));
        return new Rect(Math.max(0, (screenWidth - width) / 2),
                Math.max(0, (screenHeight - height) / 2), width, height);
    }

    /**
     * Geometry for the skill menu. The footer keeps a hotbar inside the panel,
     * below the body.
     */
    public static MenuLayout skillMenu(final int screenWidth, final int screenHeight) {
        // At 640x360 this gives a panel of 628x348 at (6, 6). That is at least 560 wide, so the
        // layout is marked wide.
        final Rect panel = centeredPanel(screenWidth, screenHeight,
                304, 840, 226, 470);
        final int padding = 8;
        final int headerHeight = 25;
        final int tabsHeight = 18;
        final int footerHeight = 23;
        final Rect header = new Rect(panel.x() + padding, panel.y() + 6,
                panel.width() - padding * 2, headerHeight);
        final Rect tabs = new Rect(panel.x() + padding, panel.y() + 34,
                panel.width() - padding * 2, tabsHeight);
        // The footer sits 8 pixels above the panel bottom. The body starts 56 below the panel top
        // and stops 4 pixels above the footer. With panel y 6 and height 348, the footer is at y
        // 323 and the body spans 62 to 319 with height 257.
        final Rect footer = new Rect(panel.x() + padding, panel.bottom() - footerHeight - 8,
                panel.width() - padding * 2, footerHeight);
        final int bodyTop = panel.y() + 56;
        final Rect body = new Rect(panel.x() + padding, bodyTop,
                panel.width() - padding * 2, Math.max(1, footer.y() - panel.y() - 60));
        return new MenuLayout(panel, header, tabs, body, footer, panel.width() >= 560);
    }

    private static int clamp(final int value, final int minimum, final int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Right and bottom edges are exclusive: x + width and y + height.
     */
    public record Rect(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        /**
         * Requires a positive size and full containment. An edge equal to the screen size still
         * counts as inside.
         */
        public boolean inside(final int screenWidth, final int screenHeight) {
            return x >= 0 && y >= 0 && width > 0 && height > 0
                    && right() <= screenWidth && bottom() <= screenHeight;
        }

        /**
         * The comparisons are strict, so rectangles that only share an edge do not overlap.
         */
        public boolean overlaps(final Rect other) {
            return x < other.right() && right() > other.x
                    && y < other.bottom() && bottom() > other.y;
        }
    }

    public record HudLayout(Rect status, Rect abilityBar,
            Rect swappedAbilityBar, int slotWidth, int slotGap) {
    }

    public record MenuLayout(Rect panel, Rect header, Rect tabs,
                             Rect body, Rect footer, boolean wide) {
    }
}
