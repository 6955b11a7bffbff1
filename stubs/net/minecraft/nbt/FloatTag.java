// Plain stand-in for Minecraft's net.minecraft.nbt.FloatTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;
    FloatTag(float data) { this.data = data; }
    public static FloatTag m_128566_(float data) { return new FloatTag(data); } // valueOf
    @Override public Number m_8103_() { return data; } // getAsNumber
    @Override public byte m_7060_() { return 5; } // getId
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeFloat(data); } // write
}
