/*
 * Walks a player who has passed Floor Two through the whole Regular City arc and back. It first
 * drives the sea trial in passFloorTwo, then ticks until the player lands in the city and checks
 * the arrival stage and message. Then it claims plot 0 at its marker and interacts with the tagged
 * city Headon twice to unlock the powers and be sent out with a bound pass. Finally it uses the
 * pass to return. The helpers data and passSlot read the stored profile and find the pass in the
 * hotbar.
 */
package br.com.zalrerix.tog.tower.city;

import static br.com.zalrerix.tog.ReceivedMessages.assertReceived;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.item.RegularCityPassItem;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaRules;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaSavedData;
import br.com.zalrerix.tog.tower.floor.two.sea.SeaShinheuhKind;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipBlueprint;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Floor Two graduate, back on the ship after the sea trial, reads Evankhell's final debrief
 * and is taken to the Regular City; the player claims a plot at its marker, Headon talks, a
 * sneak-click unlocks the overworld powers, gives the bound pass and sends the player out; the pass
 * brings them back.
 */
class RegularCityJourneyTest {
    /**
     * Every entity, block and item interaction in this test uses the main hand.
     */
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;

    @Test
    void graduateReachesTheCityUnlocksPowersReturnsByPassAndClaimsAPlot(@TempDir Path world) {
        StandInLauncher launcher = StandInLauncher.load(true);
        MinecraftServer server = launcher.startServer(world.toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 0);
        launcher.tick(5);
        passFloorTwo(launcher, dev);

        // Ticks at most 4000 times, stopping early once the player's level key is the Regular
        // City; the assertion below fails the test if the limit was reached first.
        for (int i = 0; i < 4000 && !dev.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY); i++) launcher.tick();
        assertEquals(TowerFloorKeys.REGULAR_CITY, dev.m_284548_().m_46472_());
        assertEquals(StoryStage.REGULAR_CITY_UNLOCKED, data(dev).storyStage());
        assertReceived(dev, Component.m_237115_("message.tog_ascension.regular_city.arrived"));

        RegularCityPlots.Plot plot = RegularCityPlots.byIndex(0).orElseThrow();
        BlockPos marker = plot.marker();
        // A block hit on the top face of plot 0's marker; the next line expects that slot 0 of the
        // city's saved data is then owned by this player's UUID.
        dev.f_8941_.m_7179_(dev, dev.m_284548_(), dev.m_21120_(HAND), HAND,
                new BlockHitResult(Vec3.m_82512_(marker), Direction.UP, marker, false));
        assertEquals(Optional.of(dev.m_20148_()), RegularCitySavedData.get(server).owner(0));

        // Picks the first HeadonEntity carrying the city tag from the level's entities, so another
        // Headon elsewhere in the level is not used; orElseThrow fails the test when none is
        // present.
        HeadonEntity headon = StreamSupport.stream(dev.m_284548_().m_8583_().spliterator(), false)
                .filter(e -> e instanceof HeadonEntity && e.m_19880_().contains(RegularCityService.CITY_HEADON_TAG))
                .map(HeadonEntity.class::cast).findFirst().orElseThrow();
        dev.m_6021_(headon.m_20185_(), headon.m_20186_(), headon.m_20189_() + 4.0);
        // The first interaction, made without sneaking, only brings the confirmation message and
        // leaves the powers locked.
        dev.m_36157_(headon, HAND);
        assertReceived(dev, Component.m_237115_("message.tog_ascension.regular_city.headon.confirm"));
        assertFalse(data(dev).overworldTowerPowersUnlocked());
        dev.m_20260_(true); // sneak
        // This second interaction is the sneaking one that unlocks the powers, gives the pass and
        // sends the player out of the city.
        dev.m_36157_(headon, HAND);
        dev.m_20260_(false);
        assertTrue(data(dev).overworldTowerPowersUnlocked());
        assertReceived(dev, Component.m_237115_("message.tog_ascension.regular_city.powers_unlocked"));
        assertNotEquals(TowerFloorKeys.REGULAR_CITY, dev.m_284548_().m_46472_());
        // The pass must be in the hotbar, because its slot is selected later to put it in the main
        // hand.
        int passSlot = passSlot(dev);
        assertTrue(RegularCityPassItem.isBoundTo(dev.m_150109_().m_8020_(passSlot), dev.m_20148_()));

        // Floor Three now has the player; once it is over, the pass takes them back.
        if (data(dev).storyStage() == StoryStage.F3_TEST_ACTIVE) {
            assertTrue(TowerPlayerService.completeFloorThreeTest(dev, 0L));
        }
        launcher.tick(5);
        // Selecting the pass's hotbar slot makes it the main-hand stack handed to the use call on
        // the next line.
        dev.m_150109_().f_35977_ = passSlot;
        dev.f_8941_.m_6261_(dev, dev.m_284548_(), dev.m_21120_(HAND), HAND);
        assertEquals(TowerFloorKeys.REGULAR_CITY, dev.m_284548_().m_46472_());
        launcher.stop();
    }

    /**
     * Takes a tester past the Floor Two barrier aboard the ship and out to the sea trial, catches the lumenfish, and
     * on the ship again reads Evankhell's final debrief.
     */
    private static void passFloorTwo(StandInLauncher launcher, ServerPlayer player) {
        DestinyPlayerMoves.readyForTheSea(launcher, player);
        FloorTwoSeaSavedData sea = FloorTwoSeaSavedData.get(launcher.server());
        // Looks the fish up again on every call, with the session id read fresh each time, because
        // the resident may not exist until the hunt begins.
        Supplier<Entity> lumenfish = () -> player.m_284548_().m_8791_(
                FloorTwoSeaRules.residentId(sea.sessionId(), SeaShinheuhKind.SHINSU_LUMENFISH, 0));
        // Waits at most 2000 ticks for both conditions: the sea phase is HUNT and the lumenfish
        // with index 0 can be found.
        for (int i = 0; i < 2000 && (sea.phase() != FloorTwoSeaSavedData.Phase.HUNT || lumenfish.get() == null); i++) {
            launcher.tick();
        }
        Entity fish = lumenfish.get();
        // Puts the player 2.5 blocks on the negative Z side of the fish and then interacts with
        // it, which catches it.
        player.m_6021_(fish.m_20185_(), fish.m_20186_(), fish.m_20189_() - 2.5);
        player.m_36157_(fish, HAND);
        // Ticks at most 400 times until the player's block position lies inside the ship
        // blueprint, that is, until they are brought back aboard.
        for (int i = 0; i < 400 && !FloorTwoShipBlueprint.containsWorldPosition(player.m_20183_()); i++) {
            launcher.tick();
        }
        assertEquals(StoryStage.F2_PASSED, data(player).storyStage());
        DestinyPlayerMoves.talkAboard(launcher, player, FloorTwoShipBlueprint.EVANKHELL_POSITION); // the final debrief
    }

    /**
     * Fails the test through orElseThrow when the player has no tower profile.
     */
    private static ITowerPlayerData data(ServerPlayer player) {
        return TowerPlayerService.find(player).orElseThrow();
    }

    /**
     * Scans only slots 0 to 8 and returns the first one holding the Regular City pass item; it
     * does not check who the pass is bound to.
     */
    private static int passSlot(ServerPlayer player) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(TogRegistries.REGULAR_CITY_PASS.get())) return slot;
        }
        throw new AssertionError("no Regular City pass in the hotbar");
    }
}
