package br.com.zalrerix.tog.tower.floor.three;

import static br.com.zalrerix.tog.ReceivedMessages.assertReceived;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.tower.city.RegularCityBlueprint;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;
import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player whose saved profile stands at REGULAR_CITY_UNLOCKED is held in the Regular City,
 * seals Headon's pact there, is taken up to Floor Three and starts the relay test on its start pad;
 * then walks the eight relays in order (one reached out of order is ignored, a fall below the
 * archive returns the player to the last relay reached) and passes the floor on the finish pad.
 */
class FloorThreeTransferTest {
    @Test
    void cityPlayerIsTakenToFloorThreeAndPassesTheRelayTest(@TempDir Path root) {
        StandInLauncher launcher = StandInLauncher.load(false);
        MinecraftServer server = launcher.startServer(root.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);
        FloorOnePlayerMoves.placeAtStage(dev, StoryStage.REGULAR_CITY_UNLOCKED);

        // The stage change alone moves the player to the Regular City; the bound is a tick limit,
        // and the check after the loop fails the test if the dimension never changes.
        tickUntil(launcher, 3000, () -> dev.m_9236_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY));
        BlockPos headonHome = RegularCityBlueprint.HEADON;
        // get(0) throws when no Headon stands within 4 blocks of his home block, so his absence
        // fails here rather than at the interaction.
        HeadonEntity headon = dev.m_284548_()
                .m_6443_(HeadonEntity.class, new AABB(headonHome).m_82400_(4.0), e -> true).get(0);
        // Puts the player on the column's centre in x (+0.5), three blocks past the centre of
        // Headon's block in z (+3.5).
        dev.m_6021_(headonHome.m_123341_() + 0.5, headonHome.m_123342_(), headonHome.m_123343_() + 3.5);
        // The flag is set only for this one interaction and cleared at once, so the walks that
        // follow run without it.
        dev.m_20260_(true);
        dev.m_36157_(headon, InteractionHand.MAIN_HAND);
        dev.m_20260_(false);
        tickUntil(launcher, 400, () -> dev.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_THREE));
        assertEquals(StoryStage.F3_TEST_ACTIVE, profile(dev).storyStage());
        // Read after arrival, so the completion reward below is checked as an exact difference.
        long xpBefore = profile(dev).generalXp();

        walkTo(launcher, dev, FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_START);
        assertEquals(SequentialTestSavedData.Phase.ACTIVE, session(dev).phase());
        assertReceived(dev, Component.m_237115_("message.tog_ascension.floor_three.started"));

        // The second relay, reached first, is ignored: the route still waits for the first one.
        List<BlockPos> relays = FloorThreeBlueprint.RELAY_NODES;
        // Node indices are zero-based: relays.get(1) is the second relay, and a nextNode of 0
        // means the first is still awaited.
        walkTo(launcher, dev, relays.get(1));
        assertEquals(0, session(dev).nextNode());
        for (int relay = 0; relay < 3; relay++) walkTo(launcher, dev, relays.get(relay));
        // After relays 0 to 2 the message counts 3 reached out of relays.size().
        assertReceived(dev, Component.m_237110_("message.tog_ascension.floor_three.relay", 3, relays.size()));

        // Off the archive's east edge nothing holds the player up: the client drops a block a tick.
        BlockPos third = relays.get(2);
        // Five blocks beyond the archive's largest x (anchor x plus MAX_X), at the third relay's
        // height and z.
        walkTo(launcher, dev, new BlockPos(FloorThreeBlueprint.BUILD_ANCHOR.m_123341_() + FloorThreeBlueprint.MAX_X + 5,
                third.m_123342_(), third.m_123343_()));
        // Drops one block a tick; it stops once the player is back within 4 blocks of the third
        // relay in x, or after 40 ticks.
        for (int tick = 0; tick < 40 && dev.m_20185_() > third.m_123341_() + 4; tick++) {
            dev.m_6478_(MoverType.SELF, new Vec3(0.0, -1.0, 0.0));
            launcher.tick();
        }
        // The recovered position must lie within 1 of the third relay's centre.
        assertTrue(dev.m_20182_().m_82557_(Vec3.m_82539_(third)) <= 1.0, "not back at the third relay: " + dev.m_20182_());
        assertReceived(dev, Component.m_237110_("message.tog_ascension.floor_three.recovered",
                Component.m_237115_("message.tog_ascension.recovery.fall")));
        // Recovery keeps progress: three relays were reached, so node 3 is still the next one.
        assertEquals(3, session(dev).nextNode());

        for (int relay = 3; relay < relays.size(); relay++) walkTo(launcher, dev, relays.get(relay));
        walkTo(launcher, dev, FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_FINISH);
        assertEquals(StoryStage.VERTICAL_SLICE_COMPLETE, profile(dev).storyStage());
        assertEquals(xpBefore + FloorThreeProgressionService.COMPLETION_XP, profile(dev).generalXp());
        assertReceived(dev, Component.m_237110_("message.tog_ascension.floor_three.completed",
                FloorThreeProgressionService.COMPLETION_XP));
        assertTrue(FloorThreeTestSavedData.get(server).completed(dev.m_20148_()));
        launcher.stop();
    }

    /** Walks the player in a straight line onto a spot, a block a tick, as the client's moves reach the server. */
    private static void walkTo(StandInLauncher launcher, ServerPlayer player, BlockPos spot) {
        Vec3 from = player.m_20182_();
        Vec3 to = Vec3.m_82539_(spot);
        // One step per block of distance, rounded up: 7.2 blocks gives 8 steps of 0.9. The minimum
        // of 1 still sends one move when the player already stands on the spot.
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(from.m_82557_(to))));
        for (int step = 1; step <= steps; step++) {
            // Counting from 1 to steps makes the last move land exactly on the spot.
            Vec3 at = from.m_165921_(to, (double) step / steps);
            player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            launcher.tick();
        }
    }

    private static ITowerPlayerData profile(ServerPlayer player) {
        return TowerPlayerService.find(player).orElseThrow();
    }

    private static SequentialTestSavedData.SessionStatus session(ServerPlayer player) {
        return FloorThreeTestSavedData.get(player.f_8924_).status(player.m_20148_()).orElseThrow();
    }


    private static void tickUntil(StandInLauncher launcher, int limit, BooleanSupplier done) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i++) launcher.tick();
        // Checks once more after the loop, so a condition met on the final tick still passes.
        assertTrue(done.getAsBoolean(), "not reached within " + limit + " ticks");
    }
}
