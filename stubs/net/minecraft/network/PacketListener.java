// Plain stand-in for Minecraft's net.minecraft.network.PacketListener: not the class itself; only what this mod uses.
package net.minecraft.network;

/**
 * Declares nothing here, unlike Minecraft's, which declares onDisconnect.
 */
public interface PacketListener {
}
