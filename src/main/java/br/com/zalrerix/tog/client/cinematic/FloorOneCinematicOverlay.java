/*
 * Shows a timed, fading title card with an optional subtitle over the client GUI, driven by static
 * state shared by three entry points. showTitleCard stores the translation keys and colors, sets a
 * duration of at least 40 ticks, resets the tick count and plays a sound. onClientTick counts
 * ticks and clears the keys when the duration is reached. onRenderGui draws the card only while a
 * title key is set, fading in over the first 20 ticks and out over the last 20.
 */
package br.com.zalrerix.tog.client.cinematic;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT)
public final class FloorOneCinematicOverlay {
    /**
     * A null title key means no card is active, and both event handlers return early on it;
     * clearing it is what ends the card.
     */
    private static String activeTitleKey = null;
    private static String activeSubtitleKey = null;
    /**
     * Only the low 24 RGB bits of these colors are used at render time, because the alpha byte is
     * replaced by the fade value.
     */
    private static int primaryColor = 0xFFD0AA52;
    private static int secondaryColor = 0xFF52DDE5;
    private static int totalDurationTicks = 0;
    private static int elapsedTicks = 0;

    private FloorOneCinematicOverlay() {
    }

    public static void showTitleCard(String titleKey, String subtitleKey, int primary, int secondary, int durationTicks) {
        activeTitleKey = titleKey;
        activeSubtitleKey = subtitleKey;
        primaryColor = primary;
        secondaryColor = secondary;
        // The 40-tick floor keeps the 20-tick fade-in and 20-tick fade-out from overlapping; a
        // request of 10 ticks becomes 40.
        totalDurationTicks = Math.max(40, durationTicks);
        elapsedTicks = 0;

        // Play a sound when the title card opens
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11736_, 0.85F, 0.6F));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only in the END phase makes each client tick add exactly one to elapsedTicks.
        if (event.phase != TickEvent.Phase.END) return;
        if (activeTitleKey == null) return;

        elapsedTicks++;
        // Reaching the duration clears both keys, which hides the card; a later showTitleCard
        // resets elapsedTicks to zero.
        if (elapsedTicks >= totalDurationTicks) {
            activeTitleKey = null;
            activeSubtitleKey = null;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (activeTitleKey == null) return;

        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics graphics = event.getGuiGraphics();

        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        Font font = mc.f_91062_;

        // Calculate smooth fade-in and fade-out
        int fadeInTicks = 20;
        int fadeOutTicks = 20;
        
        float alphaRatio;
        if (elapsedTicks < fadeInTicks) {
            alphaRatio = elapsedTicks / (float) fadeInTicks;
        } else if (elapsedTicks > totalDurationTicks - fadeOutTicks) {
            // With a total of 100 ticks and 90 elapsed, this gives (100 - 90) / 20 = 0.5, which is
            // half opacity.
            alphaRatio = (totalDurationTicks - elapsedTicks) / (float) fadeOutTicks;
        } else {
            alphaRatio = 1.0F;
        }
        // The clamp keeps the ratio between 0 and 1 before it is turned into an 8-bit alpha.
        alphaRatio = Mth.m_14036_(alphaRatio, 0.0F, 1.0F);
        
        // A ratio of 0.5 gives (int) 127.5 = 127, shifted into the top byte as 0x7F000000.
        int alpha = (int) (alphaRatio * 255.0F) << 24;
        int finalPrimaryColor = alpha | (primaryColor & 0x00FFFFFF);
        int finalSecondaryColor = alpha | (secondaryColor & 0x00FFFFFF);

        // Draw the Title with scaling
        PoseStack poseStack = graphics.m_280168_();
        poseStack.m_85836_();
        
        Component titleComponent = Component.m_237115_(activeTitleKey);
        int titleWidth = font.m_92852_(titleComponent);
        int centerY = height / 3 - 10;
        
        // This inner push limits the translate and scale to the title, so the subtitle is drawn in
        // unscaled screen coordinates after the matching pop.
        poseStack.m_85836_();
        float scale = 1.35F;
        poseStack.m_252880_(width / 2.0F, centerY, 0.0F);
        poseStack.m_85841_(scale, scale, 1.0F);
        // The title is drawn at minus half its unscaled width around the translated origin, so it
        // stays horizontally centered after scaling by 1.35.
        graphics.m_280614_(font, titleComponent, -titleWidth / 2, 0, finalPrimaryColor, true);
        poseStack.m_85849_();

        // Draw Subtitle
        if (activeSubtitleKey != null && !activeSubtitleKey.isBlank()) {
            Component subtitleComponent = Component.m_237115_(activeSubtitleKey);
            int subtitleWidth = font.m_92852_(subtitleComponent);
            // The gap below the title is font.f_92710_ scaled by 1.35 plus 6; with a value of 9
            // this is 12 + 6 = 18 pixels below centerY.
            int subtitleY = centerY + (int) (font.f_92710_ * scale) + 6;
            graphics.m_280614_(font, subtitleComponent, (width - subtitleWidth) / 2, subtitleY, finalSecondaryColor, true);
        }

        // This pop balances the outer push made before the title was drawn.
        poseStack.m_85849_();
    }
}
