package br.com.zalrerix.tog.tower.floor.one;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.gate.runtime.GateAnchorSavedData;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player holding Headon's invitation who walks up to the Selection Gate portal is pulled
 * into Floor One, lands at the arrival point and the client shows the arrival title card.
 */
class FloorOneGatePullTest {
    @Test
    void playerAtTheGatePortalIsPulledIntoFloorOne(@TempDir Path root) {
        StandInLauncher launcher = StandInLauncher.load(true);
        MinecraftServer server = launcher.startServer(root.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);
        // Taking Rachel's invitation instead of entering with her: the gate must pull the player.
        FloorOnePlayerMoves.answerRachel(launcher, dev, 2);
        // A result of 1 means the command succeeded; the anchors().get(0) lookup below needs at
        // least one anchor.
        assertEquals(1, launcher.runCommand(dev, "/tog gate locate"));
        BlockPos portal = GateAnchorSavedData.get(server).anchors().get(0).portal();
        // The player stands 3.5 blocks on the +Z side of the portal's centre, close enough to be
        // pulled.
        dev.m_6021_(portal.m_123341_() + 0.5, portal.m_123342_(), portal.m_123343_() + 3.5);

        // The pull may take up to 200 ticks; the dimension assert below reports the case where it
        // never happened.
        for (int i = 0; i < 200 && !dev.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE); i++) launcher.tick();
        launcher.tick(2);

        assertEquals(TowerFloorKeys.FLOOR_ONE, dev.m_9236_().m_46472_());
        // The arrival point is at Z -36.5, with a tolerance of one block.
        assertEquals(-36.5, dev.m_20189_(), 1.0);
        assertEquals(StoryStage.PULLED_TO_F1, TowerPlayerService.find(dev).orElseThrow().storyStage());
        // The arrival title card is drawn over the HUD until its 100 ticks run out.
        AtomicInteger drawn = new AtomicInteger();
        // set, not add, so each frame's count replaces the last and the value is always the latest
        // frame's.
        Consumer<RenderGuiEvent.Post> countDraws = event -> drawn.set(event.getGuiGraphics().drawCalls);
        // LOWEST priority runs this after the other HUD listeners, so the card's draw calls are
        // already counted.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, countDraws);
        Minecraft client = Minecraft.m_91087_();
        client.render(0.0F, 0, 0);
        int withCard = drawn.get();
        // 100 ticks is the card's lifetime, so the second frame is drawn without it.
        launcher.tick(100);
        client.render(0.0F, 0, 0);
        assertTrue(drawn.get() < withCard, withCard + " draw calls with the card, " + drawn.get() + " after");
        MinecraftForge.EVENT_BUS.unregister(countDraws);
        launcher.stop();
    }
}
