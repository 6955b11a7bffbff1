/*
 * Turns on ability mode, presses hotbar key 1 three times, and checks the use result sent back
 * each time: success with stamina, effect and cooldown applied, then COOLDOWN, then OUTSIDE_TOWER
 * after the player changes level. A client-tick listener records each use result from the inbox
 * and puts it back for the HUD controller, so RESULTS holds one entry per press in arrival order.
 * The listener is unregistered in finally so it stops recording once the test ends.
 */
package br.com.zalrerix.tog.skill.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.client.hud.SkillKeyMappings;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.skill.SkillClientInbox;
import br.com.zalrerix.tog.skill.SkillStateSnapshot;
import br.com.zalrerix.tog.skill.SkillUseResult;
import br.com.zalrerix.tog.skill.SkillUseStatus;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * In ability mode (left Alt) the hotbar key 1 sends SkillUseSlotC2S for slot 0; on Floor One the Fisherman's
 * Center Stance runs (stamina paid, effect, cooldown) and SkillUseResultS2C/SkillStateS2C come back; a second press
 * is on cooldown; in the overworld (powers locked) the answer is OUTSIDE_TOWER.
 */
class SkillUseSlotTest {
    /**
     * Indices 0, 1 and 2 match the three presses, since each press is followed by ticks before the
     * next.
     */
    private static final List<SkillUseResult> RESULTS = new ArrayList<>();
    private static final Consumer<TickEvent.ClientTickEvent> WATCH = SkillUseSlotTest::watchInbox;

    @Test
    void hotbarKeyInAbilityModeUsesTheSlotSkill(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        // The false argument means the listener does not receive cancelled events.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, WATCH);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            DestinyPlayerMoves.choosePositions(launcher, dev, "fisherman", "light_bearer");
            Minecraft client = Minecraft.m_91087_();
            press(client, SkillKeyMappings.ABILITY_MODE.getKey().value());
            launcher.tick(3);
            // Baseline stamina, taken from the client snapshot after ability mode is on.
            int stamina = SkillClientInbox.latest().orElseThrow().stamina();

            press(client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            ResourceLocation stance = new ResourceLocation("tog_ascension", "fisherman_center_stance");
            // The whole record is compared with equals, and the list must hold exactly one result,
            // so every field must match and no extra result may arrive.
            assertEquals(List.of(new SkillUseResult(SkillUseStatus.SUCCESS, stance, 100, 0, 10)), RESULTS);
            assertTrue(dev.m_21023_(MobEffects.f_19606_));
            SkillStateSnapshot state = SkillClientInbox.latest().orElseThrow();
            assertEquals(stamina - 10, state.stamina(), 1.0);   // a regeneration step may fall in between
            // After 3 ticks, the cooldown left must exceed 90; getOrDefault returns 0 for a
            // missing entry, so a skill without a cooldown fails.
            assertTrue(state.cooldownRemaining().getOrDefault(stance, 0L) > 90);
            assertEquals(0, client.f_91074_.m_150109_().f_35977_);

            press(client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            // The second press falls inside that cooldown.
            assertEquals(SkillUseStatus.COOLDOWN, RESULTS.get(1).status());

            // Moves the player to another level at (0.5, 100, 0.5), then waits 2 ticks before the
            // third press.
            dev.m_8999_(launcher.server().m_129880_(Level.f_46428_), 0.5, 100, 0.5, 0.0F, 0.0F);
            launcher.tick(2);
            press(client, GLFW.GLFW_KEY_1);
            launcher.tick(3);
            assertEquals(SkillUseStatus.OUTSIDE_TOWER, RESULTS.get(2).status());
            // The action bar text is compared as a resolved string against the status's
            // translation key.
            assertTrue(client.f_91074_.receivedMessages.stream().anyMatch(m -> m.actionBar()
                    && m.text().getString().equals(Component.m_237115_(SkillUseStatus.OUTSIDE_TOWER.translationKey()).getString())));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(WATCH);
            launcher.stop();
        }
    }

    private static void press(Minecraft client, int key) {
        client.key(key, GLFW.GLFW_PRESS, 0);
        client.key(key, GLFW.GLFW_RELEASE, 0);
    }

    /** Notes each use result before the mod's HUD controller takes it from the inbox, and puts it back. */
    private static void watchInbox(TickEvent.ClientTickEvent event) {
        // Polls once per START phase, so at most one result is taken per tick; the presses are
        // spaced by ticks, so none is missed.
        if (event.phase == TickEvent.Phase.START) {
            SkillClientInbox.pollResult().ifPresent(result -> {
                RESULTS.add(result);
                // Put back so the HUD controller still receives the result.
                SkillClientInbox.acceptResult(result);
            });
        }
    }
}
