// Plain stand-in for Minecraft's net.minecraft.nbt.CompoundTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {}

    @Nullable public Tag m_128365_(String key, Tag value) { return tags.put(key, java.util.Objects.requireNonNull(value, "value")); } // put
    public void m_128344_(String key, byte v) { tags.put(key, new ByteTag(v)); } // putByte
    public void m_128376_(String key, short v) { tags.put(key, new ShortTag(v)); } // putShort
    public void m_128405_(String key, int v) { tags.put(key, new IntTag(v)); } // putInt
    public void m_128356_(String key, long v) { tags.put(key, new LongTag(v)); } // putLong
    public void m_128350_(String key, float v) { tags.put(key, new FloatTag(v)); } // putFloat
    public void m_128347_(String key, double v) { tags.put(key, new DoubleTag(v)); } // putDouble
    public void m_128359_(String key, String v) { tags.put(key, new StringTag(v)); } // putString
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); } // putBoolean
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); } // putIntArray
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); } // putLongArray
    public void m_128362_(String key, UUID id) { // putUUID: four ints, most significant first
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public byte m_128435_(String key) { Tag t = tags.get(key); return t == null ? 0 : t.m_7060_(); } // getTagType
    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains
    public boolean m_128425_(String key, int type) { // contains(key, type); 99 = any numeric
        int id = m_128435_(key);
        return id == type || (type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE);
    }
    public Set<String> m_128431_() { return tags.keySet(); } // getAllKeys
    public int m_128440_() { return tags.size(); } // size
    public boolean m_128456_() { return tags.isEmpty(); } // isEmpty
    public void m_128473_(String key) { tags.remove(key); } // remove

    private Number num(String key) { return m_128425_(key, TAG_ANY_NUMERIC) ? ((NumericTag) tags.get(key)).m_8103_() : 0; }
    public byte m_128445_(String key) { return num(key).byteValue(); } // getByte
    public short m_128448_(String key) { return num(key).shortValue(); } // getShort
    public int m_128451_(String key) { return num(key).intValue(); } // getInt
    public long m_128454_(String key) { return num(key).longValue(); } // getLong
    public float m_128457_(String key) { return num(key).floatValue(); } // getFloat
    public double m_128459_(String key) { return num(key).doubleValue(); } // getDouble
    public boolean m_128471_(String key) { return m_128445_(key) != 0; } // getBoolean
    public String m_128461_(String key) { return m_128425_(key, TAG_STRING) ? tags.get(key).m_7916_() : ""; } // getString
    public int[] m_128465_(String key) { return m_128425_(key, TAG_INT_ARRAY) ? ((IntArrayTag) tags.get(key)).data : new int[0]; } // getIntArray
    public long[] m_128467_(String key) { return m_128425_(key, TAG_LONG_ARRAY) ? ((LongArrayTag) tags.get(key)).data : new long[0]; } // getLongArray
    public CompoundTag m_128469_(String key) { return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag(); } // getCompound
    public ListTag m_128437_(String key, int type) { // getList: empty unless the stored list holds that element type
        if (m_128435_(key) == TAG_LIST) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.m_7264_() == type) return list;
        }
        return new ListTag();
    }
    public boolean m_128403_(String key) { Tag t = tags.get(key); return t instanceof IntArrayTag a && a.data.length == 4; } // hasUUID
    public UUID m_128342_(String key) { // getUUID
        int[] a = m_128465_(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public CompoundTag m_128391_(CompoundTag other) { // merge: compounds merged recursively, others replaced by copies
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag mine = tags.get(e.getKey());
            if (e.getValue() instanceof CompoundTag c && mine instanceof CompoundTag m) m.m_128391_(c);
            else tags.put(e.getKey(), e.getValue().m_6426_());
        }
        return this;
    }

    @Override public byte m_7060_() { return 10; } // getId
    @Override public CompoundTag m_6426_() { // copy (deep)
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.m_6426_()));
        return c;
    }
    /**
     * Gives HashMap's text, with entries as key=value in hash order, not the game's SNBT form such
     * as {a:1b}.
     */
    @Override public String m_7916_() { return tags.toString(); } // getAsString
    @Override public String toString() { return m_7916_(); }
    @Override public void m_6434_(DataOutput out) throws IOException { // write: (type, name, payload)* then END
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(0);
    }
    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag t && tags.equals(t.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
