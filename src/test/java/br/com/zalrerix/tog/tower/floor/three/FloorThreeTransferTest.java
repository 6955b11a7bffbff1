package br.com.zalrerix.tog.tower.floor.three;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.tower.city.RegularCityBlueprint;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;
import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J20: a player whose saved profile stands at REGULAR_CITY_UNLOCKED is held in the Regular City,
 * seals Headon's pact there, is taken up to Floor Three and starts the relay test on its start pad.
 */
class FloorThreeTransferTest {
    @Test
    void cityPlayerIsTakenToFloorThreeAndStartsTheTest(@TempDir Path root) {
        StandInLauncher launcher = StandInLauncher.load(false);
        MinecraftServer server = launcher.startServer(root.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);
        FloorOnePlayerMoves.placeAtStage(dev, StoryStage.REGULAR_CITY_UNLOCKED);

        tickUntil(launcher, 3000, () -> dev.m_9236_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY));
        BlockPos headonHome = RegularCityBlueprint.HEADON;
        HeadonEntity headon = dev.m_284548_()
                .m_6443_(HeadonEntity.class, new AABB(headonHome).m_82400_(4.0), e -> true).get(0);
        dev.m_6021_(headonHome.m_123341_() + 0.5, headonHome.m_123342_(), headonHome.m_123343_() + 3.5);
        dev.m_20260_(true);
        dev.m_36157_(headon, InteractionHand.MAIN_HAND);
        dev.m_20260_(false);
        tickUntil(launcher, 400, () -> dev.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_THREE));
        assertEquals(StoryStage.F3_TEST_ACTIVE, TowerPlayerService.find(dev).orElseThrow().storyStage());

        BlockPos start = FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_START;
        dev.m_6021_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5);
        launcher.tick(2);
        assertEquals(SequentialTestSavedData.Phase.ACTIVE,
                FloorThreeTestSavedData.get(server).status(dev.m_20148_()).orElseThrow().phase());
        assertTrue(dev.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text())
                .contains("message.tog_ascension.floor_three.started")));
        launcher.stop();
    }

    private static void tickUntil(StandInLauncher launcher, int limit, BooleanSupplier done) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i++) launcher.tick();
        assertTrue(done.getAsBoolean(), "not reached within " + limit + " ticks");
    }
}
