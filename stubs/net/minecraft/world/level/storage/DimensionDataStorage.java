// Plain stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: not the class itself; only what this mod uses.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Named SavedData of one level, cached in memory and kept as <folder>/<name>.dat. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File folder;

    public DimensionDataStorage(File folder) { this.folder = folder; }

    private File file(String name) { return new File(folder, name + ".dat"); }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) { // computeIfAbsent
        T data = m_164858_(load, name);
        if (data == null) {
            data = create.get();
            m_164855_(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    @Nullable public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) { // get
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            File f = file(name);
            if (f.exists()) {
                try {
                    data = load.apply(NbtIo.m_128937_(f).m_128469_("data"));
                } catch (IOException e) {
                    // A failed read throws here, whereas Minecraft logs the error and returns null
                    // for that name. No data-fixer upgrade based on the saved DataVersion is
                    // applied either.
                    throw new UncheckedIOException("Could not load data " + f, e);
                }
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    public synchronized void m_164855_(String name, SavedData data) { cache.put(name, data); } // set

    /** Writes every dirty entry to disk. */
    public synchronized void m_78151_() { // save
        cache.forEach((name, data) -> { if (data != null) data.m_77757_(file(name)); });
    }
}
