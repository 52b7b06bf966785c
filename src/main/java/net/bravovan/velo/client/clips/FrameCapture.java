package net.bravovan.velo.client.clips;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The screen readback for other packages (frame dumps, exports): {@link FrameGrabber}'s grab and release. */
@Environment(EnvType.CLIENT)
public final class FrameCapture {
    private FrameCapture() {}

    /** Gets the RGBA pixels of one frame on the copy thread; hand the buffer back with {@link #release}. */
    @Environment(EnvType.CLIENT)
    public interface Sink {
        void accept(ByteBuffer rgba, int width, int height);
    }

    /** Requests a readback; false if it couldn't even start. */
    public static boolean grab(Sink sink) {
        // FrameGrabber calls the sink on the copy thread, and each buffer it delivers must come
        // back through release().
        return FrameGrabber.grab(sink::accept);
    }

    /** {@link #grab(Sink)} at a capped output height, aspect kept. */
    public static boolean grab(Sink sink, int maxHeight) {
        return FrameGrabber.grab(sink::accept, maxHeight);
    }

    /**
     * Call once for each buffer a sink received.
     */
    public static void release(ByteBuffer buffer) {
        FrameGrabber.release(buffer);
    }
}
