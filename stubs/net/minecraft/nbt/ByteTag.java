// Plain stand-in for Minecraft's net.minecraft.nbt.ByteTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;
    ByteTag(byte data) { this.data = data; }
    @Override public Number m_8103_() { return data; } // getAsNumber
    @Override public byte m_7060_() { return 1; } // getId
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeByte(data); } // write
}
