/*
 * Gives a Button subclass its own look: m_87963_ builds up colored rectangles from the widget
 * bounds inward, then calls TowerUiTheme.widgetFrame, then m_280139_ with a chosen text color. The
 * colors depend on two base-class flags, f_93623_ and the result of m_198029_. When both are true,
 * an extra overlay is drawn whose alpha follows the wall clock, so it changes from one call to the
 * next.
 */
package br.com.zalrerix.tog.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

public final class TowerButton extends Button {
   public TowerButton(final Button.Builder builder) {
      super(builder);
   }

   protected void m_87963_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
      final int left = this.m_252754_();
      final int top = this.m_252907_();
      final int right = left + this.m_5711_();
      final int bottom = top + this.m_93694_();
      final boolean hovered = this.m_198029_();
      // The f_93623_ test comes first, so when it is false the fill ignores the hover state.
      final int fill = !this.f_93623_ ? -535816675 : (hovered ? -266523335 : -234221544);
      graphics.m_280509_(left, top, right, bottom, -14273730);
      graphics.m_280509_(left + 1, top + 1, right - 1, bottom - 1, fill);
      graphics.m_280509_(left + 2, top + 1, right - 2, top + 2, hovered ? -3102126 : -9349334);
      graphics.m_280509_(left + 2, bottom - 2, right - 2, bottom - 1, hovered ? -11346459 : -15244435);
      if (this.f_93623_) {
         if (hovered) {
            // Dividing the time by 90 and masking with 3 cycles through 0..3 every 360 ms, which
            // gives alpha values of 64, 80, 96 and 112.
            final long pulse = (System.currentTimeMillis() / 90L & 3L);
            final int alpha = 64 + (int)(pulse * 16L);
            // The alpha goes into the top byte and is ORed with fixed low 24 bits, so only the
            // opacity pulses.
            final int highlight = Math.max(0, alpha) << 24 | 4185573;
            graphics.m_280509_(left + 2, top + 2, right - 2, bottom - 2, highlight);
         } else {
            graphics.m_280509_(left + 2, top + 2, right - 2, top + 3, -15244435);
         }
      }
      // This call comes after this class's own rectangles, so its frame is drawn over them.
      TowerUiTheme.widgetFrame(graphics, left, top, this.m_5711_(), this.m_93694_(), this.f_93623_, this.m_198029_(), false);
      final int color = !this.f_93623_ ? -8089448 : (this.m_198029_() ? -5111809 : -919819);
      this.m_280139_(graphics, Minecraft.m_91087_().f_91062_, color);
   }
}
