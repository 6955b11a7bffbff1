// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory: not the class itself; only what this mod uses.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
