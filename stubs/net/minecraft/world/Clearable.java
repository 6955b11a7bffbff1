// Plain stand-in for Minecraft's net.minecraft.world.Clearable: not the class itself; only what this mod uses.
package net.minecraft.world;

/** Something whose contents can be emptied at once. */
public interface Clearable {
    void m_6211_(); // clearContent
}
