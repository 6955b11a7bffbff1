package br.com.zalrerix.tog.tower.floor.two;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.client.dialogue.CinematicDialogueScreen;
import br.com.zalrerix.tog.client.khun.KhunCutsceneCameraController;
import br.com.zalrerix.tog.client.screen.KhunTicTacToeScreen;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooTestSavedData.Phase;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunTicTacToeClientInbox;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunTicTacToePolicy;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeStateS2C;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipSavedData;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The hall's Shinsoo barrier: three Chapter 2 testers the ship has cleared for the hall are briefed and the
 * barrier rises. Dev, on the bound client, takes Khun's offer, plays his board to a draw and is carried across in
 * Khun's cutscene; a second towerborn crosses under the pressure policy and an Irregular walks through.
 */
class FloorTwoShinsooTestServiceTest {
    /**
     * The z band of the barrier. Walkers move toward negative z, and "inside" means strictly
     * between -13 and -7.
     */
    private static final double FRONT_Z = -7.0D;
    private static final double BACK_Z = -13.0D;
    /**
     * The eight winning lines on cells 0 to 8 read row by row: three rows, three columns, two
     * diagonals.
     */
    private static final int[][] LINES = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8},
            {0, 4, 8}, {2, 4, 6}};
    /**
     * Holds the last board state the client listener saw; the test reads it after each move.
     */
    private static final AtomicReference<KhunTicTacToeStateS2C> BOARD = new AtomicReference<>();
    /**
     * Kept as one field so the same listener object that is registered can be unregistered.
     */
    private static final Consumer<TickEvent.ClientTickEvent> WATCH = FloorTwoShinsooTestServiceTest::watchBoard;

    @TempDir
    static Path world;
    private static StandInLauncher launcher;
    private static MinecraftServer server;

    @BeforeAll
    static void start() {
        launcher = StandInLauncher.load(true);
        server = launcher.startServer(world.resolve("world").toFile(), false);
        // Registered once for the whole class and removed in stop(), so it does not outlive these
        // tests.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, WATCH);
    }

    @AfterAll
    static void stop() {
        MinecraftForge.EVENT_BUS.unregister(WATCH);
        launcher.stop();
    }

    @Test
    void briefedTestersCrossTheBarrierUnderPressureOrInKhunsSuitcase() {
        ServerPlayer dev = launcher.login("Dev", 4);
        ServerPlayer walker = launcher.login("Tow", 0);
        ServerPlayer irregular = launcher.login("Irr", 0);
        // Attribute 12 in every slot for both towerborn testers.
        chapterTwoProfile(dev, "tog_ascension:towerborn", 12);
        chapterTwoProfile(walker, "tog_ascension:towerborn", 12);
        // All sixes: a towerborn with this profile would be refused at the barrier.
        chapterTwoProfile(irregular, "tog_ascension:irregular", 6);
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(server);
        FloorTwoShipSavedData ship = FloorTwoShipSavedData.get(server);
        for (ServerPlayer player : new ServerPlayer[]{dev, walker, irregular}) {
            // Each tester must be recovered at the hall, the ship bound to the battle, and the
            // tester both aboard and cleared for Shinsoo before the hall can brief them. The &&
            // means authorization is only tried after boarding succeeds.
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
        // One survivor fewer than the target, because one made way for Khun.
        assertEquals(FloorTwoProgressionService.SURVIVOR_TARGET - 1, battle.combatantCount());
        // Before the briefing ends, the barrier's base block is still air.
        assertTrue(floor.m_8055_(FloorTwoShinsooTestService.barrierBlockPosition(0, 0, 0)).m_60795_());
        // Presses until the dialogue closes, at most 40 times; the assertion then requires it
        // closed.
        for (int press = 0; press < 40 && client.f_91080_ != null; press++) client.key(32, 1, 0);
        assertNull(client.f_91080_);
        // The other two clients report the last (seventh) line of their own variants of the briefing.
        FloorTwoDialogueService.handleDialogueCompletion(walker, FloorTwoDialogueService.EVANKHELL_HALL, 6, true);
        FloorTwoDialogueService.handleDialogueCompletion(irregular,
                FloorTwoDialogueService.EVANKHELL_HALL_IRREGULAR, 6, true);
        tickUntil(60, () -> test.phase() == Phase.RAISING);
        assertTrue(Stream.of(dev, walker, irregular).allMatch(player -> test.hasAcknowledgedPlayer(player.m_20148_())));

        // Six layers, each checked at the position barrierBlockPosition(0, layer, layer).
        tickUntil(140, () -> test.phase() == Phase.CROSSING);
        for (int layer = 0; layer < 6; layer++) {
            assertTrue(floor.m_8055_(FloorTwoShinsooTestService.barrierBlockPosition(0, layer, layer))
                    .m_60713_(TogRegistries.SHINSOO_BARRIER.get()));
        }
        // Khun offers his game to the testers beside him; Dev plays.
        tickUntil(100, () -> client.f_91080_ instanceof CinematicDialogueScreen);
        // Stops as soon as the dialogue screen gives way; at most 10 rounds.
        for (int press = 0; press < 10 && client.f_91080_ instanceof CinematicDialogueScreen; press++) {
            client.key(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_PRESS, 0);
            client.key(GLFW.GLFW_KEY_1, GLFW.GLFW_PRESS, 0);
        }
        tickUntil(20, () -> client.f_91080_ instanceof KhunTicTacToeScreen);
        KhunTicTacToeScreen board = (KhunTicTacToeScreen) client.f_91080_;
        // Dev clicks a cell and Khun answers on the board; five careful moves against his perfect play end in a draw.
        for (int move = 0; move < 5; move++) {
            // Cells are read again on every move, because Khun's reply changes their labels.
            List<Button> cells = board.m_6702_().stream().map(Button.class::cast).toList();
            String marks = cells.stream().map(cell -> cell.m_6035_().getString()).collect(Collectors.joining());
            // Anything but X or O becomes ".", so carefulMove sees one character per cell, in
            // button order.
            Button cell = cells.get(carefulMove(marks.replaceAll("[^XO]", ".")));
            // Clicks 2 pixels inside the button's corner so the click lands on it.
            client.click(cell.m_252754_() + 2, cell.m_252907_() + 2, 0);
            // One tick lets Khun's answer reach the board before the next read.
            launcher.tick();
        }
        assertEquals(KhunTicTacToeStateS2C.Status.QUALIFIED, BOARD.get().status());
        assertEquals(KhunTicTacToePolicy.Outcome.DRAW, KhunTicTacToePolicy.outcome(BOARD.get().board()));
        // Khun picks Dev up in his suitcase: the camera follows him through the barrier.
        launcher.tick();
        assertTrue(KhunCutsceneCameraController.isActive());
        assertEquals(TowerIconProfile.KHUN_AGUERO_AGNIS,
                assertInstanceOf(TowerIconEntity.class, client.m_91288_()).profile());

        // The policy's scale for a towerborn with all 12s, as the walker has, with both flags
        // false.
        double scale = FloorTwoShinsooPressurePolicy.evaluate(12, 12, 12, 12, 12, false, false).movementScale();
        boolean slowedInside = false;
        int ticksInside = 0;
        // Ends once the walker has crossed, or after 300 ticks.
        for (int tick = 0; tick < 300 && !test.hasPlayerCrossed(walker.m_20148_()); tick++) {
            // Both walkers' clients run half a block a tick toward the goal.
            double irregularBefore = irregular.m_20189_();
            walker.m_6034_(walker.m_20185_(), walker.m_20186_(), walker.m_20189_() - 0.5D);
            irregular.m_6034_(irregular.m_20185_(), irregular.m_20186_(), irregularBefore - 0.5D);
            launcher.tick();
            if (walker.m_20189_() < FRONT_Z && walker.m_20189_() > BACK_Z) {
                ticksInside++;
                // OR-ed across ticks: a single tick inside at base speed times scale (within 1e-9)
                // is enough.
                slowedInside |= Math.abs(speed(walker).m_22135_() - speed(walker).m_22115_() * scale) < 1.0E-9;
            }
            // The Irregular walks through as if nothing were there.
            assertEquals(irregularBefore - 0.5D, irregular.m_20189_(), 1.0E-9);
            assertEquals(speed(irregular).m_22115_(), speed(irregular).m_22135_(), 1.0E-9);
        }
        // The towerborn is slowed to the policy's scale and held to its step (the steps in and out aside).
        assertTrue(slowedInside);
        // Example: with a scale of 0.5, 5 / (0.6 * 0.5) ≈ 16.7, so at least 17 ticks inside.
        assertTrue(ticksInside >= 5.0D / (0.6D * scale), "inside " + ticksInside);
        assertTrue(test.hasPlayerCrossed(walker.m_20148_()) && test.hasPlayerCrossed(irregular.m_20148_()));
        // Once across, the walker's speed is back to its base value.
        assertEquals(speed(walker).m_22115_(), speed(walker).m_22135_(), 1.0E-9);

        // The suitcase is set down past the barrier, the camera comes back to Dev, and Evankhell greets Dev there.
        tickUntil(200, () -> test.hasPlayerCrossed(dev.m_20148_()));
        assertTrue(dev.m_20189_() < BACK_Z, "set down at z " + dev.m_20189_());
        assertFalse(KhunCutsceneCameraController.isActive());
        assertSame(client.f_91074_, client.m_91288_());
        assertInstanceOf(CinematicDialogueScreen.class, client.f_91080_);

        // The Regulars walk through at their own pace or give up; then the test is complete.
        tickUntil(1200, () -> test.phase() == Phase.COMPLETE);
        // Every Regular but the one replaced for Khun has either passed or given up.
        assertEquals(FloorTwoProgressionService.SURVIVOR_TARGET - 1, test.resolvedRegularCount());
        assertFalse(test.passedRegularIds().isEmpty());
    }

    /** The cell a careful player takes on the board shown ("X", "O", "." free): win, block, centre, corner, edge. */
    private static int carefulMove(String board) {
        // "XX" is tried before "OO", so completing a line of X wins over blocking one of O. Either
        // returns the line's single free cell.
        for (String two : List.of("XX", "OO")) {
            for (int[] line : LINES) {
                String marks = "" + board.charAt(line[0]) + board.charAt(line[1]) + board.charAt(line[2]);
                if (marks.indexOf('.') >= 0 && marks.replace(".", "").equals(two)) return line[marks.indexOf('.')];
            }
        }
        // Falls back to centre, then corners, then edges; orElseThrow fails on a full board.
        return IntStream.of(4, 0, 2, 6, 8, 1, 3, 5, 7).filter(cell -> board.charAt(cell) == '.').findFirst()
                .orElseThrow();
    }

    /** Notes the last board the server sent before the mod's client handler takes it from the inbox (put back). */
    private static void watchBoard(TickEvent.ClientTickEvent event) {
        // Runs only at the START phase of the client tick.
        if (event.phase != TickEvent.Phase.START) return;
        // Drains every queued state and puts each back in order, so the mod's handler still
        // receives all of them. An empty inbox leaves BOARD unchanged.
        List<KhunTicTacToeStateS2C> arrived = Stream.generate(KhunTicTacToeClientInbox::poll)
                .takeWhile(Optional::isPresent).map(Optional::get).toList();
        arrived.forEach(KhunTicTacToeClientInbox::accept);
        if (!arrived.isEmpty()) BOARD.set(arrived.get(arrived.size() - 1));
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
        // Edits the player's saved form and loads it back. All nine attribute slots get the same
        // value.
        CompoundTag tag = player.m_20240_(new CompoundTag());
        CompoundTag profile = tag.m_128469_("ForgeCaps").m_128469_("tog_ascension:player_data");
        profile.m_128359_("storyStage", "f2_chapter_2");
        profile.m_128359_("originId", origin);
        profile.m_128385_("attributes", new int[]{attribute, attribute, attribute, attribute, attribute,
                attribute, attribute, attribute, attribute});
        player.m_20258_(tag);
    }
}
