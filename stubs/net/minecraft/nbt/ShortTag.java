// Plain stand-in for Minecraft's net.minecraft.nbt.ShortTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;
    ShortTag(short data) { this.data = data; }
    @Override public Number m_8103_() { return data; } // getAsNumber
    @Override public byte m_7060_() { return 2; } // getId
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeShort(data); } // write
}
