// Plain stand-in for Minecraft's net.minecraft.network.protocol.Packet: not the class itself; only what this mod uses.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void m_5779_(FriendlyByteBuf buf); // write

    void m_5797_(T listener); // handle
}
