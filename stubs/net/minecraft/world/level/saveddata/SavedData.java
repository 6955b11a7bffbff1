// Plain stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: not the class itself; only what this mod uses.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag); // save

    public void m_77762_() { m_77760_(true); } // setDirty
    public void m_77760_(boolean dirty) { this.dirty = dirty; } // setDirty

    /** Writes {data: save(...), DataVersion} gzip-compressed to the file when dirty, then clears the flag. */
    public void m_77757_(File file) { // save
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", net.minecraft.SharedConstants.m_183709_().m_183476_().m_193006_());
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + file, e);
        }
        dirty = false;
    }
}
