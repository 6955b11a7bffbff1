// Plain stand-in for Forge's net.minecraftforge.common.util.INBTSerializable: not the class itself; only what this mod uses.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
