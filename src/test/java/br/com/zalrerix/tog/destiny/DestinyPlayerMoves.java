package br.com.zalrerix.tog.destiny;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.screen.DestinyRpgScreen;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipBlueprint;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.lwjgl.glfw.GLFW;

/**
 * A towerborn player who passed the ball test picks "fate", card 1 and two positions in the destiny menu; later,
 * past the Floor Two barrier, the same player talks their way aboard the ship to the sea trial.
 */
public final class DestinyPlayerMoves {
    private DestinyPlayerMoves() {
    }

    /** Leaves the player on Floor One at F1_PASSED with the two positions (ids like "light_bearer"), no screen open. */
    public static void choosePositions(StandInLauncher launcher, ServerPlayer player, String primary, String secondary) {
        // Order matters: ball test, Headon, the reveal and then "fate" is the only path here to
        // the destiny screen.
        FloorOnePlayerMoves.ballTestPassed(launcher, player);
        FloorOnePlayerMoves.talkToHeadon(launcher, player);
        FloorOnePlayerMoves.read(launcher);
        FloorOnePlayerMoves.choose(launcher, 2);                      // "fate"
        Minecraft client = Minecraft.m_91087_();
        DestinyRpgScreen screen = assertInstanceOf(DestinyRpgScreen.class, client.f_91080_);
        launcher.tick(60);                                            // the cards turn face up
        client.key(GLFW.GLFW_KEY_1, GLFW.GLFW_PRESS, 0);
        // The first two CycleButtons are taken as primary and secondary, in the screen's child
        // order.
        List<CycleButton<?>> cycles = screen.m_6702_().stream().filter(CycleButton.class::isInstance)
                .<CycleButton<?>>map(child -> (CycleButton<?>) child).toList();
        pick(client, cycles.get(0), primary);
        pick(client, cycles.get(1), secondary);
        client.key(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS, 0);
        // Twelve ticks let the commit reach the server and the result come back before the stage
        // is checked.
        launcher.tick(12);
        assertEquals(StoryStage.F1_PASSED, TowerPlayerService.find(player).orElseThrow().storyStage());
        FloorOnePlayerMoves.read(launcher);                           // Headon's "profile complete" scene
    }

    /**
     * A tester whose save stands past the Floor Two barrier (F2_CHAPTER_3) is boarded, hears Evankhell's briefing,
     * talks to Khun and five of the Regulars, and Evankhell's "ready" sends them to the sea trial's briefing.
     */
    public static void readyForTheSea(StandInLauncher launcher, ServerPlayer player) {
        boardAfterTheBarrier(launcher, player);
        talkAboard(launcher, player, FloorTwoShipBlueprint.EVANKHELL_POSITION);    // the welcome and the mission
        talkAboard(launcher, player, FloorTwoShipBlueprint.KHUN_POSITION);
        // Only the first five REGULAR_POSITIONS are visited, so the list must hold at least five.
        for (int slot = 0; slot < 5; slot++) {
            talkAboard(launcher, player, FloorTwoShipBlueprint.REGULAR_POSITIONS.get(slot));
        }
        // Evankhell is talked to twice: the first talk gives the welcome and mission, this one
        // gives "ready".
        talkAboard(launcher, player, FloorTwoShipBlueprint.EVANKHELL_POSITION);    // "ready"
    }

    /** Loads a save made past the barrier in the Floor Two hall; the ship is built and takes the player aboard. */
    public static void boardAfterTheBarrier(StandInLauncher launcher, ServerPlayer player) {
        FloorOnePlayerMoves.placeAtStage(player, StoryStage.F2_CHAPTER_3);
        assertTrue(FloorTwoBattleSavedData.get(launcher.server()).recoverAtHall(player.m_20148_()));
        // The wait is capped at 3000 ticks so that a ship that never boards fails the assertion
        // below instead of hanging.
        for (int i = 0; i < 3000 && !FloorTwoShipBlueprint.containsWorldPosition(player.m_20183_()); i++) {
            launcher.tick();
        }
        assertTrue(FloorTwoShipBlueprint.containsWorldPosition(player.m_20183_()), "not aboard the ship");
    }

    /** Walks up to the ship's actor standing at that place on the deck, right-clicks it and reads what it says. */
    public static void talkAboard(StandInLauncher launcher, ServerPlayer player, BlockPos place) {
        // get(0) throws if no living Mob stands in that block's box, so the actor must already be
        // placed there.
        Mob actor = player.m_284548_().m_6443_(Mob.class, new AABB(place), Mob::m_6084_).get(0);
        // The player is put one block +Z of the actor so the right-click is within reach.
        player.m_6021_(actor.m_20185_(), actor.m_20186_(), actor.m_20189_() + 1.0D);
        assertTrue(player.m_36157_(actor, InteractionHand.MAIN_HAND).m_19077_());
        launcher.tick(1);
        FloorOnePlayerMoves.read(launcher);
    }

    private static void pick(Minecraft client, CycleButton<?> cycle, String position) {
        // Clicks are capped at five, so a position that is not among the first few cycle values
        // fails the assertion below.
        for (int click = 0; click < 5 && !new ResourceLocation("tog_ascension", position).equals(cycle.value()); click++) {
            // Clicking two pixels inside the button's corner lands on the button itself.
            client.click(cycle.m_252754_() + 2, cycle.m_252907_() + 2, 0);
        }
        assertEquals(new ResourceLocation("tog_ascension", position), cycle.value());
    }
}
