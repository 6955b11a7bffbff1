// Plain stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
