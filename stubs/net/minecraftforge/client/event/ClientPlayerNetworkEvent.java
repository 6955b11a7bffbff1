// Plain stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: not the class itself; only what this mod uses.
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Posted by the stand-in client when its player joins or leaves the server. */
public class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;
    private final ClientPacketListener connection;

    public ClientPlayerNetworkEvent(LocalPlayer player, ClientPacketListener connection) {
        this.player = player;
        this.connection = connection;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player, ClientPacketListener connection) {
            super(player, connection);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player, ClientPacketListener connection) {
            super(player, connection);
        }
    }
}
