/*
 * Loads one slot's background picture on a daemon thread and draws it on the render thread, scaled
 * to cover the target area and animated when it has several frames. draw() builds a key from path,
 * modification time and blur, and starts decode() when the key changes and no decode is running.
 * decode() downscales, optionally blurs, and converts frames, then publishes them through the
 * volatile pending fields. The next draw() calls upload(), which frees the old textures and
 * registers the new frames. release() frees textures and forgets the key once the slot has no
 * picture.
 */
package net.bravovan.velo.client.gui.title;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.cosmetics.GifDecoder;

/**
 * Draws the still/animated background image for one Look slot, scaled to cover the whole area.
 * Re-decodes + re-uploads only when the file, its mtime or the blur changes, and frees its
 * textures when the Look's picture disappears. Downscaled + frame-capped so decode/upload stay smooth.
 */
@Environment(EnvType.CLIENT)
public final class LookPicture {

    /** Memory budget for one slot's frames (~160MB at 4 bytes per pixel). */
    private static final long FRAME_BUDGET_BYTES = 160L << 20;
    /** Hard frame-count backstop for long GIFs. */
    private static final int MAX_FRAMES = 240;

    private final String slot;
    private String loadedKey;
    /**
     * Written by the decode thread and cleared by upload() on the render thread; volatile makes
     * that handoff visible between the two threads.
     */
    private volatile List<class_1011> pending;
    private volatile int[] pendingDelays;
    private final List<class_2960> frames = new ArrayList<>();
    private int[] delays = new int[0];
    private int totalDelay;
    private int width;
    private int height;
    /**
     * Set before the decode thread starts and cleared in its finally block, so at most one decode
     * per instance runs at a time.
     */
    private volatile boolean loading;
    /**
     * Zero means the animation clock has not started yet; upload() resets it so each new picture
     * begins at frame 0.
     */
    private long startedAt;

    public LookPicture(String slot) {
        this.slot = slot;
    }

    /** Draws the background covering w x h. Returns true if a picture was drawn. */
    public boolean draw(class_332 context, int w, int h, int blur, int alpha) {
        Path file = ScreenLook.picture(slot);
        if (file == null) {
            release();
            return false;
        }
        String key;
        try {
            // Changing the file, touching it, or changing blur each yields a new key and a fresh
            // decode.
            key = file + "|" + Files.getLastModifiedTime(file).toMillis() + "|" + blur;
        } catch (Exception e) {
            // If the modification time can't be read, nothing is drawn, but frames already
            // uploaded are kept.
            return false;
        }
        // While a decode runs, loadedKey is left alone, so a key that changes meanwhile is picked
        // up on a later draw once loading clears.
        if (!key.equals(loadedKey) && !loading) {
            loadedKey = key;
            loading = true;
            Thread t = new Thread(() -> decode(file, blur), "velo-look-picture");
            t.setDaemon(true);
            t.start();
        }
        upload();
        // Covers the first frames after a key change before the decode has published, and also a
        // decode that failed.
        if (frames.isEmpty()) return false;

        int frame = 0;
        if (frames.size() > 1 && totalDelay > 0) {
            if (startedAt == 0L) startedAt = System.currentTimeMillis();
            // Picks the frame whose delay window holds the elapsed time: delays [100, 50, 200]
            // give a total of 350, so after 1230 ms t = 180. Subtracting 100, 50, then 200 first
            // goes negative at index 2.
            long t = (System.currentTimeMillis() - startedAt) % totalDelay;
            for (int i = 0; i < delays.length; i++) {
                t -= delays[i];
                if (t < 0) {
                    frame = i;
                    break;
                }
            }
        }

        // Uses the larger ratio so the picture covers the area and overflow is cropped evenly. An
        // 854x480 frame on 1280x720 gives scale 1.5, so dw=1281, dh=720, drawn at
        // x=(1280-1281)/2=0.
        float scale = Math.max((float) w / width, (float) h / height);
        int dw = (int) Math.ceil(width * scale);
        int dh = (int) Math.ceil(height * scale);
        context.method_25293(class_10799.field_56883, frames.get(frame), (w - dw) / 2, (h - dh) / 2,
            0f, 0f, dw, dh, width, height, width, height,
            (Math.max(0, Math.min(255, alpha)) << 24) | 0xFFFFFF);
        return true;
    }

