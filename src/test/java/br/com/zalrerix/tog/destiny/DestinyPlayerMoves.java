package br.com.zalrerix.tog.destiny;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.client.screen.DestinyRpgScreen;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.lwjgl.glfw.GLFW;

/** A towerborn player who passed the ball test picks "fate", card 1 and two positions in the destiny menu. */
public final class DestinyPlayerMoves {
    private DestinyPlayerMoves() {
    }

    /** Leaves the player on Floor One at F1_PASSED with the two positions (ids like "light_bearer"), no screen open. */
    public static void choosePositions(StandInLauncher launcher, ServerPlayer player, String primary, String secondary) {
        FloorOnePlayerMoves.ballTestPassed(launcher, player);
        FloorOnePlayerMoves.talkToHeadon(launcher, player);
        FloorOnePlayerMoves.read(launcher);
        FloorOnePlayerMoves.choose(launcher, 2);                      // "fate"
        Minecraft client = Minecraft.m_91087_();
        DestinyRpgScreen screen = assertInstanceOf(DestinyRpgScreen.class, client.f_91080_);
        launcher.tick(60);                                            // the cards turn face up
        client.key(GLFW.GLFW_KEY_1, GLFW.GLFW_PRESS, 0);
        List<CycleButton<?>> cycles = screen.m_6702_().stream().filter(CycleButton.class::isInstance)
                .<CycleButton<?>>map(child -> (CycleButton<?>) child).toList();
        pick(client, cycles.get(0), primary);
        pick(client, cycles.get(1), secondary);
        client.key(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS, 0);
        launcher.tick(12);
        assertEquals(StoryStage.F1_PASSED, TowerPlayerService.find(player).orElseThrow().storyStage());
        FloorOnePlayerMoves.read(launcher);                           // Headon's "profile complete" scene
    }

    private static void pick(Minecraft client, CycleButton<?> cycle, String position) {
        for (int click = 0; click < 5 && !new ResourceLocation("tog_ascension", position).equals(cycle.value()); click++) {
            client.click(cycle.m_252754_() + 2, cycle.m_252907_() + 2, 0);
        }
        assertEquals(new ResourceLocation("tog_ascension", position), cycle.value());
    }
}
