/*
 * Checks the layout once per process. verifyOnce goes through six fixed viewports; for each one it
 * builds the HUD, two centred panels and the skill menu with TowerUiLayout. It then requires
 * containment, non-overlap, minimum sizes and fixed hotbar geometry. The first failed check throws
 * an IllegalStateException naming the rule. verified is set only after every viewport passes, so
 * after a failure the next call runs all checks again.
 */
package br.com.zalrerix.tog.client.ui;

/**
 * Checks client UI geometry invariants once across a fixed set of viewports,
 * throwing if any of them is violated.
 */
public final class TowerUiLayoutVerifier {
    private static boolean verified;

    private TowerUiLayoutVerifier() {
    }

    public static void verifyOnce() {
        if (verified) {
            return;
        }
        // The list starts at the 320x240 minimum and includes a width at or below 340, which uses
        // HUD margin 4.
        final int[][] viewports = {
                {320, 240}, {427, 240}, {640, 240}, {640, 360},
                {854, 480}, {1280, 720}
        };
        for (final int[] viewport : viewports) {
            verifyViewport(viewport[0], viewport[1]);
        }
        verified = true;
    }

    private static void verifyViewport(final int width, final int height) {
        final TowerUiLayout.HudLayout hud = TowerUiLayout.hud(width, height);
        require(hud.status().inside(width, height), "status panel escaped " + width + "x" + height);
        require(hud.abilityBar().inside(width, height), "ability bar escaped " + width + "x" + height);
        require(hud.swappedAbilityBar().inside(width, height),
                "swapped ability bar escaped " + width + "x" + height);
        // Only the status panel is tested against the default bar. The swapped bar is checked for
        // its width and bottom edge instead.
        require(!hud.status().overlaps(hud.abilityBar()), "HUD regions overlap at " + width + "x" + height);
        require(hud.slotWidth() == TowerSkillUi.SLOT_SIZE
                        && hud.slotGap() == 0,
                "ability slots diverged from vanilla hotbar geometry at " + width + "x" + height);
        require(hud.swappedAbilityBar().width() == TowerSkillUi.HOTBAR_WIDTH
                        && hud.swappedAbilityBar().bottom() == height,
                "ability bar no longer replaces the vanilla hotbar at " + width + "x" + height);

        // At 320x240 both panels come out at 308x228, and that height feeds the checks in
        // verifyScreenInternals.
        final TowerUiLayout.Rect destiny = TowerUiLayout.centeredPanel(width, height,
                300, 760, 226, 330);
        final TowerUiLayout.Rect admin = TowerUiLayout.centeredPanel(width, height,
                300, 620, 226, 360);
        require(destiny.inside(width, height), "Destiny panel escaped viewport");
        require(admin.inside(width, height), "admin panel escaped viewport");

        final TowerUiLayout.MenuLayout menu = TowerUiLayout.skillMenu(width, height);
        require(menu.panel().inside(width, height), "skill menu panel escaped viewport");
        require(menu.header().inside(width, height), "skill menu header escaped viewport");
        require(menu.tabs().inside(width, height), "skill menu tabs escaped viewport");
        require(menu.body().inside(width, height), "skill menu body escaped viewport");
        require(menu.footer().inside(width, height), "skill menu footer escaped viewport");
        require(!menu.body().overlaps(menu.footer()), "skill menu body overlaps hotbar footer");
        require(menu.body().height() >= 60, "skill menu has no usable content height");
        require(menu.footer().height() >= TowerSkillUi.HOTBAR_HEIGHT,
                "skill menu footer cannot contain its hotbar");
        // Rows take 24 pixels after 44 reserved pixels, bounded to 2..10. At 320x240 the body
        // height is 137, so (137 - 44) / 24 = 3, which just meets the requirement below.
        final int visibleRows = Math.max(2,
                Math.min(10, (menu.body().height() - 44) / 24));
        require(visibleRows >= 3, "skill menu cannot show three readable skill rows");
        verifyScreenInternals(destiny, admin);
    }

    /**
     * Structural invariants for content inside the Destiny/admin panels: they
     * catch the case where every rectangle remains on-screen but two controls
     * occupy the same area.
     */
    private static void verifyScreenInternals(final TowerUiLayout.Rect destiny,
            final TowerUiLayout.Rect admin) {
        // All positions here are offsets from each panel's top-left corner; only the panel sizes
        // change with the viewport.
        final int destinyPadding = 12;
        final int destinyCardsTop = 43;
        // For a 228-high panel the preview is at 180 and the status at 168. Then 168 - 5 - 43 =
        // 120 is at least 104, and 180 + 20 = 200 is at most 205.
        final int destinyPreviewY = destiny.height() - 54 + 6;
        final int destinyStatusY = destinyPreviewY - 12;
        require(destinyStatusY - 5 - destinyCardsTop >= 104,
                "Destiny cards cannot retain their minimum readable height");
        require(destinyPreviewY + 20 <= destiny.height() - 31 + 8,
                "Destiny selectors overlap its action row");

        // At these viewports the admin panel is narrower than 520 only at widths 320 and 427. At
        // height 228 the footer top is 179, which is above 177, and the action top is 205, which
        // is at least 199.
        if (admin.width() < 520) {
            final int lastAttributeBottom = 177;
            final int compactFooterTop = admin.height() - 31 - 18;
            final int actionTop = admin.height() - 31 + 8;
            require(lastAttributeBottom < compactFooterTop,
                    "admin attribute grid overlaps compact footer");
            require(199 <= actionTop,
                    "admin warning/expiry line overlaps compact actions");
        } else {
            // The right column starts at 262, and for a 620-wide panel it ends at 608. The warning
            // ends at 166 and the footer top is height - 41, so the panel must be at least 207
            // high.
            final int contentLeft = destinyPadding;
            final int leftWidth = 236;
            final int rightX = contentLeft + leftWidth + 14;
            final int rightRight = admin.width() - destinyPadding;
            final int lastAttributeBottom = 127;
            final int budgetY = 147;
            final int warningBottom = budgetY + 10 + 9;
            final int wideFooterTop = admin.height() - 41;
            require(contentLeft + leftWidth < rightX,
                    "admin wide identity and attribute columns overlap");
            require(rightX < rightRight,
                    "admin wide attribute column has no readable width");
            require(lastAttributeBottom < budgetY,
                    "admin wide attribute grid overlaps its budget line");
            require(warningBottom <= wideFooterTop,
                    "admin wide budget/warning lines overlap the secure footer");
        }
    }

    /**
     * Each failure throws at once, so later checks for that viewport are not run.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalStateException("Tower UI layout invariant failed: " + message);
        }
    }
}
