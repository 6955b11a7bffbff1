// Plain stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: not the class itself; only what this mod uses.
package net.minecraft.world.damagesource;

/** Only used as the registry type of damage-type keys; the stand-in keeps no per-type data. */
public final class DamageType {
    private DamageType() { }
}
