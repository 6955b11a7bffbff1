// Plain stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: not the class itself; only what this mod uses.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void m_6856_(FriendlyByteBuf buf, T value); // write

    T m_6709_(FriendlyByteBuf buf); // read

    default EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); } // createAccessor
}
