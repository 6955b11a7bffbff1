// Plain stand-in for Minecraft's net.minecraft.nbt.StringTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;
    StringTag(String data) { this.data = java.util.Objects.requireNonNull(data); }
    public static StringTag m_129297_(String data) { return new StringTag(data); } // valueOf
    @Override public byte m_7060_() { return 8; } // getId
    @Override public Tag m_6426_() { return this; } // copy (immutable)
    @Override public String m_7916_() { return data; } // getAsString
    /**
     * Always uses double quotes, unlike Minecraft, which may use single.
     */
    @Override public String toString() { return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeUTF(data); } // write
    @Override public boolean equals(Object o) { return o instanceof StringTag t && data.equals(t.data); }
    @Override public int hashCode() { return data.hashCode(); }
}
