package br.com.zalrerix.tog.tower.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.admin.AdminCharacterCatalog;
import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.item.RegularCityPassItem;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipSavedData;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J19: after the ship's final debrief a Floor Two graduate is taken to the Regular City; Headon
 * claims a plot at its marker, Headon talks, a sneak-click unlocks the overworld powers, gives the
 * bound pass and sends the player out; the pass brings them back.
 */
class RegularCityJourneyTest {
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;

    @Test
    void graduateReachesTheCityUnlocksPowersReturnsByPassAndClaimsAPlot(@TempDir Path world) {
        StandInLauncher launcher = StandInLauncher.load(true);
        MinecraftServer server = launcher.startServer(world.toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 0);
        launcher.tick(5);
        passFloorTwo(server, dev);

        for (int i = 0; i < 4000 && !dev.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY); i++) launcher.tick();
        assertEquals(TowerFloorKeys.REGULAR_CITY, dev.m_284548_().m_46472_());
        assertEquals(StoryStage.REGULAR_CITY_UNLOCKED, data(dev).storyStage());
        assertReceived(dev, "message.tog_ascension.regular_city.arrived");

        RegularCityPlots.Plot plot = RegularCityPlots.byIndex(0).orElseThrow();
        BlockPos marker = plot.marker();
        dev.f_8941_.m_7179_(dev, dev.m_284548_(), dev.m_21120_(HAND), HAND,
                new BlockHitResult(Vec3.m_82512_(marker), Direction.UP, marker, false));
        assertEquals(Optional.of(dev.m_20148_()), RegularCitySavedData.get(server).owner(0));

        HeadonEntity headon = StreamSupport.stream(dev.m_284548_().m_8583_().spliterator(), false)
                .filter(e -> e instanceof HeadonEntity && e.m_19880_().contains(RegularCityService.CITY_HEADON_TAG))
                .map(HeadonEntity.class::cast).findFirst().orElseThrow();
        dev.m_6021_(headon.m_20185_(), headon.m_20186_(), headon.m_20189_() + 4.0);
        dev.m_36157_(headon, HAND);
        assertReceived(dev, "message.tog_ascension.regular_city.headon.confirm");
        assertFalse(data(dev).overworldTowerPowersUnlocked());
        dev.m_20260_(true); // sneak
        dev.m_36157_(headon, HAND);
        dev.m_20260_(false);
        assertTrue(data(dev).overworldTowerPowersUnlocked());
        assertReceived(dev, "message.tog_ascension.regular_city.powers_unlocked");
        assertNotEquals(TowerFloorKeys.REGULAR_CITY, dev.m_284548_().m_46472_());
        int passSlot = passSlot(dev);
        assertTrue(RegularCityPassItem.isBoundTo(dev.m_150109_().m_8020_(passSlot), dev.m_20148_()));

        // Floor Three (J20) now has the player; once it is over, the pass takes them back.
        if (data(dev).storyStage() == StoryStage.F3_TEST_ACTIVE) {
            assertTrue(TowerPlayerService.completeFloorThreeTest(dev, 0L));
        }
        launcher.tick(5);
        dev.m_150109_().f_35977_ = passSlot;
        dev.f_8941_.m_6261_(dev, dev.m_284548_(), dev.m_21120_(HAND), HAND);
        assertEquals(TowerFloorKeys.REGULAR_CITY, dev.m_284548_().m_46472_());
        launcher.stop();
    }

    /** Takes the player's profile from the first login to F2_PASSED and the ship's final debrief. */
    private static void passFloorTwo(MinecraftServer server, ServerPlayer player) {
        List<ResourceLocation> destinies = List.of(
                TogAscension.id("destiny/a"), TogAscension.id("destiny/b"), TogAscension.id("destiny/c"));
        assertTrue(TowerPlayerService.acceptRachelEntry(player)
                && TowerPlayerService.confirmFloorOneArrival(player)
                && TowerPlayerService.beginHeadonIntro(player)
                && TowerPlayerService.prepareFloorOneTest(player)
                && TowerPlayerService.activateFloorOneTest(player)
                && TowerPlayerService.completeFloorOneTest(player, 250L)
                && TowerPlayerService.persistDestinyCandidates(player, destinies)
                && TowerPlayerService.commitDestiny(player, data(player).syncRevision(), destinies.get(0),
                        AdminCharacterCatalog.POSITIONS.get(0), AdminCharacterCatalog.POSITIONS.get(1))
                && TowerPlayerService.confirmFloorTwoArrival(player)
                && TowerPlayerService.advanceFloorTwoChapter2(player)
                && TowerPlayerService.advanceFloorTwoChapter3(player)
                && TowerPlayerService.completeFloorTwoTest(player, 750L));
        FloorTwoShipSavedData ship = FloorTwoShipSavedData.get(server);
        UUID id = player.m_20148_();
        assertTrue(ship.ensureBattle(UUID.randomUUID(), Set.of(id)) && ship.requestFinalReturn(id)
                && ship.markFinalAboard(id) && ship.markFinalDebriefed(id));
    }

    private static ITowerPlayerData data(ServerPlayer player) {
        return TowerPlayerService.find(player).orElseThrow();
    }

    private static int passSlot(ServerPlayer player) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(TogRegistries.REGULAR_CITY_PASS.get())) return slot;
        }
        throw new AssertionError("no Regular City pass in the hotbar");
    }

    private static void assertReceived(ServerPlayer player, String key) {
        String text = Component.m_237115_(key).getString();
        assertTrue(player.receivedMessages.stream().anyMatch(m -> m.text().getString().equals(text)), key);
    }
}
