// Plain stand-in for Minecraft's net.minecraft.nbt.ListTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type; // element type id, 0 while empty

    public ListTag() {}

    public byte m_7264_() { return type; } // getElementType

    private void accept(Tag tag) {
        if (tag.m_7060_() == 0) throw new UnsupportedOperationException("An end tag cannot go into a list");
        if (type == 0 || list.isEmpty()) type = tag.m_7060_();
        else if (type != tag.m_7060_()) throw new UnsupportedOperationException("List of type " + type + " cannot take a tag of type " + tag.m_7060_());
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public void add(int i, Tag tag) { accept(tag); list.add(i, tag); }
    @Override public Tag set(int i, Tag tag) { if (list.size() == 1 && i == 0) type = 0; accept(tag); return list.set(i, tag); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = 0; return t; }
    @Override public void clear() { list.clear(); type = 0; }

    private Tag at(int i, int id) { return i >= 0 && i < list.size() && list.get(i).m_7060_() == id ? list.get(i) : null; }
    public CompoundTag m_128728_(int i) { Tag t = at(i, 10); return t != null ? (CompoundTag) t : new CompoundTag(); } // getCompound
    public String m_128778_(int i) { Tag t = at(i, 8); return t != null ? t.m_7916_() : ""; } // getString
    public int m_128763_(int i) { Tag t = at(i, 3); return t != null ? ((NumericTag) t).m_8103_().intValue() : 0; } // getInt
    public float m_128775_(int i) { Tag t = at(i, 5); return t != null ? ((NumericTag) t).m_8103_().floatValue() : 0.0F; } // getFloat
    public double m_128772_(int i) { Tag t = at(i, 6); return t != null ? ((NumericTag) t).m_8103_().doubleValue() : 0.0; } // getDouble

    @Override public byte m_7060_() { return 9; } // getId
    @Override public ListTag m_6426_() { // copy
        ListTag c = new ListTag();
        for (Tag t : list) c.add(t.m_6426_());
        return c;
    }
    /**
     * Gives List.toString of the elements, with a space after each comma, not the game's SNBT list
     * form such as [1,2].
     */
    @Override public String m_7916_() { return list.toString(); } // getAsString
    @Override public String toString() { return m_7916_(); }
    @Override public void m_6434_(DataOutput out) throws IOException { // write
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }
    @Override public boolean equals(Object o) { return o instanceof ListTag t && list.equals(t.list); }
    @Override public int hashCode() { return list.hashCode(); }
}
