// Plain stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    final int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public int[] m_128648_() { return data; } // getAsXArray
    @Override public byte m_7060_() { return 11; } // getId
    @Override public Tag m_6426_() { return new IntArrayTag(data.clone()); } // copy
    /**
     * This gives the form [1, 2], not Minecraft's SNBT form [I;1,2].
     */
    @Override public String m_7916_() { return Arrays.toString(data); } // getAsString
    @Override public String toString() { return m_7916_(); }
    @Override public void m_6434_(DataOutput out) throws IOException { // write
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
