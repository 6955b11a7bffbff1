package br.com.zalrerix.tog.tower.floor.two;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.client.dialogue.CinematicDialogueScreen;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooTestSavedData.Phase;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipSavedData;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J16, the hall's Shinsoo barrier: two Chapter 2 testers the ship has cleared for the hall, a
 * towerborn on the bound client and an Irregular, cross the barrier.
 */
class FloorTwoShinsooTestServiceTest {
    private static final double FRONT_Z = -7.0D;
    private static final double BACK_Z = -13.0D;

    @TempDir
    static Path world;
    private static StandInLauncher launcher;
    private static MinecraftServer server;

    @BeforeAll
    static void start() {
        launcher = StandInLauncher.load(true);
        server = launcher.startServer(world.resolve("world").toFile(), false);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void briefedTestersRaiseTheBarrierAndCrossUnderThePressurePolicy() {
        ServerPlayer dev = launcher.login("Dev", 4);
        ServerPlayer irregular = launcher.login("Irr", 0);
        chapterTwoProfile(dev, "tog_ascension:towerborn", 12);
        // All sixes: a towerborn with this profile would be refused at the barrier.
        chapterTwoProfile(irregular, "tog_ascension:irregular", 6);
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(server);
        FloorTwoShipSavedData ship = FloorTwoShipSavedData.get(server);
        for (ServerPlayer player : new ServerPlayer[]{dev, irregular}) {
            assertTrue(battle.recoverAtHall(player.m_20148_()));
            assertTrue(ship.ensureBattle(battle.battleId(), battle.participants()));
            assertTrue(ship.markAboard(player.m_20148_()) && ship.authorizeShinsoo(player.m_20148_()));
        }
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(server);
        Minecraft client = Minecraft.m_91087_();
        ServerLevel floor = server.m_129880_(TowerFloorKeys.FLOOR_TWO);

        // The hall fills to 100, one makes way for Khun, and Evankhell briefs the tester.
        tickUntil(200, () -> client.f_91080_ instanceof CinematicDialogueScreen);
        assertEquals(Phase.BRIEFING, test.phase());
        assertEquals(FloorTwoProgressionService.SURVIVOR_TARGET - 1, battle.combatantCount());
        assertTrue(floor.m_8055_(FloorTwoShinsooTestService.barrierBlockPosition(0, 0, 0)).m_60795_());
        for (int press = 0; press < 40 && client.f_91080_ != null; press++) client.key(32, 1, 0);
        assertNull(client.f_91080_);
        // The Irregular's client reports the last (seventh) line of its own variant of the briefing.
        FloorTwoDialogueService.handleDialogueCompletion(irregular,
                FloorTwoDialogueService.EVANKHELL_HALL_IRREGULAR, 6, true);
        tickUntil(60, () -> test.phase() == Phase.RAISING);
        assertTrue(test.hasAcknowledgedPlayer(dev.m_20148_()) && test.hasAcknowledgedPlayer(irregular.m_20148_()));

        tickUntil(140, () -> test.phase() == Phase.CROSSING);
        for (int layer = 0; layer < 6; layer++) {
            assertTrue(floor.m_8055_(FloorTwoShinsooTestService.barrierBlockPosition(0, layer, layer))
                    .m_60713_(TogRegistries.SHINSOO_BARRIER.get()));
        }
        // Khun offers his game to a tester beside him; Dev declines it.
        launcher.tick();
        for (int press = 0; press < 10 && client.f_91080_ != null; press++) {
            client.key(32, 1, 0);
            client.key(50, 1, 0);
        }

        double scale = FloorTwoShinsooPressurePolicy.evaluate(12, 12, 12, 12, 12, false, false).movementScale();
        boolean slowedInside = false;
        int ticksInside = 0;
        for (int tick = 0; tick < 300 && !test.hasPlayerCrossed(dev.m_20148_()); tick++) {
            // Both clients run half a block a tick toward the goal.
            double irregularBefore = irregular.m_20189_();
            dev.m_6034_(dev.m_20185_(), dev.m_20186_(), dev.m_20189_() - 0.5D);
            irregular.m_6034_(irregular.m_20185_(), irregular.m_20186_(), irregularBefore - 0.5D);
            launcher.tick();
            if (dev.m_20189_() < FRONT_Z && dev.m_20189_() > BACK_Z) {
                ticksInside++;
                slowedInside |= Math.abs(speed(dev).m_22135_() - speed(dev).m_22115_() * scale) < 1.0E-9;
            }
            // The Irregular walks through as if nothing were there.
            assertEquals(irregularBefore - 0.5D, irregular.m_20189_(), 1.0E-9);
            assertEquals(speed(irregular).m_22115_(), speed(irregular).m_22135_(), 1.0E-9);
        }
        // Dev is slowed to the policy's scale and held to its step (the steps in and out aside).
        assertTrue(slowedInside);
        assertTrue(ticksInside >= 5.0D / (0.6D * scale), "inside " + ticksInside);
        assertTrue(test.hasPlayerCrossed(dev.m_20148_()) && test.hasPlayerCrossed(irregular.m_20148_()));
        assertEquals(speed(dev).m_22115_(), speed(dev).m_22135_(), 1.0E-9);
        // Evankhell greets the tester on her side.
        assertInstanceOf(CinematicDialogueScreen.class, client.f_91080_);

        // The Regulars walk through at their own pace or give up; then the test is complete.
        tickUntil(1200, () -> test.phase() == Phase.COMPLETE);
        assertEquals(FloorTwoProgressionService.SURVIVOR_TARGET - 1, test.resolvedRegularCount());
        assertFalse(test.passedRegularIds().isEmpty());
    }

    @Test
    void barrierVerifierPasses() {
        FloorTwoShinsooBarrierVerifier.Verification verification = FloorTwoShinsooBarrierVerifier.verify();
        assertTrue(verification.valid(), String.join(", ", verification.failures()));
    }

    private static AttributeInstance speed(ServerPlayer player) {
        return player.m_21051_(Attributes.f_22279_);
    }

    private static void tickUntil(int limit, BooleanSupplier done) {
        for (int tick = 0; tick < limit && !done.getAsBoolean(); tick++) launcher.tick();
        assertTrue(done.getAsBoolean(), "not reached in " + limit + " ticks");
    }

    /**
     * A profile saved at Floor Two Chapter 2, as the player's tower capability stores it.
     */
    private static void chapterTwoProfile(ServerPlayer player, String origin, int attribute) {
        CompoundTag tag = player.m_20240_(new CompoundTag());
        CompoundTag profile = tag.m_128469_("ForgeCaps").m_128469_("tog_ascension:player_data");
        profile.m_128359_("storyStage", "f2_chapter_2");
        profile.m_128359_("originId", origin);
        profile.m_128385_("attributes", new int[]{attribute, attribute, attribute, attribute, attribute,
                attribute, attribute, attribute, attribute});
        player.m_20258_(tag);
    }
}
