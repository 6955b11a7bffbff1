/*
 * Opens the skill menu with K, moves a skill to a free loadout slot, and spends an attribute
 * point, checking the server and client state after each step. Attribute points are granted by
 * editing the player's saved tag and loading it back. Every screen action is a click on a widget
 * found by type and position in the open screen's list, so the assertions depend on the screen's
 * widget order. Each client action is followed by ticks so the request and its answer make the
 * round trip.
 */
package br.com.zalrerix.tog.skill.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.TowerPlayerCapability;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.screen.SkillLoadoutScreen;
import br.com.zalrerix.tog.client.ui.TowerSkillRowButton;
import br.com.zalrerix.tog.client.ui.TowerSkillSlotButton;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.skill.SkillClientInbox;
import br.com.zalrerix.tog.skill.SkillService;
import br.com.zalrerix.tog.skill.SkillStateSnapshot;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * Pressing K sends SkillStateRequestC2S and the answer brings the skill catalog to the client, which opens the
 * SkillLoadoutScreen; clicking a skill row and then a free loadout slot moves that skill there (SkillAssignSlotC2S),
 * and clicking an attribute on the status tab spends a point on it (AttributePointSpendC2S).
 */
class SkillStateRequestTest {
    @Test
    void skillMenuAssignsASlotAndSpendsAnAttributePoint(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            DestinyPlayerMoves.choosePositions(launcher, dev, "fisherman", "light_bearer");  // tier I in slots 1-6
            // Five attribute points to spend, as a save made after the first Floor Two phase has.
            CompoundTag saved = dev.m_20240_(new CompoundTag());
            saved.m_128469_("ForgeCaps").m_128469_(TowerPlayerCapability.ID.toString())
                    .m_128405_("unspentAttributePoints", 5);
            dev.m_20258_(saved);
            // Cleared so a snapshot left over from choosing positions cannot pass the checks
            // below.
            SkillClientInbox.clear();
            Minecraft client = Minecraft.m_91087_();
            client.key(GLFW.GLFW_KEY_K, GLFW.GLFW_PRESS, 0);
            client.key(GLFW.GLFW_KEY_K, GLFW.GLFW_RELEASE, 0);
            // Before any tick, nothing has arrived: the answer needs a server round trip.
            assertTrue(SkillClientInbox.latest().isEmpty());
            launcher.tick(2);
            SkillStateSnapshot state = SkillClientInbox.latest().orElseThrow();
            // The snapshot must belong to this player and carry a non-empty catalog, and the
            // loadout screen must be open.
            assertEquals(dev.m_20148_(), state.playerId());
            assertFalse(state.definitions().isEmpty());
            assertInstanceOf(SkillLoadoutScreen.class, client.f_91080_);

            // The first Fisherman row (Center Stance, in slot 1), then the free slot 7.
            click(client, widgets(client, TowerSkillRowButton.class).get(0));
            // Index 6 is slot 7, since slots are zero-based.
            click(client, widgets(client, TowerSkillSlotButton.class).get(6));
            launcher.tick(2);
            List<ResourceLocation> loadout = SkillService.INSTANCE.state(dev).loadout();
            assertEquals(new ResourceLocation("tog_ascension", "fisherman_center_stance"), loadout.get(6));
            // Slot 0 is emptied, so the skill is moved rather than copied.
            assertNull(loadout.get(0));

            // Attribute index 0 is the one the STR button raises; its value is read before the
            // click.
            int strength = TowerPlayerService.find(dev).orElseThrow().attributes().get(0);
            // The status tab is found by its translatable label, not by position.
            click(client, widgets(client, Button.class).stream()
                    .filter(tab -> tab.m_6035_().equals(Component.m_237115_("screen.tog_ascension.skills.tab.status")))
                    .findFirst().orElseThrow());
            click(client, widgets(client, Button.class).get(2));   // after the two tabs: STR
            launcher.tick(2);
            ITowerPlayerData data = TowerPlayerService.find(dev).orElseThrow();
            // One point spent: the attribute rises by one and the unspent points drop from 5 to 4.
            assertEquals(strength + 1, data.attributes().get(0));
            assertEquals(4, data.unspentAttributePoints());
        } finally {
            launcher.stop();
        }
    }

    /**
     * Widgets of the current screen that match the given type, in the screen's own order.
     */
    private static <T> List<T> widgets(Minecraft client, Class<T> type) {
        return client.f_91080_.m_6702_().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Clicks 2 pixels inside the widget's top-left corner with button 0, the left mouse button.
     */
    private static void click(Minecraft client, AbstractWidget widget) {
        client.click(widget.m_252754_() + 2, widget.m_252907_() + 2, 0);
    }
}
