/*
 * When a player logs out or changes dimension, hands the value of that player's m_20148_ to
 * DestinyService.cancelAllFor, and calls DestinyService.clearAll once the server has stopped. The
 * handlers listen on the Forge bus and ignore any entity that is not a ServerPlayer.
 */
package br.com.zalrerix.tog.destiny;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DestinyServerEvents {
    private DestinyServerEvents() {}

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DestinyService.cancelAllFor(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DestinyService.cancelAllFor(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DestinyService.clearAll();
    }
}
