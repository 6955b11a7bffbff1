/*
 * Collects the colour constants shared by the admin screen and its editor, and routes panel
 * drawing to the shared tower theme.
 */
package br.com.zalrerix.tog.client.screen;

import br.com.zalrerix.tog.client.ui.TowerUiTheme;

import net.minecraft.client.gui.GuiGraphics;

final class AdminRpgTheme {
    static final int BACKDROP_TOP = -401532894;
    static final int BACKDROP_BOTTOM = -268039922;
    static final int PANEL = -266919379;
    static final int PANEL_INNER = -234221544;
    static final int GOLD = -3102126;
    static final int GOLD_LIGHT = -994694;
    static final int CYAN = -11346459;
    static final int CYAN_LIGHT = -5111809;
    static final int CYAN_DARK = -15244435;
    static final int GOLD_DARK = -9349334;
    static final int MUTED = -5720385;
    static final int TEXT = -919819;
    static final int ERROR = -36744;
    static final int SUCCESS = -8788572;

    private AdminRpgTheme() {
    }

    /**
     * Delegates unchanged to TowerUiTheme.panel, so the admin screen's panel drawing goes through
     * this single place.
     */
    static void panel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        TowerUiTheme.panel(graphics, left, top, right, bottom);
    }

}
