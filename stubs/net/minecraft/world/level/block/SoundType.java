// Plain stand-in for Minecraft's net.minecraft.world.level.block.SoundType: not the class itself; only what this mod uses.
package net.minecraft.world.level.block;

/** A block's sound group. The host drops sounds, so a group is only an identity. */
public class SoundType {
    public static final SoundType f_154654_ = new SoundType(); // AMETHYST
    // Host-internal sound groups for the vanilla blocks.
    public static final SoundType STONE = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType GRASS = new SoundType();
    public static final SoundType GLASS = new SoundType();
    public static final SoundType WOOL = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType EMPTY = new SoundType();

    private SoundType() {}
}
