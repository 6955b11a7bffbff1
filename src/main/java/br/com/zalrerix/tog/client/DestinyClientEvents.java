/*
 * Routes destiny drafts and commit results queued in DestinyClientInbox to the client once per
 * tick. A draft opens a DestinyRpgScreen, and a result goes to that screen when it is showing or
 * otherwise becomes a chat message, green for SUCCESS and red for any other status. Logging out
 * empties the inbox.
 */
package br.com.zalrerix.tog.client;

import br.com.zalrerix.tog.client.screen.DestinyRpgScreen;
import br.com.zalrerix.tog.destiny.DestinyClientInbox;
import br.com.zalrerix.tog.destiny.DestinyCommitStatus;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DestinyClientEvents {
    private DestinyClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The draft is polled before the result, so a result arriving in the same tick is handed
        // to the screen opened here.
        DestinyClientInbox.pollOpen().ifPresent(draft -> minecraft.m_91152_(new DestinyRpgScreen(draft)));
        DestinyClientInbox.pollResult().ifPresent(result -> {
            Screen currentScreen = minecraft.f_91080_;
            // An open destiny screen takes the result itself, so no chat message is shown in that
            // case.
            if (currentScreen instanceof DestinyRpgScreen destinyScreen) {
                destinyScreen.acceptResult(result);
                return;
            }
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237115_(result.status().translationKey())
                        .m_130940_(result.status() == DestinyCommitStatus.SUCCESS ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            }
        });
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here keeps drafts or results from an earlier connection from appearing after
        // the next login.
        DestinyClientInbox.clear();
    }

}
