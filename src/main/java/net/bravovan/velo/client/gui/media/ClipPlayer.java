/*
 * Plays a clip read from a file by decoding one frame at a time on the shared decoder worker and
 * uploading it on the render thread. The constructor queues the file read, and `clip` or `error`
 * is filled in later from the worker. Each `frame()` call moves `position` by the elapsed time and
 * uploads any frame waiting in `ready`. If the frame at the rounded position is not the one shown,
 * it queues a decode of that frame. `release()` sets `closed` so a decode that finishes late
 * closes its own image.
 */
package net.bravovan.velo.client.gui.media;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.client.clips.MjpegAvi;

/** Plays a recorded clip frame by frame. Frames are decoded on the shared background worker
 *  and uploaded from the render thread, with at most one decoded frame waiting at a time. */
@Environment(EnvType.CLIENT)
public final class ClipPlayer {

    private final Path file;

    /**
     * Null until the worker finishes reading; volatile so the render thread sees the value the
     * worker wrote.
     */
    private volatile MjpegAvi.Clip clip;
    private volatile String error;

    @Environment(EnvType.CLIENT)
    private record Decoded(int index, class_1011 image) {}
    /**
     * Single handoff slot between the worker and the render thread. getAndSet gives each image
     * exactly one taker, and that taker uploads or closes it.
     */
    private final AtomicReference<Decoded> ready = new AtomicReference<>();
    /**
     * True from the moment a decode is queued until the worker's finally block, so at most one
     * decode is in flight.
     */
    private volatile boolean decoding;

    private class_1043 texture;
    private class_2960 id;
    private int texWidth, texHeight;
    /**
     * Starts at -1 so the first rounded position never matches and frame 0 is requested.
     */
    private int shown = -1;

    private boolean playing = true;
    private double position; // fractional frame index
    /**
     * Zero means no earlier render, so the first call to frame() does not advance playback.
     */
    private long lastNanos;
    private volatile boolean closed;

    public ClipPlayer(Path file) {
        this.file = file;
        MediaTextures.decoder().execute(() -> {
            try {
                clip = MjpegAvi.read(file);
                if (clip.frames().isEmpty()) error = "This clip has no frames";
            } catch (Exception e) {
                error = "Couldn't open the clip: " + e.getMessage();
            }
        });
    }

    public Path file() { return file; }
    public String error() { return error; }
    public boolean loaded() { return clip != null && !clip.frames().isEmpty(); }
    public boolean playing() { return playing; }

    public void togglePlay() {
        // Restarts from the beginning when play is pressed while paused on the last frame; with
        // 100 frames, a position of 99 becomes 0.
        if (!playing && clip != null && position >= clip.frames().size() - 1) position = 0;
        playing = !playing;
    }

    public double progress() {
        // Frames are counted from 0 to size-1; with 11 frames and position 5 this gives 0.5. Fewer
        // than two frames give 0 instead of dividing by zero.
        return clip == null || clip.frames().size() < 2 ? 0 : position / (clip.frames().size() - 1);
    }

    public void seek(double fraction) {
        if (clip != null) position = Math.max(0, Math.min(1, fraction)) * (clip.frames().size() - 1);
    }

    /** Jump by whole frames; pauses playback. */
    public void step(int frames) {
        if (clip == null) return;
        playing = false;
        // Rounds before stepping, so position 3.6 stepped by +1 lands on 5, then clamps to the
        // valid frame range.
        position = Math.max(0, Math.min(clip.frames().size() - 1, Math.round(position) + frames));
    }

    public double seconds() { return clip == null ? 0 : clip.seconds(); }
    public double currentSeconds() {
        // The divisor is kept at least 1, so an fps of 0 still gives a finite time.
        return clip == null ? 0 : position / Math.max(1.0, clip.fps());
    }

    /** The frame for this moment, advancing playback. Call once per render. */
    public MediaTextures.Tex frame() {
        if (closed) return null;
        long now = System.nanoTime();
        MjpegAvi.Clip current = clip;
        if (current == null || current.frames().isEmpty()) {
            // Keeps the clock current while loading, so the first real frame does not jump ahead
            // by the load time.
            lastNanos = now;
            return id == null ? null : new MediaTextures.Tex(id, texWidth, texHeight);
        }
        if (playing && lastNanos != 0) {
            // Elapsed seconds times fps; 16.7 ms at 30 fps adds about 0.5 frames.
            position += (now - lastNanos) / 1e9 * current.fps();
            if (position >= current.frames().size() - 1) {
                position = current.frames().size() - 1;
                playing = false;
            }
        }
        lastNanos = now;

        // A waiting frame is taken before the next request is decided, which frees the slot for
        // the check below.
        Decoded decoded = ready.getAndSet(null);
        if (decoded != null) upload(decoded);

        int wanted = (int) Math.round(position);
        // Requests a decode only when the wanted frame differs from the one shown, nothing is
        // decoding, and the slot is empty.
        if (wanted != shown && !decoding && ready.get() == null) {
            decoding = true;
            byte[] jpeg = current.frames().get(wanted);
            MediaTextures.decoder().execute(() -> {
                try {
                    class_1011 image = MediaTextures.decodeJpeg(jpeg, 1920);
                    Decoded previous = ready.getAndSet(new Decoded(wanted, image));
                    // Any image still in the slot is replaced and closed here so it is not left
                    // open.
                    if (previous != null) previous.image().close();
                    // Once the player is closed nobody uploads the slot, so the frame is taken
                    // back and closed here.
                    if (closed) {
                        Decoded late = ready.getAndSet(null);
                        if (late != null) late.image().close();
                    }
                } catch (Exception e) {
                    // On failure `shown` keeps its value, so the same frame is requested again on
                    // the next render; the finally block still clears `decoding`.
                    error = "Frame " + wanted + " is damaged";
                } finally { decoding = false; }
            });
        }
        return id == null ? null : new MediaTextures.Tex(id, texWidth, texHeight);
    }

    private void upload(Decoded decoded) {
        class_1011 image = decoded.image();
        // When the image's dimensions equal the current texture's, the pixels are written into the
        // existing texture instead of registering a new one.
        if (texture != null && image.method_4307() == texWidth && image.method_4323() == texHeight) {
            texture.method_4526(image);
            texture.method_4524();
        } else {
            // For a different size, the old texture id is released before a new texture is
            // registered and looked up.
            if (id != null) class_310.method_1551().method_1531().method_4615(id);
            MediaTextures.Tex tex = MediaTextures.register(image, "velo clip");
            id = tex.id();
            texWidth = tex.width();
            texHeight = tex.height();
            texture = (class_1043) class_310.method_1551()
                    .method_1531().method_4619(id);
        }
        shown = decoded.index();
    }

    public void release() {
        closed = true;
        // A frame waiting in the slot belongs to this player and is closed here; a decode still
        // running closes its own frame once it sees the player closed.
        Decoded pending = ready.getAndSet(null);
        if (pending != null) pending.image().close();
        // The texture is released only if one was ever uploaded.
        if (id != null) {
            class_310.method_1551().method_1531().method_4615(id);
            id = null;
            texture = null;
        }
    }
}
