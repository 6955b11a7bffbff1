/*
 * Places the player at the Floor One Ball Test stage with a committed loan, moves them beside
 * Yuri's home on the Floor One level, and reconciles the cameos so Yuri and Evan can be found near
 * that home. Right-clicking each must open a CinematicDialogueScreen for that cameo's own sequence
 * id. Yuri, moved 20 blocks off, must be back near home after one tick, with no second Yuri
 * spawned.
 */
package br.com.zalrerix.tog.client.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.npc.AbstractStoryNpcEntity;
import br.com.zalrerix.tog.npc.EvanEntity;
import br.com.zalrerix.tog.npc.YuriEntity;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;
import br.com.zalrerix.tog.tower.floor.one.cameo.FloorOneCameoSavedData;
import br.com.zalrerix.tog.tower.floor.one.cameo.FloorOneCameoService;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Right-clicking Yuri or Evan opens that cameo's own dialogue; a cameo led away is pulled back home. */
class YuriEvanCameoTest {
    @Test
    void cameosTalkOnRightClickAndStayLeashedHome(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        MinecraftServer server = launcher.startServer(dir.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(1);
        // Dev, on Floor One ready for the Ball Test, already holds the Black March loan.
        FloorOnePlayerMoves.placeAtStage(dev, StoryStage.F1_TEST_READY);
        FloorOneCameoSavedData ledger = FloorOneCameoSavedData.get(server);
        // commitLoan takes the loanId returned by reserveLoan, so the reserve has to happen first.
        ledger.commitLoan(dev.m_20148_(), ledger.reserveLoan(dev.m_20148_()).loanId());
        ServerLevel floor = server.m_129880_(TowerFloorKeys.FLOOR_ONE);
        BlockPos yuriHome = FloorOneCameoService.YURI_HOME;
        // The player is moved 2.5 blocks off Yuri's home on both x and z, close enough for both
        // cameos to be in reach.
        dev.m_8999_(floor, yuriHome.m_123341_() + 2.5, yuriHome.m_123342_(), yuriHome.m_123343_() + 2.5, 0.0F, 0.0F);
        launcher.tick(5);
        // reconcileCameo is called directly after the five ticks, before the lookups below expect
        // both cameos to exist.
        FloorOneCameoService.reconcileCameo(server);
        // The box is the home block grown by 30 in every direction; get(0) below fails if no cameo
        // of that class is inside it.
        AABB area = new AABB(yuriHome).m_82400_(30.0);
        YuriEntity yuri = floor.m_45976_(YuriEntity.class, area).get(0);
        EvanEntity evan = floor.m_45976_(EvanEntity.class, area).get(0);
        Minecraft client = Minecraft.m_91087_();

        talk(launcher, dev, yuri);
        assertTrue(assertInstanceOf(CinematicDialogueScreen.class, client.f_91080_).matchesSequence("yuri_tactical"));
        // The Yuri screen is closed and one tick passes before Evan is clicked, so the next check
        // sees Evan's screen.
        client.f_91080_.m_7379_();
        launcher.tick(1);
        talk(launcher, dev, evan);
        assertTrue(assertInstanceOf(CinematicDialogueScreen.class, client.f_91080_).matchesSequence("evan_tactical"));

        // Led 20 blocks away, Yuri is back within his home radius on the next tick.
        yuri.m_6021_(yuriHome.m_123341_() + 20.5, yuriHome.m_123342_(), yuriHome.m_123343_() + 0.5);
        launcher.tick(1);
        // The 100.0 threshold is met only if Yuri was brought back from the 20-block offset set
        // above.
        assertTrue(yuri.m_20182_().m_82557_(net.minecraft.world.phys.Vec3.m_82539_(yuriHome)) < 100.0);
        // Exactly one Yuri in the box shows he was pulled back rather than replaced by a new
        // spawn.
        assertEquals(1, floor.m_45976_(YuriEntity.class, area).size());
        launcher.stop();
    }

    /**
     * The interaction result must report success, and one tick then lets the dialogue screen open
     * on the client.
     */
    private static void talk(StandInLauncher launcher, ServerPlayer dev, AbstractStoryNpcEntity cameo) {
        assertTrue(dev.m_36157_(cameo, InteractionHand.MAIN_HAND).m_19077_());
        launcher.tick(1);
    }
}
