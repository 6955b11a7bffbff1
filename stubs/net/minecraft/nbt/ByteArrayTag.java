// Plain stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] m_128227_() { return data; } // getAsXArray
    @Override public byte m_7060_() { return 7; } // getId
    @Override public Tag m_6426_() { return new ByteArrayTag(data.clone()); } // copy
    /**
     * Prints the bytes as Arrays.toString does, such as [1, 2], not in the game's SNBT form
     * [B;1B,2B].
     */
    @Override public String m_7916_() { return Arrays.toString(data); } // getAsString
    @Override public String toString() { return m_7916_(); }
    @Override public void m_6434_(DataOutput out) throws IOException { // write
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