    private void upload() {
        List<class_1011> ready = pending;
        // Nothing new was published since the last call.
        if (ready == null) return;
        pending = null;
        // Frees the previous picture's textures before the new frames are registered under the
        // same per-slot ids.
        release();
        class_1060 textures = class_310.method_1551().method_1531();
        for (int i = 0; i < ready.size(); i++) {
            class_1011 image = ready.get(i);
            class_2960 id = class_2960.method_60655("velo-client", "look/" + slot + "_" + i);
            String name = "velo look " + slot + " " + i;
            textures.method_4616(id, new class_1043(() -> name, image));
            frames.add(id);
            width = image.method_4307();
            height = image.method_4323();
        }
        // pendingDelays is written before pending in decode(), so reading a non-null pending
        // guarantees the matching delays are visible here.
        delays = pendingDelays;
        totalDelay = 0;
        // A still image carries a single delay of 0, so totalDelay stays 0 and draw() never
        // animates it.
        for (int d : delays) totalDelay += d;
        startedAt = 0L;
    }

    public void release() {
        if (frames.isEmpty()) return;
        class_1060 textures = class_310.method_1551().method_1531();
        for (class_2960 id : frames) textures.method_4615(id);
        frames.clear();
        // The key is kept when a picture still exists, so upload()'s own call to release() does
        // not trigger another decode.
        if (ScreenLook.picture(slot) == null) loadedKey = null;
    }

