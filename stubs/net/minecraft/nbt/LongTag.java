// Plain stand-in for Minecraft's net.minecraft.nbt.LongTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;
    LongTag(long data) { this.data = data; }
    @Override public Number m_8103_() { return data; } // getAsNumber
    @Override public byte m_7060_() { return 4; } // getId
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeLong(data); } // write
}
