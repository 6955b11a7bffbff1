/*
 * Applies tic-tac-toe states queued in KhunTicTacToeClientInbox to the client screen, draining
 * every queued state each tick in arrival order. States are matched to the open board by nonce; a
 * fresh board opens only for statuses that allow it, and while the Khun cutscene camera is active
 * a matching board is closed instead of updated.
 */
package br.com.zalrerix.tog.client;

import br.com.zalrerix.tog.client.khun.KhunCutsceneCameraController;
import br.com.zalrerix.tog.client.screen.KhunTicTacToeScreen;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunTicTacToeClientInbox;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeStateS2C;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KhunTicTacToeClientEvents {
    private KhunTicTacToeClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        KhunTicTacToeClientInbox.poll().ifPresent(state -> apply(minecraft, state));
        // Polling continues until the inbox returns empty, so several states queued between ticks
        // are all applied in this tick.
        while (KhunTicTacToeClientInbox.poll().map(state -> {
            apply(minecraft, state);
            return true;
        }).orElse(false)) {
            // Apply any remaining queued states in order.
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        KhunTicTacToeClientInbox.clear();
    }

    private static void apply(Minecraft minecraft, KhunTicTacToeStateS2C state) {
        KhunTicTacToeScreen current = minecraft.f_91080_ instanceof KhunTicTacToeScreen screen ? screen : null;
        // Matching by nonce means a state for another game never updates or closes the board that
        // is showing.
        boolean matchingScreen = current != null && current.belongsTo(state.nonce());
        if (state.status().terminal()) {
            if (matchingScreen) {
                current.applyState(state);
                // Close the board once the game is closed or a cutscene has taken over the camera.
                if (state.status() == KhunTicTacToeStateS2C.Status.CLOSED
                        || KhunCutsceneCameraController.isActive()) {
                    current.closeFromServer();
                    minecraft.m_91152_(null);
                }
            }
            // A terminal state without a matching board is dropped and never opens a screen.
            return;
        }

        if (KhunCutsceneCameraController.isActive()) {
            if (matchingScreen) {
                current.closeFromServer();
                minecraft.m_91152_(null);
            }
            return;
        }
        // For a non-matching state, only statuses that open a fresh board replace the current
        // screen; a mid-game update for some other game is ignored.
        if (!matchingScreen && !state.status().opensFreshBoard()) {
            return;
        }
        if (matchingScreen) {
            current.applyState(state);
            return;
        }
        minecraft.m_91152_(new KhunTicTacToeScreen(state));
    }
}