    private void decode(Path file, int blur) {
        try {
            List<BufferedImage> raw = new ArrayList<>();
            List<Integer> rawDelays = new ArrayList<>();
            boolean gif = file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif");
            if (gif) {
                try (InputStream in = Files.newInputStream(file)) {
                    // Canvases are downscaled as they arrive, and the list is halved whenever it
                    // grows past MAX_FRAMES.
                    GifDecoder.decodeCanvases(in, (canvas, delay) -> {
                        raw.add(copy(canvas, 854));
                        // Delays below 20 ms are raised to 20.
                        rawDelays.add(Math.max(20, delay));
                        // Halving at 241 frames leaves 121, so memory stays bounded while the GIF
                        // streams in.
                        if (raw.size() > MAX_FRAMES) halve(raw, rawDelays);
                    });
                }
            } else {
                BufferedImage image = ImageIO.read(file.toFile());
                if (image != null) {
                    raw.add(image);
                    rawDelays.add(0);
                }
            }
            // An unreadable or empty file publishes nothing. Its key stays set, so it is not
            // retried until the key changes.
            if (raw.isEmpty()) return;

            int sw = raw.get(0).getWidth();
            int sh = raw.get(0).getHeight();
            // Limits the first frame to at most 1920x1080, never upscaling. A 1920x1080 still
            // gives fit=1, and budget is about 4.5, so scale stays 1.
            double fit = Math.min(1.0, Math.min(1920.0 / sw, 1080.0 / sh));
            // Chooses a scale so frames*w*h*4 bytes fit the budget; 100 frames of 854x480 give
            // about 1.01, leaving the size unchanged.
            double budget = Math.sqrt((double) FRAME_BUDGET_BYTES / (4.0 * raw.size() * sw * sh));
            double scale = Math.min(fit, budget);
            // Blurred pictures are capped at 640 wide, so a 1920x1080 source becomes 640x360 and
            // the blur costs less.
            if (blur > 0) scale = Math.min(scale, 640.0 / sw);
            // Floors of 16x9 keep very small or heavily reduced images above a few pixels.
            int w = Math.max(16, (int) Math.round(sw * scale));
            int h = Math.max(9, (int) Math.round(sh * scale));

            List<class_1011> out = new ArrayList<>();
            for (BufferedImage frame : raw) {
                BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(frame, 0, 0, w, h, null);
                g.dispose();
                // Radius grows with width: blur 50 at width 640 gives 50/100*640/40 = 16, and the
                // minimum is 1.
                if (blur > 0) blur(scaled, Math.max(1, Math.round(blur / 100f * w / 40f)));
                int[] px = scaled.getRGB(0, 0, w, h, null, 0, w);
                class_1011 image = new class_1011(w, h, false);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Alpha is forced opaque, because the RGB buffer carries no transparency.
                        image.method_61941(x, y, 0xFF000000 | (px[y * w + x] & 0xFFFFFF));
                    }
                }
                out.add(image);
            }
            int[] d = new int[rawDelays.size()];
            for (int i = 0; i < d.length; i++) d[i] = rawDelays.get(i);
            pendingDelays = d;
            pending = out;
        } catch (Throwable t) {
            // Any failure, including errors thrown during decoding, is logged, and the previous
            // frames stay on screen.
            BravoVan.LOGGER.warn("Couldn't load the {} background {}", slot, file, t);
        } finally {
            loading = false;
        }
    }

    private static BufferedImage copy(BufferedImage src, int maxW) {
        // Only shrinks: a 1920x1080 canvas with maxW 854 becomes 854x480, while narrower canvases
        // keep their size.
        double k = Math.min(1.0, (double) maxW / src.getWidth());
        int w = Math.max(1, (int) Math.round(src.getWidth() * k));
        int h = Math.max(1, (int) Math.round(src.getHeight() * k));
        BufferedImage c = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = c.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return c;
    }

    /** Keeps every second frame (summing delays) so a long GIF stays under the backstop. */
    private static void halve(List<BufferedImage> frames, List<Integer> delays) {
        List<BufferedImage> fewer = new ArrayList<>();
        List<Integer> fewerDelays = new ArrayList<>();
        for (int i = 0; i < frames.size(); i += 2) {
            fewer.add(frames.get(i));
            // Each kept frame takes its own delay plus the dropped neighbour's, so playback length
            // is kept. A trailing odd frame keeps only its own delay.
            fewerDelays.add(delays.get(i) + (i + 1 < frames.size() ? delays.get(i + 1) : 0));
        }
        frames.clear();
        frames.addAll(fewer);
        delays.clear();
        delays.addAll(fewerDelays);
    }

    /** In-place box blur (3 passes approximates a gaussian), integer-only. */
    static void blur(BufferedImage image, int radius) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] px = image.getRGB(0, 0, w, h, null, 0, w);
        int[] tmp = new int[px.length];
        // Each pass runs horizontally into tmp and then vertically back into px, so px holds the
        // result after the loop.
        for (int pass = 0; pass < 3; pass++) {
            boxH(px, tmp, w, h, radius);
            boxV(tmp, px, w, h, radius);
        }
        image.setRGB(0, 0, w, h, px, 0, w);
    }

    private static void boxH(int[] src, int[] dst, int w, int h, int r) {
        int span = r * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sr = 0, sg = 0, sb = 0;
            for (int k = -r; k <= r; k++) {
                // Seeds the window for x=0, repeating the edge pixel for indices beyond the row
                // ends.
                int p = src[row + Math.max(0, Math.min(w - 1, k))];
                sr += (p >> 16) & 0xFF;
                sg += (p >> 8) & 0xFF;
                sb += p & 0xFF;
            }
            for (int x = 0; x < w; x++) {
                // Integer division truncates each channel average. The window then slides one
                // pixel by adding x+r+1 and dropping x-r, both clamped to the row.
                dst[row + x] = 0xFF000000 | ((sr / span) << 16) | ((sg / span) << 8) | (sb / span);
                int add = src[row + Math.min(w - 1, x + r + 1)];
                int sub = src[row + Math.max(0, x - r)];
                sr += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                sg += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                sb += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }

    private static void boxV(int[] src, int[] dst, int w, int h, int r) {
        int span = r * 2 + 1;
        for (int x = 0; x < w; x++) {
            int sr = 0, sg = 0, sb = 0;
            for (int k = -r; k <= r; k++) {
                // Same sliding window as boxH, run down each column with edge rows repeated.
                int p = src[Math.max(0, Math.min(h - 1, k)) * w + x];
                sr += (p >> 16) & 0xFF;
                sg += (p >> 8) & 0xFF;
                sb += p & 0xFF;
            }
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = 0xFF000000 | ((sr / span) << 16) | ((sg / span) << 8) | (sb / span);
                int add = src[Math.min(h - 1, y + r + 1) * w + x];
                int sub = src[Math.max(0, y - r) * w + x];
                sr += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                sg += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                sb += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }
}
