// Plain stand-in for Minecraft's net.minecraft.world.entity.MoverType: not the class itself; only what this mod uses.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
