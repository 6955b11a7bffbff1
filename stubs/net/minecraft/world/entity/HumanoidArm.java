// Plain stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: not the class itself; only what this mod uses.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
