package br.com.zalrerix.tog.tower.floor.two.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaSavedData;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A tester past the Floor Two barrier (Chapter 3) and a tournament winner still in the hall (Chapter 2) are
 * queued for the ship, the ship is built over ticks and both are boarded onto its deck; for the tester, Evankhell's
 * briefing, the talks with Khun and five Regulars and Evankhell's "ready", each read on the dialogue screen, open the
 * sea trial.
 */
class FloorTwoShipBoardingTest {
    @Test
    void playersAreBoardedAndTheTesterTalksTheirWayToTheSea(@TempDir Path root) {
        StandInLauncher launcher = StandInLauncher.load(true);
        MinecraftServer server = launcher.startServer(root.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        ServerPlayer winner = launcher.login("Win", 0);
        launcher.tick(5);
        // The winner is taken aboard before the barrier, the tester after it.
        FloorOnePlayerMoves.placeAtStage(winner, StoryStage.F2_CHAPTER_2);
        // recoverAtHall must return true here, so the winner is in the hall before the tester
        // passes the barrier.
        assertTrue(FloorTwoBattleSavedData.get(server).recoverAtHall(winner.m_20148_()));
        DestinyPlayerMoves.boardAfterTheBarrier(launcher, dev);
        // By the time boardAfterTheBarrier returns, the ship build must already have reached
        // READY.
        assertEquals(FloorBuildPhase.READY, FloorTwoShipBuilder.status(server).phase());
        assertEquals(TowerFloorKeys.FLOOR_TWO, dev.m_9236_().m_46472_());
        assertTrue(seen(dev, "message.tog_ascension.floor_two.ship.arrival_after_barrier"));
        // Boarding from the hall puts the winner inside the ship's blueprint, with the
        // plain-arrival message rather than the after-barrier one.
        assertTrue(FloorTwoShipBlueprint.containsWorldPosition(winner.m_20183_()));
        assertTrue(seen(winner, "message.tog_ascension.floor_two.ship.arrival_after_plain"));

        FloorTwoShipSavedData ship = FloorTwoShipSavedData.get(server);
        UUID id = dev.m_20148_();
        DestinyPlayerMoves.talkAboard(launcher, dev, FloorTwoShipBlueprint.EVANKHELL_POSITION);
        assertTrue(ship.hasEvankhellBriefing(id));
        DestinyPlayerMoves.talkAboard(launcher, dev, FloorTwoShipBlueprint.KHUN_POSITION);
        assertTrue(ship.hasSpokenToKhun(id));
        // One talk per Regular slot, 0 to 4, so the count below must be exactly 5.
        for (int slot = 0; slot < 5; slot++) {
            DestinyPlayerMoves.talkAboard(launcher, dev, FloorTwoShipBlueprint.REGULAR_POSITIONS.get(slot));
        }
        assertEquals(5, ship.conversationCount(id));
        assertTrue(seen(dev, "message.tog_ascension.floor_two.ship.return_evankhell"));
        // All talks are done and the return-to-Evankhell prompt has been shown, yet the tester is
        // not ready until Evankhell is spoken to again.
        assertFalse(ship.readyForSea(id));

        DestinyPlayerMoves.talkAboard(launcher, dev, FloorTwoShipBlueprint.EVANKHELL_POSITION); // "ready"
        assertTrue(ship.readyForSea(id));
        assertTrue(seen(dev, "message.tog_ascension.floor_two.sea.briefing_header"));
        assertTrue(FloorTwoSeaSavedData.get(server).containsParticipant(id));
        launcher.stop();
    }

    /**
     * Matches the key as a substring of each received message's serialised form, so a longer key
     * that starts with it also counts.
     */
    private static boolean seen(ServerPlayer player, String key) {
        return player.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text()).contains(key));
    }
}
