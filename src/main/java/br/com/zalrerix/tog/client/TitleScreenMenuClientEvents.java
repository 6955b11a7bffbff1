package br.com.zalrerix.tog.client;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.registry.TogSoundEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the main menu background art and plays the opening music while the title screen is open,
 * keeping the vanilla menu music silenced meanwhile.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TitleScreenMenuClientEvents {
    private static final ResourceLocation MAIN_MENU_BACKGROUND =
            TogAscension.id("textures/gui/main_menu_background.png");

    /**
     * Native texture size in pixels; the width:height ratio of 1.5 drives both the fit and crop
     * math.
     */
    private static final int MAIN_MENU_WIDTH = 1536;
    private static final int MAIN_MENU_HEIGHT = 1024;

    // Ticks after starting the opening music during which it is not yet checked for being active,
    // giving the stream time to start.
    private static final int STREAM_START_GRACE_TICKS = 40;

    /**
     * A non-null value means the opening music was started and not yet known to be stopped; the
     * tick handler does nothing while it is null.
     */
    private static SoundInstance openingMusicInstance = null;
    private static int streamStartGraceTicks = 0;

    private TitleScreenMenuClientEvents() {
    }

    /**
     * Draws the menu art scaled to fit and centered, over a dimmed layer that covers the whole screen.
     */
    public static void renderMainMenuBackground(GuiGraphics graphics, int width, int height) {
        renderCoverLayer(graphics, width, height);
        // Fits the whole image inside the screen; for example, 1920x1080 gives min(1.25,
        // 1.0546875), so the art is drawn at 1620x1080 at x=150.
        double scale = Math.min(width / (double) MAIN_MENU_WIDTH, height / (double) MAIN_MENU_HEIGHT);
        // Clamped to at least one pixel so tiny windows still have a positive draw size.
        int fittedWidth = Math.max(1, (int) Math.round(MAIN_MENU_WIDTH * scale));
        int fittedHeight = Math.max(1, (int) Math.round(MAIN_MENU_HEIGHT * scale));
        int fittedX = (width - fittedWidth) / 2;
        int fittedY = (height - fittedHeight) / 2;

        graphics.m_280411_(
                MAIN_MENU_BACKGROUND,
                fittedX, fittedY, fittedWidth, fittedHeight,
                0, 0, MAIN_MENU_WIDTH, MAIN_MENU_HEIGHT,
                MAIN_MENU_WIDTH, MAIN_MENU_HEIGHT);
    }

    private static void renderCoverLayer(GuiGraphics graphics, int width, int height) {
        // Height is clamped to one so a zero-height window cannot divide by zero.
        double screenAspect = width / (double) Math.max(1, height);
        double textureAspect = MAIN_MENU_WIDTH / (double) MAIN_MENU_HEIGHT;
        int sourceX = 0;
        int sourceY = 0;
        int sourceWidth = MAIN_MENU_WIDTH;
        int sourceHeight = MAIN_MENU_HEIGHT;

        // A wider screen crops the top and bottom; for example, 16:9 keeps 864 of the 1024 source
        // rows, starting at y=80.
        if (screenAspect > textureAspect) {
            sourceHeight = Math.max(1, (int) Math.round(MAIN_MENU_WIDTH / screenAspect));
            sourceY = (MAIN_MENU_HEIGHT - sourceHeight) / 2;
        } else if (screenAspect < textureAspect) {
            sourceWidth = Math.max(1, (int) Math.round(MAIN_MENU_HEIGHT * screenAspect));
            sourceX = (MAIN_MENU_WIDTH - sourceWidth) / 2;
        }

        // Crop the art to the screen's aspect ratio and draw it darkened to fill the whole screen.
        graphics.m_280246_(0.28F, 0.28F, 0.28F, 1.0F);
        graphics.m_280411_(
                MAIN_MENU_BACKGROUND,
                0, 0, width, height,
                sourceX, sourceY, sourceWidth, sourceHeight,
                MAIN_MENU_WIDTH, MAIN_MENU_HEIGHT);
        // Restores the tint, or later GUI draws would stay darkened.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    @SubscribeEvent
    public static void onTitleScreenOpening(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof TitleScreen)) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Stops any earlier instance first so that reopening the title screen never layers two
        // copies.
        stopOpeningMusic(minecraft);

        // Stop the vanilla menu music so it does not overlap the opening music.
        minecraft.m_91397_().m_120186_();

        // If the sound is not registered, no opening music plays, but the vanilla music is still
        // stopped.
        if (TogSoundEvents.TITLE_MENU_OPENING.isPresent()) {
            openingMusicInstance = SimpleSoundInstance.m_119745_(TogSoundEvents.TITLE_MENU_OPENING.get());
            // Without the grace period, a stream that has not started yet would read as inactive
            // and be dropped right away.
            streamStartGraceTicks = STREAM_START_GRACE_TICKS;
            minecraft.m_91106_().m_120367_(openingMusicInstance);
        }
    }

    @SubscribeEvent
    public static void onTitleScreenClosing(ScreenEvent.Closing event) {
        if (!(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        stopOpeningMusic(Minecraft.m_91087_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || openingMusicInstance == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Covers leaving the title screen when no closing event stopped the music.
        if (!(minecraft.f_91080_ instanceof TitleScreen)) {
            stopOpeningMusic(minecraft);
            return;
        }

        // Only check that the opening music is still active once the grace period has run out.
        if (streamStartGraceTicks > 0) {
            streamStartGraceTicks--;
        } else if (!minecraft.m_91106_().m_120403_(openingMusicInstance)) {
            // The music has ended or was stopped elsewhere; drop the reference.
            openingMusicInstance = null;
            return;
        }

        // Keep the vanilla menu music silenced while the opening music plays.
        minecraft.m_91397_().m_120186_();
    }

    private static void stopOpeningMusic(Minecraft minecraft) {
        if (openingMusicInstance != null) {
            minecraft.m_91106_().m_120399_(openingMusicInstance);
            openingMusicInstance = null;
        }
        // Always resets the grace counter, even when no music was playing.
        streamStartGraceTicks = 0;
    }
}
