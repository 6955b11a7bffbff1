// Plain stand-in for Minecraft's net.minecraft.world.level.material.Fluids: not the class itself; only what this mod uses.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid f_76191_ = new Fluid("empty", "", false); // EMPTY
    public static final Fluid f_76192_ = new Fluid("flowing_water", "water", false); // FLOWING_WATER
    public static final Fluid f_76193_ = new Fluid("water", "water", true); // WATER
}
