// Plain stand-in for Minecraft's net.minecraft.world.level.material.MapColor: not the class itself; only what this mod uses.
package net.minecraft.world.level.material;

/** A map colour: its palette id and RGB value. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0); // host-internal: the default
    public static final MapColor f_283869_ = new MapColor(17, 0x6699D8); // COLOR_LIGHT_BLUE

    public final int f_283805_; // id
    public final int f_283871_; // col

    private MapColor(int id, int col) {
        this.f_283805_ = id;
        this.f_283871_ = col;
    }
}
