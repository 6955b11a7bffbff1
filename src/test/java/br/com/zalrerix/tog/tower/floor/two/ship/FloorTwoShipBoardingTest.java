package br.com.zalrerix.tog.tower.floor.two.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J17: a tournament winner resting in the Floor Two hall (Chapter 2) is queued for the ship, the
 * ship is built over ticks and the player is boarded onto its deck.
 */
class FloorTwoShipBoardingTest {
    @Test
    void hallWinnerIsBoardedOnceTheShipIsBuilt(@TempDir Path root) {
        StandInLauncher launcher = StandInLauncher.load(false);
        MinecraftServer server = launcher.startServer(root.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);
        FloorOnePlayerMoves.placeAtStage(dev, StoryStage.F2_CHAPTER_2);
        assertTrue(FloorTwoBattleSavedData.get(server).recoverAtHall(dev.m_20148_()));

        for (int i = 0; i < 3000 && !FloorTwoShipBlueprint.containsWorldPosition(dev.m_20183_()); i++) launcher.tick();

        assertEquals(FloorBuildPhase.READY, FloorTwoShipBuilder.status(server).phase());
        assertEquals(TowerFloorKeys.FLOOR_TWO, dev.m_9236_().m_46472_());
        assertTrue(FloorTwoShipBlueprint.containsWorldPosition(dev.m_20183_()));
        assertTrue(dev.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text())
                .contains("message.tog_ascension.floor_two.ship.arrival_after_plain")));
        launcher.stop();
    }
}
