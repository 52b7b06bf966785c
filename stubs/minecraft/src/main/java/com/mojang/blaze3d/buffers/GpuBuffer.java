// Stand-in for the host game's com.mojang.blaze3d.buffers.GpuBuffer: a buffer's stored bytes; no GPU.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final ByteBuffer bytes;
    public boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.bytes = ByteBuffer.allocateDirect(size);
    }

    public String label() { return label; }
    public int usage() { return usage; }
    public int size() { return bytes.capacity(); }
    /** The stored contents (the stand-in's copies write nothing into them). */
    public ByteBuffer contents() { return bytes; }

    @Override
    public void close() { closed = true; }

    /** A mapping of the buffer's contents. */
    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;
        public boolean closed;

        public MappedView(ByteBuffer data) { this.data = data; }

        public ByteBuffer data() { return data; }

        @Override
        public void close() { closed = true; }
    }
}
