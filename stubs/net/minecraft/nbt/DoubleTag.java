// Plain stand-in for Minecraft's net.minecraft.nbt.DoubleTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;
    DoubleTag(double data) { this.data = data; }
    public static DoubleTag m_128500_(double data) { return new DoubleTag(data); } // valueOf
    @Override public Number m_8103_() { return data; } // getAsNumber
    @Override public byte m_7060_() { return 6; } // getId
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeDouble(data); } // write
}
