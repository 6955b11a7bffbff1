/*
 * Plays the Floor Two sea trial end to end on a test server started with a client. Dev is readied
 * for the sea, spends all three repulsor charges, and is then killed during the hunt. That death
 * sets a retry on the ship and needs a respawn. A second briefing aboard starts a fresh hunt,
 * which ends when the lumenfish dims and is caught. The `repulsor` helper both finds the item and
 * moves the hotbar selection onto it. The `seen` helper searches serialized messages for a
 * translation key, and `until` ticks with an upper bound before asserting.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipBlueprint;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipSavedData;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Briefing, hunt, three repulsor charges, a death sends the party back to retry, the lumenfish dims, a capture passes Floor Two. */
class FloorTwoSeaTrialTest {
    @Test
    void seaTrialFromBriefingThroughDeathRetryToCapture(@TempDir Path root) {
        StandInLauncher launcher = StandInLauncher.load(true);
        MinecraftServer server = launcher.startServer(root.resolve("world").toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);
        // Dev, past the barrier, boards the ship and talks it through to Evankhell's "ready".
        DestinyPlayerMoves.readyForTheSea(launcher, dev);
        FloorTwoShipSavedData ship = FloorTwoShipSavedData.get(server);
        FloorTwoSeaSavedData sea = FloorTwoSeaSavedData.get(server);
        assertTrue(seen(dev, "message.tog_ascension.floor_two.sea.briefing_header"));
        // Both conditions must hold at once: the hunt phase alone is not enough if the repulsor
        // has not yet reached the inventory.
        until(launcher, () -> sea.phase() == FloorTwoSeaSavedData.Phase.HUNT && repulsor(dev) != null, 2000);
        assertTrue(FloorTwoSeaBlueprint.insideSwimVolume(dev.m_20183_()));

        // Three charges: each use spends one; the third burns the repulsor.
        for (int use = 1; use <= 3; use++) {
            ItemStack stack = repulsor(dev);
            // Uses the stack in the main hand; the `repulsor` call just above has moved the
            // selection onto it when it sits in the hotbar.
            dev.f_8941_.m_6261_(dev, dev.m_9236_(), stack, InteractionHand.MAIN_HAND);
            // The count falls as 2, 1, 0 over uses 1, 2 and 3.
            assertEquals(3 - use, sea.remainingUses(dev.m_20148_()));
            launcher.tick(21);
        }
        // The third use leaves no repulsor anywhere in the inventory, so the search returns null.
        assertNull(repulsor(dev));
        assertTrue(seen(dev, "message.tog_ascension.floor_two.sea.repulsor_burned"));

        // Death during the hunt: the party goes back to the ship for a retry.
        dev.m_6469_(dev.m_269291_().m_269425_(), 1000.0F);
        assertTrue(seen(dev, "message.tog_ascension.floor_two.sea.death_retry"));
        assertTrue(ship.retryPending(dev.m_20148_()));
        // The respawn yields a new player object; every later step uses `back`, not `dev`.
        ServerPlayer back = server.m_6846_().m_11236_(dev, false); // respawn
        until(launcher, () -> FloorTwoShipBlueprint.containsWorldPosition(back.m_20183_()), 4000); // the ship is built for the retry

        // Evankhell's retry talk readies Dev again: a fresh hunt, three fresh charges, then the lumenfish is caught.
        DestinyPlayerMoves.talkAboard(launcher, back, FloorTwoShipBlueprint.EVANKHELL_POSITION);
        until(launcher, () -> sea.phase() == FloorTwoSeaSavedData.Phase.HUNT && repulsor(back) != null, 2000);
        // The retry resets the charges to a full 3, not the 0 left before the death.
        assertEquals(3, sea.remainingUses(back.m_20148_()));
        launcher.tick(41);
        // The id comes from the session, the kind and index 0; a missing entity fails at the call
        // on `fish`, and one of another class fails at the cast.
        FloorTwoSeaShinheuhEntity fish = (FloorTwoSeaShinheuhEntity) back.m_284548_().m_8791_(
                FloorTwoSeaRules.residentId(sea.sessionId(), SeaShinheuhKind.SHINSU_LUMENFISH, 0));
        assertFalse(fish.isLumenDimmed());
        back.m_6021_(fish.m_20185_(), fish.m_20186_(), fish.m_20189_() - 6.0); // its evasion goal starts: it dims
        launcher.tick(3);
        assertTrue(fish.isLumenDimmed());
        // Stands 2.5 blocks from the fish along z before interacting with it.
        back.m_6021_(fish.m_20185_(), fish.m_20186_(), fish.m_20189_() - 2.5);
        back.m_36157_(fish, InteractionHand.MAIN_HAND);
        launcher.tick(5);
        assertEquals(StoryStage.F2_PASSED, TowerPlayerService.find(back).orElseThrow().storyStage());
        assertTrue(seen(back, "message.tog_ascension.floor_two.sea.complete"));
        until(launcher, () -> FloorTwoShipBlueprint.containsWorldPosition(back.m_20183_()), 400);
        // A capture ends the trial, so the sea phase is no longer active.
        assertFalse(sea.phase().active());
        launcher.stop();
    }

    /**
     * Returns the first repulsor stack found in slot order, or null when none is left.
     */
    private static ItemStack repulsor(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(TogRegistries.SHINSOO_REPULSOR.get())) {
                // Only hotbar slots 0 to 8 become selected; a stack found in slot 12, for example,
                // leaves the selection unchanged.
                player.m_150109_().f_35977_ = slot < 9 ? slot : player.m_150109_().f_35977_;
                return stack;
            }
        }
        return null;
    }

    private static boolean seen(ServerPlayer player, String key) {
        // Checks the JSON form, so a key passed as an argument inside another message also
        // matches, as does any key that contains this one.
        return player.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text()).contains(key));
    }

    /**
     * Stops early once the condition holds; the final assert turns a timeout into a failure that
     * names the limit.
     */
    private static void until(StandInLauncher launcher, BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) launcher.tick();
        assertTrue(done.getAsBoolean(), "not reached in " + maxTicks + " ticks");
    }
}
