package br.com.zalrerix.tog.tower.floor.one;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerCapability;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.dialogue.CinematicDialogueScreen;
import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneBallTestLayout;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.lwjgl.glfw.GLFW;

/**
 * What a player does in the story tests: answer Rachel, talk to Headon on Floor One and read dialogue on the
 * stand-in client.
 */
public final class FloorOnePlayerMoves {
    /**
     * Only static moves; never instantiated.
     */
    private FloorOnePlayerMoves() {
    }

    /** Moves the player's saved profile to a story stage and loads it back, as a save made at that stage would. */
    public static void placeAtStage(ServerPlayer player, StoryStage stage) {
        // The whole player is saved, only storyStage inside this mod's capability entry is
        // rewritten, and the rest of the profile loads back as it was.
        CompoundTag saved = player.m_20240_(new CompoundTag());
        saved.m_128469_("ForgeCaps").m_128469_(TowerPlayerCapability.ID.toString()).m_128359_("storyStage", stage.id());
        player.m_20258_(saved);
    }

    /**
     * Right-clicks the player's own Rachel (beside them since their first login) and clicks a choice of her
     * invitation on the dialogue screen (1-based: 1 enters the Tower with her, 2 takes Headon's invitation).
     */
    public static void answerRachel(StandInLauncher launcher, ServerPlayer player, int choice) {
        // Fails unless the player has a profile with a Rachel recorded from the first login.
        UUID rachelId = TowerPlayerService.find(player).orElseThrow().initialRachelId().orElseThrow();
        assertTrue(player.m_36157_(player.m_284548_().m_8791_(rachelId), InteractionHand.MAIN_HAND).m_19077_());
        // One tick lets the dialogue reach the client.
        launcher.tick(1);
        CinematicDialogueScreen screen = dialogue();
        Minecraft.m_91087_().key(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_PRESS, 0);   // the text, then the choice buttons
        // Choices are 1-based, the widget list 0-based; this relies on the choice buttons being
        // the screen's first widgets.
        AbstractWidget button = (AbstractWidget) screen.m_6702_().get(choice - 1);
        // The click lands 2 pixels inside the button's top-left corner.
        Minecraft.m_91087_().click(button.m_252754_() + 2, button.m_252907_() + 2, 0);
        assertNotSame(screen, Minecraft.m_91087_().f_91080_, "the choice was not taken");
        launcher.tick(2);
    }

    /**
     * A towerborn player whose ball test was just passed (F1_CHARACTER_PENDING), standing at the Floor One
     * checkpoint: the profile is moved through the story services in the order the transfer and the ball test
     * move it.
     */
    public static void ballTestPassed(StandInLauncher launcher, ServerPlayer player) {
        // Order matters: each service step advances the stage the next one expects, and && stops
        // at the first step that returns false, so the assert fails there.
        ServerLevel floor = launcher.server().m_129880_(TowerFloorKeys.FLOOR_ONE);
        Vec3 checkpoint = FloorOneBallTestLayout.checkpoint();
        assertTrue(TowerPlayerService.acceptRachelEntry(player));
        // The player is moved to the checkpoint before confirmFloorOneArrival.
        player.m_8999_(floor, checkpoint.f_82479_, checkpoint.f_82480_, checkpoint.f_82481_, 0.0F, 0.0F);
        assertTrue(TowerPlayerService.confirmFloorOneArrival(player) && TowerPlayerService.beginHeadonIntro(player)
                && TowerPlayerService.prepareFloorOneTest(player) && TowerPlayerService.activateFloorOneTest(player)
                && TowerPlayerService.completeFloorOneTest(player, 250L));
        launcher.tick(1);
    }

    /**
     * A towerborn player who passed Floor One (F1_PASSED): after the ball test, Headon's reveal, the "fate" answer
     * and the destiny menu's first card with the first two positions.
     */
    public static void floorOnePassed(StandInLauncher launcher, ServerPlayer player) {
        ballTestPassed(launcher, player);
        talkToHeadon(launcher, player);
        // Reads Headon's reveal, answers "fate" (choice 2), then waits 60 ticks for the destiny
        // menu.
        read(launcher);
        choose(launcher, 2);
        launcher.tick(60);
        // Key 1 then Enter takes the menu's first card.
        Minecraft.m_91087_().key(GLFW.GLFW_KEY_1, GLFW.GLFW_PRESS, 0);
        Minecraft.m_91087_().key(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS, 0);
        launcher.tick(2);
        assertEquals(StoryStage.F1_PASSED, TowerPlayerService.find(player).orElseThrow().storyStage());
    }

    /** Floor One's Headon, made present the way the transfer service makes the residents present. */
    public static HeadonEntity headon(StandInLauncher launcher) {
        ServerLevel floor = launcher.server().m_129880_(TowerFloorKeys.FLOOR_ONE);
        FloorOneResidentSavedData residents = FloorOneResidentSavedData.get(launcher.server());
        // The residents are made present first, so the uuid resolves to a loaded Headon.
        residents.ensureResidents(floor);
        return (HeadonEntity) floor.m_8791_(residents.headonUuid());
    }

    /** Right-clicks Headon and lets the answer reach the client. */
    public static void talkToHeadon(StandInLauncher launcher, ServerPlayer player) {
        assertTrue(player.m_36157_(headon(launcher), InteractionHand.MAIN_HAND).m_19077_());
        launcher.tick(1);
    }

    /** The open cinematic dialogue on the stand-in client. */
    public static CinematicDialogueScreen dialogue() {
        return assertInstanceOf(CinematicDialogueScreen.class, Minecraft.m_91087_().f_91080_);
    }

    /** Reads the open dialogue to its end with Space (each press shows the text, the next goes on). */
    public static void read(StandInLauncher launcher) {
        CinematicDialogueScreen screen = dialogue();
        // Capped at 40 presses; the loop stops as soon as another screen replaces this one.
        for (int press = 0; press < 40 && Minecraft.m_91087_().f_91080_ == screen; press++) {
            Minecraft.m_91087_().key(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_PRESS, 0);
        }
        assertNotSame(screen, Minecraft.m_91087_().f_91080_, "the dialogue did not end");
        launcher.tick(2);
    }

    /** Shows the open dialogue's text, then picks its choice with the number key (1-based). */
    public static void choose(StandInLauncher launcher, int choice) {
        CinematicDialogueScreen screen = dialogue();
        Minecraft.m_91087_().key(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_PRESS, 0);
        // GLFW number key codes are consecutive, so choice 2 gives GLFW_KEY_2; only choices 1-9
        // map to a key.
        Minecraft.m_91087_().key(GLFW.GLFW_KEY_0 + choice, GLFW.GLFW_PRESS, 0);
        assertNotSame(screen, Minecraft.m_91087_().f_91080_, "the choice was not taken");
        launcher.tick(2);
    }
}
