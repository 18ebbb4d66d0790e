// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a netty heap buffer with VarInt, string and UUID helpers.
package net.minecraft.network;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A growable heap buffer. Cap breaches throw IllegalArgumentException on write and
 * IllegalStateException on read; reading past the end throws netty's IndexOutOfBoundsException.
 */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    public static final int MAX_STRING = 32767;

    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    /** A buffer whose readable bytes are a copy of data. */
    public FriendlyByteBuf(byte[] data) {
        super(UnpooledByteBufAllocator.DEFAULT, data.clone(), Integer.MAX_VALUE);
    }

    /** Host: a copy of the readable bytes (the reader index does not move). */
    public byte[] toBytes() {
        byte[] out = new byte[readableBytes()];
        getBytes(readerIndex(), out);
        return out;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt longer than 5 bytes");
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int i = 0; i < 10; i++) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarLong longer than 10 bytes");
    }

    /** Writes a VarInt byte length then UTF-8; IllegalArgumentException when longer than maxChars. */
    public FriendlyByteBuf writeUtf(String s, int maxChars) {
        if (s.length() > maxChars)
            throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxChars + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING);
    }

    /** IllegalStateException when the byte length is negative or over maxChars*3, or the text is over maxChars. */
    public String readUtf(int maxChars) {
        int len = readVarInt();
        if (len < 0 || len > maxChars * 3)
            throw new IllegalStateException("String byte length " + len + " out of range for " + maxChars + " chars");
        if (len > readableBytes()) throw new IndexOutOfBoundsException("String of " + len + " bytes past the end");
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        skipBytes(len);
        if (s.length() > maxChars)
            throw new IllegalStateException("String too long (" + s.length() + " > " + maxChars + ")");
        return s;
    }

    public String readUtf() {
        return readUtf(MAX_STRING);
    }

    public FriendlyByteBuf writeByteArray(byte[] data) {
        writeVarInt(data.length);
        writeBytes(data);
        return this;
    }

    /** IllegalStateException when the length is negative or over maxLength. */
    public byte[] readByteArray(int maxLength) {
        int len = readVarInt();
        if (len < 0 || len > maxLength)
            throw new IllegalStateException("Byte array length " + len + " out of range (max " + maxLength + ")");
        byte[] out = new byte[len];
        readBytes(out);
        return out;
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }
}
