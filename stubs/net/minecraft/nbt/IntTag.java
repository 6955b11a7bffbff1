// Plain stand-in for Minecraft's net.minecraft.nbt.IntTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;
    IntTag(int data) { this.data = data; }
    public static IntTag m_128679_(int data) { return new IntTag(data); } // valueOf
    @Override public Number m_8103_() { return data; } // getAsNumber
    @Override public byte m_7060_() { return 3; } // getId
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeInt(data); } // write
}
