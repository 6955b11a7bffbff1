/*
 * Presses client keys to deploy a lighthouse, view through it, fly it with W and D, abort the
 * view, and recall it. A client-tick listener on the Forge event bus records each camera
 * instruction from the inbox and puts it back for the mod's controller. The test then uses the
 * first recorded instruction's nonce to send the abort and the last one's reason to check how the
 * view ended. The listener is unregistered in finally so it stops recording once the test ends.
 * Order matters: the abort needs a recorded instruction, and the recall waits 100 ticks for the
 * deploy cooldown.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.client.hud.SkillKeyMappings;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.network.TogNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * A Light Bearer deploys the lighthouse (hotbar 1 in ability mode), views through it (hotbar 2), flies it
 * forward with W and right with D (toward -X at yaw 0), aborts the view from the client (LighthouseCameraAbortC2S), then walks off and recalls it (1).
 */
class LighthouseRemoteViewTest {
    /**
     * Never cleared, so index 0 is the first instruction recorded since the class was loaded.
     */
    private static final List<LighthouseCameraInstruction> CAMERA = new ArrayList<>();
    /**
     * Kept in a field so the same reference passed to addListener can be passed to unregister.
     */
    private static final Consumer<TickEvent.ClientTickEvent> WATCH = LighthouseRemoteViewTest::watchInbox;

    @Test
    void deployViewFlyAbortAndRecall(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        // The false argument means the listener does not receive cancelled events.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, WATCH);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            DestinyPlayerMoves.choosePositions(launcher, dev, "light_bearer", "fisherman");
            // Yaw 0 fixes the direction in which W and D move the lighthouse below.
            dev.m_146922_(0.0F);
            Minecraft client = Minecraft.m_91087_();
            // Ability mode makes the number keys trigger skill slots instead of hotbar selection.
            press(client, SkillKeyMappings.ABILITY_MODE.getKey().value());
            launcher.tick(2);
            press(client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            LighthouseEntity lighthouse = LighthouseService.resolveForRemoteView(dev);
            assertNotNull(lighthouse);

            // Key 2 starts the remote view; the client camera must then be the lighthouse itself.
            press(client, GLFW.GLFW_KEY_2);
            launcher.tick(4);
            assertTrue(LighthouseSessionService.isViewing(dev));
            assertSame(lighthouse, client.m_91288_());
            // Position before flight; W must move it more than 1 block along +Z while X stays
            // within 0.1.
            double x = lighthouse.m_20185_();
            double z = lighthouse.m_20189_();
            client.key(GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS, 0);
            launcher.tick(12);
            client.key(GLFW.GLFW_KEY_W, GLFW.GLFW_RELEASE, 0);
            assertTrue(lighthouse.m_20189_() > z + 1.0, "z " + z + " -> " + lighthouse.m_20189_());
            assertEquals(x, lighthouse.m_20185_(), 0.1);
            launcher.tick(10);                           // the forward glide settles
            // Z is re-read after the glide, so the strafe check measures only the D movement.
            z = lighthouse.m_20189_();
            client.key(GLFW.GLFW_KEY_D, GLFW.GLFW_PRESS, 0); // strafe +1
            launcher.tick(12);
            client.key(GLFW.GLFW_KEY_D, GLFW.GLFW_RELEASE, 0);
            // At yaw 0, D moves the lighthouse toward lower X, by more than 1 block.
            assertTrue(lighthouse.m_20185_() < x - 1.0, "x " + x + " -> " + lighthouse.m_20185_());
            assertEquals(z, lighthouse.m_20189_(), 0.1);

            // The nonce of the first recorded instruction names the view session to abort from the
            // client.
            TogNetwork.sendLighthouseCameraAbort(CAMERA.get(0).nonce());
            launcher.tick(3);
            assertFalse(LighthouseSessionService.isViewing(dev));
            // The last recorded instruction carries the end reason, and the camera returns to the
            // local player.
            assertEquals(LighthouseCameraEndReason.CLIENT_ABORT, CAMERA.get(CAMERA.size() - 1).reason());
            assertSame(client.f_91074_, client.m_91288_());

            launcher.tick(100);                          // the deploy cooldown runs out
            // Moving the player 12 blocks along X means the recall must carry the same lighthouse
            // to within 4 blocks.
            dev.m_6021_(dev.m_20185_() + 12.0, dev.m_20186_(), dev.m_20189_());
            press(client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            assertSame(lighthouse, LighthouseService.resolveForRemoteView(dev));
            assertTrue(lighthouse.m_20270_(dev) < 4.0F, "recalled to " + lighthouse.m_20182_());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(WATCH);
            launcher.stop();
        }
    }

    /**
     * Press and release are sent together, so each call counts as one tap between ticks.
     */
    private static void press(Minecraft client, int key) {
        client.key(key, GLFW.GLFW_PRESS, 0);
        client.key(key, GLFW.GLFW_RELEASE, 0);
    }

    /** Notes each camera instruction before the mod's camera controller takes it from the inbox, and puts it back. */
    private static void watchInbox(TickEvent.ClientTickEvent event) {
        // Only the START phase, so the inbox is drained once per tick.
        if (event.phase != TickEvent.Phase.START) return;
        List<LighthouseCameraInstruction> pending = new ArrayList<>();
        // List.add returns true, so the loop keeps polling until the inbox is empty; the empty
        // body is intended, as the work is in the condition.
        LighthouseClientInbox.poll().ifPresent(pending::add);
        while (LighthouseClientInbox.poll().map(pending::add).orElse(false)) { }
        CAMERA.addAll(pending);
        // Puts the instructions back in their original order, so the controller still handles all
        // of them.
        pending.forEach(LighthouseClientInbox::accept);
    }
}
