package br.com.zalrerix.tog.tower.floor.two.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerCapability;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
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
        CompoundTag saved = dev.m_20240_(new CompoundTag());
        saved.m_128469_("ForgeCaps").m_128469_(TowerPlayerCapability.ID.toString())
                .m_128359_("storyStage", StoryStage.F2_CHAPTER_2.id());
        dev.m_20258_(saved);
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
