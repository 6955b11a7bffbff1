// Plain stand-in for Minecraft's net.minecraft.nbt.NbtIo: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.io.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag m_128939_(InputStream in) throws IOException { // readCompressed
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) { return m_128928_(data); }
    }
    public static CompoundTag m_128937_(File file) throws IOException { // readCompressed(File)
        try (InputStream in = new FileInputStream(file)) { return m_128939_(in); }
    }
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException { // writeCompressed
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        m_128941_(tag, data);
        data.close();
    }
    public static void m_128944_(CompoundTag tag, File file) throws IOException { // writeCompressed(File)
        try (OutputStream out = new FileOutputStream(file)) { m_128947_(tag, out); }
    }

    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException { // write (named root, empty name)
        out.writeByte(tag.m_7060_());
        out.writeUTF("");
        tag.m_6434_(out);
    }
    public static CompoundTag m_128928_(DataInput in) throws IOException { // read
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        // An IOException from a malformed payload leaves this method unchanged. Minecraft's NbtIo
        // wraps such an error in an unchecked ReportedException that carries a crash report, so
        // there only the root-type check gives a plain IOException.
        return (CompoundTag) readPayload(type, in, 0);
    }

    static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested more than 512 levels deep");
        switch (type) {
            case 1: return new ByteTag(in.readByte());
            case 2: return new ShortTag(in.readShort());
            case 3: return new IntTag(in.readInt());
            case 4: return new LongTag(in.readLong());
            case 5: return new FloatTag(in.readFloat());
            case 6: return new DoubleTag(in.readDouble());
            case 7: { byte[] a = new byte[length(in)]; in.readFully(a); return new ByteArrayTag(a); }
            case 8: return new StringTag(in.readUTF());
            case 9: {
                byte elem = in.readByte();
                int n = length(in);
                if (elem == 0 && n > 0) throw new IOException("Missing type on ListTag");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    c.tags.put(key, readPayload(t, in, depth + 1));
                }
                return c;
            }
            case 11: { int[] a = new int[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case 12: { long[] a = new long[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length: " + n);
        return n;
    }
}
