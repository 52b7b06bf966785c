// Stand-in for the host game's net.minecraft.class_9129: only what the client code names; no game logic.
package net.minecraft;

/** RegistryByteBuf: the bytes of one packet (the stand-in keeps them in an array). */
public class class_9129 {
    private byte[] data;
    private int readIndex;

    public class_9129(byte[] data) { this.data = data; }

    public class_9129() { this(new byte[0]); }

    /** readableBytes() */
    public int readableBytes() { return data.length - readIndex; }

    /** readBytes(dst) */
    public class_9129 method_52979(byte[] dst) {
        System.arraycopy(data, readIndex, dst, 0, dst.length);
        readIndex += dst.length;
        return this;
    }

    /** writeBytes(src) */
    public class_9129 method_52983(byte[] src) {
        byte[] more = java.util.Arrays.copyOf(data, data.length + src.length);
        System.arraycopy(src, 0, more, data.length, src.length);
        data = more;
        return this;
    }

    /** The written bytes (what a test or the launcher reads back). */
    public byte[] bytes() { return java.util.Arrays.copyOfRange(data, readIndex, data.length); }
}
