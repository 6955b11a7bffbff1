// Plain stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority: not the class itself; only what this mod uses.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
