package net.bravovan.velo.client.clips;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.pvp.FightTracker;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Records the recently rendered game window so it can be written to disk as a clip on request. Frames are
 * JPEG-encoded on background threads and held in a ring buffer; nothing touches the disk until a clip is
 * actually saved.
 */
public final class ClipRecorder {
    private ClipRecorder() {
    }

    /**
     * One captured frame: JPEG bytes, its slot timestamp on the nanoTime grid, and the encoded
     * size, which save uses to drop frames from before a resolution change.
     */
    private record Frame(byte[] jpeg, long nanos, int width, int height) {
    }

    private static final com.google.gson.Gson GSON =
            new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    /** Hard backstop: the ring is trimmed to the configured length, but never holds more than this many bytes. */
    private static final long MAX_BUFFER_BYTES = 160L * 1024 * 1024;

    /**
     * Guarded by its own monitor; bufferedBytes is only changed under the same lock so it always
     * equals the summed JPEG lengths in the ring.
     */
    private static final java.util.ArrayDeque<Frame> RING = new java.util.ArrayDeque<>();
    /**
     * Counts frames handed to the encoder pool but not yet finished; onFrameRendered skips capture
     * at four or more so the pool queue stays short.
     */
    private static final java.util.concurrent.atomic.AtomicInteger QUEUED = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Two low-priority daemon threads: encoding runs off the render thread and never keeps the JVM
     * alive on exit.
     */
    private static final java.util.concurrent.ExecutorService ENCODER = java.util.concurrent.Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "velo-clip-encoder");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * A single thread writes clips, so saves run one after another in request order.
     */
    private static final java.util.concurrent.ExecutorService WRITER = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "velo-clip-writer");
        t.setDaemon(true);
        return t;
    });

    private static volatile boolean active;
    private static volatile int fps = 24;
    /** Configured ceiling for the recorded height. */
    private static volatile int maxHeight = 480;
    /**
     * Height the recorder actually works at. Reset by {@link #configure}, and stepped down when the encoders
     * drop too many frames.
     */
    private static volatile int adaptiveHeight = Integer.MAX_VALUE;
    /** Frames wanted in the current measurement window, and how many of them we had to drop. */
    private static int wanted;
    /**
     * wanted, dropped and windowStart are only touched from onFrameRendered, so they need no
     * locking.
     */
    private static int dropped;
    private static long windowStart;

    /**
     * Starts at maxHeight because adaptiveHeight is MAX_VALUE until track lowers it.
     */
    private static int height() {
        return Math.min(maxHeight, adaptiveHeight);
    }

    private static void track(boolean delivered, long now) {
        wanted++;
        if (!delivered) dropped++;
        if (windowStart == 0) windowStart = now;
        // Judge over at least three seconds; step the height down when more than a quarter of the frames
        // were dropped.
        if (now - windowStart < 3_000_000_000L) return;
        int current = height();
        // Steps go 540, 480, 360 and stop at 360; for example 12 drops out of 40 wanted is 48 >
        // 40, so a 720 ceiling becomes 540. The window needs ten frames to judge at all.
        if (wanted >= 10 && dropped * 4 > wanted && current > 360) {
            int next = current > 540 ? 540 : current > 480 ? 480 : 360;
            adaptiveHeight = next;
            BravoVan.LOGGER.info("Clips: the encoders can't keep up ({} of {} frames dropped) - recording at {}p instead",
                    dropped, wanted, next);
        }
        // The window restarts whether or not the height changed, so each step needs a fresh three
        // seconds of evidence.
        wanted = 0;
        dropped = 0;
        windowStart = now;
    }
    private static volatile int seconds = 30;
    private static volatile float quality = 0.75f;

    private static long lastSlot = -1;
    /** The grid the slots are numbered on, so changing the FPS setting re-anchors it. */
    private static long gridOrigin;
    private static int gridFps;
    /** Bytes currently held in the ring. */
    private static long bufferedBytes;

    /** Per-thread encode buffers, reused across frames; only the encoder threads touch them. */
    private static final ThreadLocal<byte[][]> SCRATCH = ThreadLocal.withInitial(() -> new byte[][]{new byte[0]});
    private static final ThreadLocal<java.awt.image.BufferedImage[]> IMAGE =
            ThreadLocal.withInitial(() -> new java.awt.image.BufferedImage[1]);
    private static final ThreadLocal<java.io.ByteArrayOutputStream> OUT =
            ThreadLocal.withInitial(() -> new java.io.ByteArrayOutputStream(256 * 1024));
    private static final ThreadLocal<javax.imageio.ImageWriter> JPEG_WRITER =
            ThreadLocal.withInitial(() -> javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next());
    /** Optional callback run on every rendered frame. */
    public static volatile Runnable frameHook;

    /**
     * Settings are pushed in rather than read every frame. Switching recording off clears the buffered frames.
     */
    public static void configure(boolean enabled, int fps, int maxHeight, int bufferSeconds, float quality) {
        // Values are clamped here so the per-frame code can divide by fps and multiply by seconds
        // without checks.
        ClipRecorder.fps = Math.max(5, Math.min(60, fps));
        ClipRecorder.maxHeight = Math.max(240, maxHeight);
        // Any adaptive step-down is forgotten, so each reconfigure tries the full ceiling again.
        ClipRecorder.adaptiveHeight = Integer.MAX_VALUE;
        ClipRecorder.seconds = Math.max(5, Math.min(120, bufferSeconds));
        ClipRecorder.quality = Math.max(0.30f, Math.min(0.95f, quality));
        if (active && !enabled) {
            synchronized (RING) {
                RING.clear();
                bufferedBytes = 0;
            }
            // Also drops the buffers the frame capture keeps around.
            FrameGrabber.clear();
        }
        active = enabled;
    }

    public static boolean active() {
        return active || ProClipRecorder.active();
    }

    public static double bufferedSeconds() {
        if (ProClipRecorder.active()) return ProClipRecorder.bufferedSeconds();
        synchronized (RING) {
            // Needs two frames to have a span; assumes the ring is time-ordered, which encode
            // maintains.
            return RING.size() < 2 ? 0 : (RING.getLast().nanos - RING.getFirst().nanos) / 1e9;
        }
    }

    public static Path clipsDir() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("velo-clips");
    }

    /** Called once per rendered frame. */
    public static void onFrameRendered() {
        // The spike recorder runs every frame, whether or not recording is on.
        net.bravovan.velo.client.report.SpikeRecorder.frame();
        Runnable hook = frameHook;
        if (hook != null) hook.run();
        // When the full-quality recorder is active it takes precedence over the ring below.
        if (ProClipRecorder.active()) {
            ProClipRecorder.onFrameRendered();
            return;
        }
        if (!active) return;
        if (PvpCompat.localPlayer() == null) return;

        long now = System.nanoTime();
        int rate = fps;
        // Frames are sampled on a fixed grid of `fps` slots per second, re-anchored when the rate changes.
        if (gridOrigin == 0 || gridFps != rate || now - gridOrigin < 0) {
            gridOrigin = now;
            gridFps = rate;
            lastSlot = -1;
        }
        // Integer slot index; at 24 fps a frame 0.1 s after the origin lands in slot 2, and
        // further frames in slot 2 are skipped by the check below.
        long slot = (now - gridOrigin) * rate / 1_000_000_000L;
        if (slot <= lastSlot) return;
        lastSlot = slot;
        // Too many encodes in flight: skip this frame and count it as dropped.
        if (QUEUED.get() >= 4) {
            track(false, now);
            return;
        }
        track(true, now);

        try {
            // The frame is stamped with its slot time, not the render time, so spacing in the ring
            // is exact multiples of the period.
            long stamp = gridOrigin + slot * 1_000_000_000L / rate;
            FrameGrabber.grab((java.nio.ByteBuffer rgba, int frameW, int frameH) -> {
                // Incremented inside the callback, so a grab that never calls back is not counted
                // as in flight.
                QUEUED.incrementAndGet();
                ENCODER.execute(() -> {
                    try {
                        encode(rgba, frameW, frameH, stamp);
                    } catch (Throwable t) {
                        // A failed frame is just a dropped frame.
                        BravoVan.LOGGER.debug("Clip frame dropped", t);
                    } finally {
                        // The capture buffer is released even when encoding throws, so the grabber
                        // does not run out of buffers.
                        FrameGrabber.release(rgba);
                        QUEUED.decrementAndGet();
                    }
                });
            }, height());
        } catch (Throwable t) {
            // A capture failure stops recording until it is configured again.
            BravoVan.LOGGER.warn("Clip recording stopped: frame capture failed", t);
            active = false;
        }
    }

    /** Runs on an encoder thread - never the render thread. Pixels arrive BOTTOM-UP, as RGBA: GL convention. */
    private static void encode(java.nio.ByteBuffer pixels, int srcW, int srcH, long stamp) throws java.io.IOException {
        int ch = Math.min(srcH, height());
        // Width keeps the aspect ratio and both sides are forced even, with width at least 2;
        // 1920x1080 at 480p gives 853 rounded, then 852x480.
        int cw = Math.max(2, Math.round(srcW * ((float) ch / srcH)) & ~1);
        ch &= ~1;

        // Copy the capture buffer into a reusable array once; the loop below reads from that.
        int need = srcW * srcH * 4;
        byte[] scratch = SCRATCH.get()[0];
        if (scratch.length < need) scratch = SCRATCH.get()[0] = new byte[need];
        // Absolute get leaves the buffer position untouched.
        pixels.get(0, scratch, 0, need);

        // Reuse the output image while the size stays the same.
        java.awt.image.BufferedImage[] cached = IMAGE.get();
        if (cached[0] == null || cached[0].getWidth() != cw || cached[0].getHeight() != ch) {
            cached[0] = new java.awt.image.BufferedImage(cw, ch, java.awt.image.BufferedImage.TYPE_3BYTE_BGR);
        }
        java.awt.image.BufferedImage image = cached[0];
        byte[] out = ((java.awt.image.DataBufferByte) image.getRaster().getDataBuffer()).getData();

        float fx = srcW / (float) cw;
        float fy = srcH / (float) ch;
        // Each output pixel averages four source samples spread over its area; rows are flipped to top-down
        // and the channels reordered to BGR.
        int span = srcW * 4;
        for (int y = 0; y < ch; y++) {
            // Source rows are bottom-up, so output row y reads from the end; min keeps the index
            // in range after float rounding.
            int row = srcH - 1 - Math.min(srcH - 1, (int) (y * fy));
            // When shrinking by two or more, the second sample sits half a step away, so the four
            // samples cover the output pixel's area; otherwise all four coincide.
            int row2 = Math.max(0, row - (fy >= 2 ? (int) (fy / 2) : 0));
            int o = y * cw * 3;
            for (int x = 0; x < cw; x++) {
                int col = Math.min(srcW - 1, (int) (x * fx));
                int col2 = Math.min(srcW - 1, col + (fx >= 2 ? (int) (fx / 2) : 0));
                int a = row * span + col * 4, b = row * span + col2 * 4;
                int c = row2 * span + col * 4, d = row2 * span + col2 * 4;
                out[o++] = (byte) (((scratch[a + 2] & 0xff) + (scratch[b + 2] & 0xff)
                        + (scratch[c + 2] & 0xff) + (scratch[d + 2] & 0xff)) >> 2); // B
                out[o++] = (byte) (((scratch[a + 1] & 0xff) + (scratch[b + 1] & 0xff)
                        + (scratch[c + 1] & 0xff) + (scratch[d + 1] & 0xff)) >> 2); // G
                out[o++] = (byte) (((scratch[a] & 0xff) + (scratch[b] & 0xff)
                        + (scratch[c] & 0xff) + (scratch[d] & 0xff)) >> 2);          // R
            }
        }

        byte[] jpeg = jpeg(image, quality);

        synchronized (RING) {
            Frame frame = new Frame(jpeg, stamp, cw, ch);
            // Encodes finish out of order on two threads; a frame older than the newest one goes in just
            // before it.
            if (!RING.isEmpty() && RING.getLast().nanos > stamp) {
                Frame last = RING.pollLast();
                RING.addLast(frame);
                RING.addLast(last);
            } else {
                RING.addLast(frame);
            }
            bufferedBytes += jpeg.length;
            long keep = seconds * 1_000_000_000L;
            // Trims by age relative to the frame just added and by the byte cap; an out-of-order
            // older stamp trims less, never more.
            while (!RING.isEmpty() && (stamp - RING.getFirst().nanos > keep
                    || bufferedBytes > MAX_BUFFER_BYTES)) {
                bufferedBytes -= RING.removeFirst().jpeg.length;
            }
        }
    }

    /** JPEG bytes of an image, reusing one writer and one output buffer per encoder thread. */
    static byte[] jpeg(java.awt.image.BufferedImage image, float quality) throws java.io.IOException {
        javax.imageio.ImageWriter writer = JPEG_WRITER.get();
        try {
            javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            java.io.ByteArrayOutputStream bytes = OUT.get();
            bytes.reset();
            try (javax.imageio.stream.MemoryCacheImageOutputStream stream = new javax.imageio.stream.MemoryCacheImageOutputStream(bytes)) {
                writer.setOutput(stream);
                writer.write(null, new javax.imageio.IIOImage(image, null, null), param);
            }
            // Copies out, since the stream's buffer is reused by the next encode on this thread.
            return bytes.toByteArray();
        } finally {
            // Reset in finally so a failed write leaves the thread's writer reusable for the next
            // frame.
            writer.reset();
        }
    }

    /**
     * @param lastSeconds if positive, only the most recent this many seconds become the clip
     */
    public static void save(String trigger, FightTracker.Recap recap, double lastSeconds, java.util.function.Consumer<Path> done) {
        // The full-quality recorder saves its own clips when it is active.
        if (ProClipRecorder.active()) {
            ProClipRecorder.save(trigger, recap, lastSeconds, done);
            return;
        }
        List<Frame> snapshot;
        synchronized (RING) {
            snapshot = new ArrayList<>(RING);
        }
        // Snapshot order is not guaranteed time order: two encoder threads finish out of sequence.
        snapshot.sort(java.util.Comparator.comparingLong(Frame::nanos));
        if (lastSeconds > 0 && !snapshot.isEmpty()) {
            long cut = snapshot.getLast().nanos - (long) (lastSeconds * 1e9);
            snapshot.removeIf(f -> f.nanos < cut);
        }
        // Fewer than two frames gives no clip; done receives null synchronously here but on the
        // client thread below.
        if (snapshot.size() < 2) {
            done.accept(null);
            return;
        }
        // A resolution change can land mid-buffer; keep the live size, drop the rest.
        Frame newest = snapshot.getLast();
        // Newest always survives this filter, so at least one frame remains, though possibly only
        // one.
        snapshot.removeIf(f -> f.width != newest.width || f.height != newest.height);

        // Read on the calling thread before handing work to the writer thread.
        String server = ClientCompat.currentServerAddress();
        WRITER.execute(() -> {
            try {
                Files.createDirectories(clipsDir());
                String base = "clip-" + DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").format(LocalDateTime.now());
                Path video = clipsDir().resolve(base + ".avi");
                double span = (snapshot.getLast().nanos - snapshot.getFirst().nanos) / 1e9;
                // Declared rate = the configured rate, read once.
                int clipRate = fps;
                double declared = clipRate;
                // Frames are delivered on the declared timeline: for every slot, the newest frame at or before
                // it. This is a sample-and-hold, not interpolation - a stalled capture just shows as a held
                // frame instead of a sped-up clip.
                long period = 1_000_000_000L / clipRate;
                long first = snapshot.getFirst().nanos;
                // Slot count covers the span inclusively; 2.0 s at 24 fps gives 49 slots, and
                // never fewer than 2.
                int n = (int) Math.max(2, Math.round(span * clipRate) + 1);
                List<byte[]> times = new ArrayList<>(n);
                int cursor = 0;
                for (int i = 0; i < n; i++) {
                    // Half a period of grace, so a frame landing just after its slot still counts for it.
                    long slot = first + i * period;
                    // The cursor only moves forward, so the whole resample is one pass over the
                    // sorted frames.
                    while (cursor + 1 < snapshot.size() && snapshot.get(cursor + 1).nanos <= slot + period / 2) {
                        cursor++;
                    }
                    times.add(snapshot.get(cursor).jpeg);
                }
                MjpegAvi.write(video, times, declared, newest.width, newest.height);
                // A still from two-thirds along.
                java.nio.file.Files.write(clipsDir().resolve(base + ".jpg"), snapshot.get(snapshot.size() * 2 / 3).jpeg);
                // Clip metadata alongside the video.
                com.google.gson.JsonObject meta = new com.google.gson.JsonObject();
                meta.addProperty("createdAt", System.currentTimeMillis());
                meta.addProperty("seconds", Math.round(span * 10) / 10.0);
                meta.addProperty("fps", Math.round(declared * 10) / 10.0);
                meta.addProperty("width", newest.width);
                meta.addProperty("height", newest.height);
                meta.addProperty("trigger", trigger);
                // The server the clip was captured on.
                if (server != null) meta.addProperty("server", server);
                if (recap != null) meta.add("recap", GSON.toJsonTree(recap));
                java.nio.file.Files.writeString(clipsDir().resolve(base + ".json"),
                        GSON.toJson(meta), java.nio.charset.StandardCharsets.UTF_8);
                // The callback is always delivered on the client thread, on success and failure.
                net.minecraft.class_310.method_1551().execute(() -> done.accept(video));
            } catch (Exception e) {
                BravoVan.LOGGER.warn("Saving clip failed", e);
                net.minecraft.class_310.method_1551().execute(() -> done.accept(null));
            }
        });
    }
}
