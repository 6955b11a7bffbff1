/*
 * Plays Floor One up to the "fate" answer on a launched client and server, then tests the destiny
 * menu's nonces. A menu cancelled with Escape, a fresh menu committed through the screen, and a
 * replay of that committed menu are each checked. A client tick listener copies every open and
 * result packet from DestinyClientInbox into two static references and hands the packet back so
 * the mod still handles it. The test reads those references with getAndSet(null), so each check
 * sees only what arrived since the last read.
 */
package br.com.zalrerix.tog.destiny;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.screen.DestinyRpgScreen;
import br.com.zalrerix.tog.destiny.network.DestinyMenuCommitC2S;
import br.com.zalrerix.tog.destiny.network.DestinyMenuOpenS2C;
import br.com.zalrerix.tog.destiny.network.DestinyMenuResultS2C;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.SkillSnapshotFactory;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * After the ball test, Headon's reveal and the "fate" answer open the destiny menu (DestinyMenuOpenS2C ->
 * DestinyRpgScreen); Escape cancels it and its nonce then commits nothing; a reopened menu commits card 1 with
 * two positions -> F1_PASSED, character locked, tier-I skills; the same commit replayed is refused.
 */
class DestinyMenuTest {
    /**
     * Static because watchInbox is a static method and must reach these slots; each holds at most
     * the latest packet until the test clears it.
     */
    private static final AtomicReference<DestinyMenuOpenS2C> OPENED = new AtomicReference<>();
    private static final AtomicReference<DestinyMenuResultS2C> RESULT = new AtomicReference<>();
    /**
     * Kept in one field so the same listener instance is passed both to addListener and to
     * unregister in the finally block.
     */
    private static final Consumer<TickEvent.ClientTickEvent> WATCH = DestinyMenuTest::watchInbox;

    @Test
    void fateMenuCommitsOnceAndRefusesCancelledOrReplayedNonces(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        // Registered before login, so no open or result packet can arrive unobserved.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, WATCH);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            FloorOnePlayerMoves.ballTestPassed(launcher, dev);
            Minecraft client = Minecraft.m_91087_();

            FloorOnePlayerMoves.talkToHeadon(launcher, dev);
            FloorOnePlayerMoves.read(launcher);          // post-ball reveal -> identity choice
            FloorOnePlayerMoves.choose(launcher, 2);     // "fate"
            assertInstanceOf(DestinyRpgScreen.class, client.f_91080_);
            // Clearing the slot here means the next OPENED read can only return a menu sent after
            // this one.
            DestinyMenuOpenS2C cancelled = OPENED.getAndSet(null);
            assertEquals(3, cancelled.candidates().size());
            // While the menu is open the stage is still DESTINY_REVEALED; nothing is committed
            // yet.
            assertEquals(StoryStage.DESTINY_REVEALED, profile(dev).storyStage());

            client.key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS, 0);
            assertNull(client.f_91080_);
            // One server tick runs after Escape and before the cancelled menu's nonce is sent
            // back.
            launcher.tick(1);
            // NO_SESSION for the cancelled nonce shows that Escape ended the server's menu
            // session.
            assertEquals(DestinyCommitStatus.NO_SESSION, commit(launcher, cancelled));

            // Talking to Headon again reopens the menu directly, with no reveal or fate answer
            // read first.
            FloorOnePlayerMoves.talkToHeadon(launcher, dev);
            DestinyRpgScreen screen = assertInstanceOf(DestinyRpgScreen.class, client.f_91080_);
            DestinyMenuOpenS2C menu = OPENED.getAndSet(null);
            // Each opening carries a new nonce, so the cancelled one cannot stand in for this
            // menu.
            assertNotEquals(cancelled.nonce(), menu.nonce());
            launcher.tick(60);                           // the three cards turn face up
            // Key 1 selects the first card and Enter commits; the destiny check below ties the
            // stored id to candidates().get(0).
            client.key(GLFW.GLFW_KEY_1, GLFW.GLFW_PRESS, 0);
            client.key(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS, 0);
            launcher.tick(2);
            // The result packet came through watchInbox during the two ticks; getAndSet clears it
            // for the replay check.
            assertEquals(DestinyCommitStatus.SUCCESS, RESULT.getAndSet(null).status());
            assertFalse(client.f_91080_ == screen);
            ITowerPlayerData locked = profile(dev);
            assertEquals(StoryStage.F1_PASSED, locked.storyStage());
            assertTrue(locked.characterLocked());
            assertEquals(menu.candidates().get(0).id(), locked.selectedDestinyId().orElseThrow());
            // Pressing only 1 and Enter is enough for both positions to end up set on the profile.
            assertTrue(locked.primaryPositionId().isPresent() && locked.secondaryPositionId().isPresent());
            assertFalse(SkillSnapshotFactory.create(dev, false).unlocked().isEmpty());

            // The revision is kept so the replay below can be shown to write nothing.
            long revision = locked.syncRevision();
            // The nonce that just succeeded is refused on replay, and the unchanged syncRevision
            // proves the profile was not touched.
            assertEquals(DestinyCommitStatus.NO_SESSION, commit(launcher, menu));
            assertEquals(revision, profile(dev).syncRevision());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(WATCH);
            launcher.stop();
        }
    }

    /** A commit sent from the client with a menu's nonce and card 1, as a modified client would replay it. */
    private static DestinyCommitStatus commit(StandInLauncher launcher, DestinyMenuOpenS2C menu) {
        // Always sends the first candidate with the first two catalogue positions, echoing the
        // menu's nonce and baseRevision.
        TogNetwork.sendDestinyMenuCommit(new DestinyMenuCommitC2S(menu.nonce(), menu.baseRevision(),
                menu.candidates().get(0).id(), DestinyCatalog.POSITIONS.get(0), DestinyCatalog.POSITIONS.get(1)));
        // Two ticks cover the round trip: the commit reaches the server and its result lands in
        // the client inbox, where watchInbox records it.
        launcher.tick(2);
        // If no result arrived in those ticks the slot is null, and status() throws, failing the
        // test.
        return RESULT.getAndSet(null).status();
    }

    /**
     * orElseThrow fails the test at once if the player has no tower data.
     */
    private static ITowerPlayerData profile(ServerPlayer player) {
        return TowerPlayerService.find(player).orElseThrow();
    }

    /** Notes what the server sent before the mod's client handler takes it from the inbox, and puts it back. */
    private static void watchInbox(TickEvent.ClientTickEvent event) {
        // Only the START phase is handled, so each tick polls the inbox once.
        if (event.phase != TickEvent.Phase.START) return;
        DestinyClientInbox.pollOpen().ifPresent(open -> {
            OPENED.set(open);
            // Handing the packet back leaves it for the mod's own handler, so recording it does
            // not stop the screen from opening.
            DestinyClientInbox.acceptOpen(open);
        });
        DestinyClientInbox.pollResult().ifPresent(result -> {
            RESULT.set(result);
            DestinyClientInbox.acceptResult(result);
        });
    }
}
