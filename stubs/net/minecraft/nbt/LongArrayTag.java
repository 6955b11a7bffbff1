// Plain stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    final long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public long[] m_128851_() { return data; } // getAsXArray
    @Override public byte m_7060_() { return 12; } // getId
    @Override public Tag m_6426_() { return new LongArrayTag(data.clone()); } // copy
    /**
     * Prints the longs as Arrays.toString does, such as [1, 2], not in the game's SNBT form
     * [L;1L,2L].
     */
    @Override public String m_7916_() { return Arrays.toString(data); } // getAsString
    @Override public String toString() { return m_7916_(); }
    @Override public void m_6434_(DataOutput out) throws IOException { // write
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
