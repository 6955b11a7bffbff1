// Plain stand-in for Forge's net.minecraftforge.event.server.ServerStoppedEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
