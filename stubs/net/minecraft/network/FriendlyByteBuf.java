// Plain stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: not the class itself; only what this mod uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Wraps a real netty ByteBuf; adds Minecraft's VarInt/VarLong, length-prefixed UTF-8 and UUID encodings. */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING = 32767;
    /**
     * Minecraft's FriendlyByteBuf itself extends netty's ByteBuf. This class does not, so only the
     * delegate methods below are available on it.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public FriendlyByteBuf m_130130_(int value) { // writeVarInt: 7 bits a byte, high bit = more
        while ((value & ~0x7F) != 0) { source.writeByte((value & 0x7F) | 0x80); value >>>= 7; }
        source.writeByte(value);
        return this;
    }
    public int m_130242_() { // readVarInt
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // This throws netty's DecoderException where Minecraft's readVarInt throws a plain
            // RuntimeException. The varlong reader below differs in the same way.
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
    public FriendlyByteBuf m_130103_(long value) { // writeVarLong
        while ((value & ~0x7FL) != 0) { source.writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        source.writeByte((int) value);
        return this;
    }
    public long m_130258_() { // readVarLong
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new DecoderException("VarLong too big");
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
    public FriendlyByteBuf m_130072_(String text, int maxLength) { // writeUtf
        if (text.length() > maxLength) throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }
    public FriendlyByteBuf m_130070_(String text) { return m_130072_(text, DEFAULT_MAX_STRING); } // writeUtf
    public String m_130136_(int maxLength) { // readUtf
        int bytes = m_130242_();
        if (bytes > maxLength * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        // This check is extra. Minecraft reads straight on, so a short buffer fails there with
        // netty's IndexOutOfBoundsException instead of this DecoderException.
        if (bytes > source.readableBytes()) throw new DecoderException("Not enough bytes for a string of " + bytes + " bytes");
        String text = source.toString(source.readerIndex(), bytes, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + bytes);
        if (text.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }
    public String m_130277_() { return m_130136_(DEFAULT_MAX_STRING); } // readUtf
    public FriendlyByteBuf m_130077_(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; } // writeUUID
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); } // readUUID
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); } // writeEnum

    // ByteBuf members the mod calls, delegated to the wrapped buffer
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf readBytes(byte[] dst) { source.readBytes(dst); return this; }
    public int readableBytes() { return source.readableBytes(); }
    public boolean release() { return source.release(); }
}
