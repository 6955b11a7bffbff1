/*
 * Brings a player past Floor One, then advances until the Floor Two battle is ACTIVE, reading any
 * cinematic dialogue that opens on the way, for at most 5000 steps. It then downs the nearest
 * hostile tournament Regular twice and opens its card each time. Enter must revive that Regular as
 * the player's ally and announce it as spared. Escape must close the card, leave the Regular
 * downed and unallied, and send neither the rejection message nor a spared message for it.
 */
package br.com.zalrerix.tog.entity.regular.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.client.dialogue.CinematicDialogueScreen;
import br.com.zalrerix.tog.client.screen.RegularCardScreen;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;

import java.nio.file.Path;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * In the running Floor Two tournament, right-clicking a Regular the player has downed opens
 * its card; Spare (Enter) revives it into the player's squad, closing the card (Escape) declines
 * and leaves it downed.
 */
class RegularCardTest {
    @Test
    void downedRegularsCardSparesOrDeclines(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            FloorOnePlayerMoves.floorOnePassed(launcher, dev);
            FloorOnePlayerMoves.talkToHeadon(launcher, dev);
            FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(launcher.server());
            // Each step either reads a dialogue or ticks once; if 5000 steps pass without ACTIVE,
            // the assertion below fails instead of the loop running forever.
            for (int i = 0; i < 5_000 && battle.phase() != FloorTwoBattleSavedData.Phase.ACTIVE; i++) {
                // An open dialogue is read out with FloorOnePlayerMoves.read rather than ticked
                // past, so the cutscenes before the battle are passed.
                if (Minecraft.m_91087_().f_91080_ instanceof CinematicDialogueScreen) FloorOnePlayerMoves.read(launcher);
                else launcher.tick();
            }
            assertEquals(FloorTwoBattleSavedData.Phase.ACTIVE, battle.phase());

            // The spared Regular becomes an ally, so the second search, which skips allies and
            // downed Regulars, picks a different one.
            RegularEntity spared = downAndOpenCard(launcher, dev);
            Minecraft.m_91087_().key(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS, 0);
            launcher.tick(1);
            assertFalse(spared.isDowned());
            assertTrue(spared.isAlliedToPlayer(dev.m_20148_()));
            // The spared message is built with the Regular's own name, so only that Regular's
            // message matches.
            String sparedText = Component.m_237110_("message.tog_ascension.floor_two.spared", spared.m_5446_()).getString();
            assertTrue(dev.receivedMessages.stream().anyMatch(m -> m.text().getString().equals(sparedText)));

            RegularEntity declined = downAndOpenCard(launcher, dev);
            // The count is taken before Escape, so only messages sent after declining are checked.
            int heard = dev.receivedMessages.size();
            Minecraft.m_91087_().key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS, 0);
            launcher.tick(1);
            assertNull(Minecraft.m_91087_().f_91080_);
            assertTrue(declined.isDowned());
            assertFalse(declined.isAlliedToPlayer(dev.m_20148_()));
            String rejected = Component.m_237115_("message.tog_ascension.floor_two.card_rejected").getString();
            String declinedSpared = Component.m_237110_("message.tog_ascension.floor_two.spared", declined.m_5446_()).getString();
            // Escape declines silently: neither the rejection text nor a spared message for this
            // Regular appears.
            assertTrue(dev.receivedMessages.subList(heard, dev.receivedMessages.size()).stream()
                    .noneMatch(m -> m.text().getString().equals(rejected) || m.text().getString().equals(declinedSpared)));
        } finally {
            launcher.stop();
        }
    }

    /** Steps up to the nearest fighting Regular, downs it with one heavy hit and right-clicks it. */
    private static RegularEntity downAndOpenCard(StandInLauncher launcher, ServerPlayer dev) {
        // The search runs in the Floor Two level, where the tournament takes place.
        ServerLevel floor = launcher.server().m_129880_(TowerFloorKeys.FLOOR_TWO);
        // Candidates are living, undowned, unallied tournament participants within a 400-block
        // expansion of the player's box; the nearest wins, and orElseThrow fails the test if none
        // is left.
        RegularEntity regular = floor.m_6443_(RegularEntity.class, dev.m_20191_().m_82400_(400.0),
                        r -> r.isTournamentParticipant() && r.m_6084_() && !r.isDowned() && !r.isAlliedToPlayer(dev.m_20148_()))
                .stream().min(Comparator.comparingDouble(r -> r.m_20280_(dev))).orElseThrow();
        // The player stands one block along x from the target, close enough to right-click it.
        dev.m_6021_(regular.m_20185_() + 1.0, regular.m_20186_(), regular.m_20189_());
        // The 100-point hit must be accepted and must down the Regular rather than kill it, which
        // the next check confirms.
        assertTrue(regular.m_6469_(dev.m_269291_().m_269075_(dev), 100.0F));
        assertTrue(regular.isDowned());
        // The right-click must succeed, and one tick later the card screen must be the client's
        // open screen.
        assertTrue(dev.m_36157_(regular, InteractionHand.MAIN_HAND).m_19077_());
        launcher.tick(1);
        assertInstanceOf(RegularCardScreen.class, Minecraft.m_91087_().f_91080_);
        return regular;
    }
}
