// Stands in for Minecraft's FriendlyByteBuf: a growable byte buffer that payload codecs write and read.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf writeByte(int b) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("buffer read past its end");
        return bytes[readerIndex++];
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public void writeBoolean(boolean v) { writeByte(v ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    public void writeLong(long v) { for (int i = 7; i >= 0; i--) writeByte((int) (v >>> (i * 8))); }

    public long readLong() {
        long v = 0;
        for (int i = 0; i < 8; i++) v = v << 8 | (readByte() & 0xFF);
        return v;
    }

    public void writeInt(int v) { for (int i = 3; i >= 0; i--) writeByte(v >>> (i * 8)); }

    public int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) v = v << 8 | (readByte() & 0xFF);
        return v;
    }

    public void writeFloat(float v) { writeInt(Float.floatToIntBits(v)); }

    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public void writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) {
            writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        writeByte((int) v);
    }

    public long readVarLong() {
        long v = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarLong too big");
    }

    public void writeVarInt(int v) { writeVarLong(v & 0xFFFFFFFFL); }

    /**
     * Reads up to ten bytes and keeps the low 32 bits, whereas Minecraft's VarInt reader throws
     * after five bytes.
     */
    public int readVarInt() { return (int) readVarLong(); }

    public void writeUtf(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        for (byte x : b) writeByte(x);
    }

    /**
     * There is no length cap here, whereas Minecraft limits strings to 32767 characters on read
     * and write.
     */
    public String readUtf() {
        int n = readVarInt();
        if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("string longer than the buffer");
        String s = new String(bytes, readerIndex, n, StandardCharsets.UTF_8);
        readerIndex += n;
        return s;
    }
}
