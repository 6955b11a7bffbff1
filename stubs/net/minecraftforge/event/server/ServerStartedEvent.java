// Plain stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) { super(server); }
}
