/*
 * Gives the player the fisherman and light_bearer positions, spends stamina and shinsoo through
 * ability keys, and checks that 20 ticks restore one point of each on the server and in the
 * client's synced snapshot. Two static atomics carry values out of Forge event listeners: the draw
 * count of the latest HUD render and whether the hotbar overlay was canceled. The test then
 * renders with and without a synced snapshot and expects fewer draw calls without it. The
 * listeners are removed and the launcher stopped in a finally block, so a failed assertion still
 * leaves the shared event bus as it was.
 */
package br.com.zalrerix.tog.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.skill.SkillClientInbox;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.skill.SkillStateSnapshot;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * After a Fisherman stance (stamina) and a lighthouse deploy (shinsoo), 20 ticks give back +1 of each and the
 * client's synced state follows; the HUD draws its status panel from that state and the ability bar in place of
 * the vanilla hotbar, and leaves the panel out while no state is synced.
 */
class SkillHudRegenerationTest {
    /**
     * Static because the listeners registered on MinecraftForge.EVENT_BUS write into it while the
     * test method reads it.
     */
    private static final AtomicInteger DRAWN = new AtomicInteger();
    /**
     * Holds the canceled flag of the last hotbar overlay Pre event, set by the hotbar listener.
     */
    private static final AtomicBoolean HOTBAR_HIDDEN = new AtomicBoolean();

    @Test
    void regenerationReachesTheHud(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        Consumer<RenderGuiEvent.Post> drawn = event -> DRAWN.set(event.getGuiGraphics().drawCalls);
        Consumer<RenderGuiOverlayEvent.Pre> hotbar = event -> {
            if (VanillaGuiOverlay.HOTBAR.id().equals(event.getOverlay().id())) HOTBAR_HIDDEN.set(event.isCanceled());
        };
        // false means this listener gets no canceled Post events; it only records the draw count.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderGuiEvent.Post.class, drawn);
        // true lets the listener see the hotbar Pre event even after another listener has canceled
        // it, which is exactly what it records.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiOverlayEvent.Pre.class, hotbar);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            DestinyPlayerMoves.choosePositions(launcher, dev, "fisherman", "light_bearer");
            Minecraft client = Minecraft.m_91087_();
            // Ability mode is toggled before the digit keys, which the inline comments map to the
            // two skills.
            press(client, SkillKeyMappings.ABILITY_MODE.getKey().value());
            launcher.tick(2);
            press(client, GLFW.GLFW_KEY_1);                        // Center Stance: 10 stamina
            press(client, GLFW.GLFW_KEY_4);                        // Deploy Lighthouse: 10 shinsoo
            launcher.tick(3);
            var before = SkillService.INSTANCE.state(dev);
            // Both values must be below 100 so that regeneration has room to show.
            assertTrue(before.stamina() < 100 && before.shinsoo() < 100);

            // 20 ticks must add exactly one point to each, e.g. stamina 90 becomes 91.
            launcher.tick(20);
            var after = SkillService.INSTANCE.state(dev);
            assertEquals(before.stamina() + 1, after.stamina());
            assertEquals(before.shinsoo() + 1, after.shinsoo());
            // The latest snapshot in SkillClientInbox must already match the server values after
            // those same ticks.
            SkillStateSnapshot synced = SkillClientInbox.latest().orElseThrow();
            assertEquals(after.stamina(), synced.stamina());
            assertEquals(after.shinsoo(), synced.shinsoo());

            client.render(0.0F, 0, 0);
            int withState = DRAWN.get();
            assertTrue(HOTBAR_HIDDEN.get());
            // Clearing the inbox leaves the client with no synced state, so the next render should
            // skip the status panel.
            SkillClientInbox.clear();
            client.render(0.0F, 0, 0);
            assertTrue(DRAWN.get() < withState, withState + " draw calls with state, " + DRAWN.get() + " without");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(drawn);
            MinecraftForge.EVENT_BUS.unregister(hotbar);
            launcher.stop();
        }
    }

    /**
     * Each key is pressed and released, a full keystroke.
     */
    private static void press(Minecraft client, int key) {
        client.key(key, GLFW.GLFW_PRESS, 0);
        client.key(key, GLFW.GLFW_RELEASE, 0);
    }
}
