/*
 * Shows cards sent by the server: at the end of each client tick it takes at most one card from
 * RegularCardClientInbox and opens a RegularCardScreen for it, and logging out empties the inbox.
 */
package br.com.zalrerix.tog.client;

import br.com.zalrerix.tog.client.screen.RegularCardScreen;
import br.com.zalrerix.tog.entity.regular.card.RegularCardClientInbox;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RegularCardClientEvents {
    private RegularCardClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Open the card screen for a card received from the server, if any.
        if (event.phase == TickEvent.Phase.END) {
            // A poll yields at most one card, so several queued cards open on successive ticks,
            // each replacing the screen opened before it.
            RegularCardClientInbox.poll().ifPresent(card -> Minecraft.m_91087_().m_91152_(new RegularCardScreen(card)));
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        RegularCardClientInbox.clear();
    }
}
