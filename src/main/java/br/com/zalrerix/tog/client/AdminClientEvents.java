/*
 * Delivers admin inspection data and admin results queued in AdminClientInbox to the client UI
 * once per tick. An inspection opens an AdminRpgScreen, and a result goes to that screen if it is
 * showing or otherwise becomes a colored chat message. Logging out empties the inbox.
 */
package br.com.zalrerix.tog.client;

import br.com.zalrerix.tog.admin.AdminClientInbox;
import br.com.zalrerix.tog.client.screen.AdminRpgScreen;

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
public final class AdminClientEvents {
    private AdminClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the inbox is polled once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Opening is handled before results, so a result queued in the same tick can reach the
        // screen just opened.
        AdminClientInbox.pollOpen().ifPresent(inspection -> minecraft.m_91152_(new AdminRpgScreen(inspection)));
        AdminClientInbox.pollResult().ifPresent(result -> {
            Screen currentScreen = minecraft.f_91080_;
            if (currentScreen instanceof AdminRpgScreen adminScreen) {
                adminScreen.acceptResult(result);
                return;
            }
            // With no local player there is nowhere to show the message, so the result is dropped.
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237115_(result.status().translationKey())
                        .m_130940_(result.status().id().equals("success") ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            }
        });
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        AdminClientInbox.clear();
    }
}
