// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: not the class itself; only what this mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Has no handle methods, unlike Minecraft's, which has one per client-bound packet.
 */
public interface ClientGamePacketListener extends PacketListener {
}
