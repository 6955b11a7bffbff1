// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: not the class itself; only what this mod uses.
package net.minecraft.client.multiplayer;

/** Marks a live connection of the stand-in client; present from login until logout. */
public class ClientPacketListener {
}
