// Plain stand-in for Forge's net.minecraftforge.network.NetworkDirection: not the class itself; only what this mod uses.
package net.minecraftforge.network;

/**
 * Only the two play directions; Forge also has the two login directions.
 */
public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
