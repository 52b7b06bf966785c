/*
 * Loads image files into textures keyed by path and size. The first time a key is asked for, get
 * queues a decode on a two-thread pool; fit and toNative shrink and convert the picture there. The
 * upload through register is handed to class_310.method_1551().execute before the result lands in
 * CACHE. Callers poll get and draw with drawFit or drawCover once it returns non-null. forget and
 * releaseAll free textures and clear the bookkeeping so files can be decoded again, while
 * decodeJpeg and decoder let package code reuse the same scaling, conversion and threads.
 */
package net.bravovan.velo.client.gui.media;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Turns image files into GL textures, decoding them off the render thread.
 */
@Environment(EnvType.CLIENT)
public final class MediaTextures {
    /**
     * width and height are the uploaded pixel size after any downscaling, which drawFit and
     * drawCover use for aspect ratio and UV math.
     */
    @Environment(EnvType.CLIENT)
    public record Tex(class_2960 id, int width, int height) {}

    /**
     * Two daemon threads, so queued decodes never keep the JVM alive; VideoView also opens its
     * players on this pool, sharing these two slots with image decodes.
     */
    private static final ExecutorService DECODE = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "velo-media-decode");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, Tex> CACHE = new ConcurrentHashMap<>();
    /**
     * Marks keys whose decode was queued; entries are not removed when a decode finishes or fails,
     * so a failed key stays out of CACHE until forget or releaseAll clears it.
     */
    private static final Map<String, Boolean> PENDING = new ConcurrentHashMap<>();
    /**
     * Suffix for unique texture ids, advanced by each register call.
     */
    private static int counter;

    private MediaTextures() {}

    /** The texture if it's ready, otherwise kicks off a decode and returns null. */
    public static Tex get(Path file, int maxSize) {
        // The size is part of the key, so one file asked for at 256 and at 1024 gets two textures;
        // forget relies on the "path|" prefix.
        String key = file + "|" + maxSize;
        Tex tex = CACHE.get(key);
        // putIfAbsent lets exactly one caller per key queue the decode; later callers fall through
        // and get null until the upload is stored.
        if (tex == null && PENDING.putIfAbsent(key, true) == null) {
            DECODE.execute(() -> {
                try {
                    BufferedImage image = ImageIO.read(file.toFile());
                    if (image == null) {
                        return;
                    }
                    class_1011 nativeImage = toNative(fit(image, maxSize));
                    // Pixel work stays on the decode thread, while registration and the CACHE
                    // write go through class_310.method_1551().execute, since register has to run
                    // on the render thread.
                    class_310.method_1551().execute(() -> CACHE.put(key, register(nativeImage, "velo media")));
                } catch (Exception ignored) {
                    // an unreadable image simply stays unavailable
                }
            });
            return null;
        }
        return tex;
    }

    /** Uploads a decoded image as a texture. Must run on the render thread. */
    public static Tex register(class_1011 image, String name) {
        class_2960 id = class_2960.method_60655("velo-client", "media/" + (counter++));
        class_310.method_1551().method_1531().method_4616(id, new class_1043(() -> name, image));
        return new Tex(id, image.method_4307(), image.method_4323());
    }

    static BufferedImage fit(BufferedImage image, int maxSize) {
        // Only shrinks: 4000x2000 with maxSize 1000 gives scale 0.25 and a 1000x500 copy; images
        // already within maxSize are returned as is.
        double scale = Math.min(1.0, (double) maxSize / Math.max(image.getWidth(), image.getHeight()));
        if (scale >= 1.0) {
            return image;
        }

        // Math.max keeps each side at least one pixel, for example for a very thin strip or
        // maxSize 0.
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    static class_1011 toNative(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        class_1011 nativeImage = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // OR-ing in 0xFF000000 forces every pixel fully opaque, dropping any source
                // transparency.
                nativeImage.method_61941(x, y, argb[y * w + x] | 0xFF000000);
            }
        }
        return nativeImage;
    }

    /** Decodes JPEG bytes straight to a texture-ready image (alpha forced opaque). */
    static class_1011 decodeJpeg(byte[] jpeg, int maxSize) throws IOException {
        // Unlike get, unrecognized data is reported as an IOException rather than ignored;
        // ImageIO.read returns null when no reader accepts the bytes.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) {
            throw new IOException("Not an image");
        }
        return toNative(fit(image, maxSize));
    }

    static ExecutorService decoder() {
        return DECODE;
    }

    public static void drawFit(class_332 context, Tex tex, int x, int y, int width, int height) {
        // Fits inside the box keeping aspect and centers it: a 200x100 texture in a 100x100 box
        // gets scale 0.5, draws 100x50 and is offset 25 down.
        double scale = Math.min((double) width / tex.width(), (double) height / tex.height());
        int w = Math.max(1, (int) (tex.width() * scale));
        int h = Math.max(1, (int) (tex.height() * scale));
        int dx = x + (width - w) / 2;
        int dy = y + (height - h) / 2;
        context.method_25302(class_10799.field_56883, tex.id(), dx, dy, 0, 0, w, h, tex.width(), tex.height(), tex.width(), tex.height());
    }

    /** Covers the rectangle, cropping rather than stretching. */
    public static void drawCover(class_332 context, Tex tex, int x, int y, int width, int height) {
        // Example: 200x100 into 100x100 gives scale 1, a 100x100 source window and u 50, v 0,
        // cropping 50 pixels off each side.
        double scale = Math.max((double) width / tex.width(), (double) height / tex.height());
        // The visible window of the source, kept centered.
        int regionW = (int) Math.min(tex.width(), Math.round(width / scale));
        int regionH = (int) Math.min(tex.height(), Math.round(height / scale));
        float u = (tex.width() - regionW) / 2.0F;
        float v = (tex.height() - regionH) / 2.0F;
        context.method_25302(class_10799.field_56883, tex.id(), x, y, u, v, width, height, regionW, regionH, tex.width(), tex.height());
    }

    public static void forget(Path file) {
        String prefix = file + "|";
        // Each matching entry's texture is released before its entry is dropped, covering every
        // maxSize requested for the file.
        CACHE.entrySet().removeIf(e -> {
            if (e.getKey().startsWith(prefix)) {
                class_310.method_1551().method_1531().method_4615(e.getValue().id());
                return true;
            }
            return false;
        });
        // Clearing PENDING as well lets a later get decode the file again.
        PENDING.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /** Frees every uploaded texture. */
    public static void releaseAll() {
        for (Tex tex : CACHE.values()) {
            class_310.method_1551().method_1531().method_4615(tex.id());
        }
        CACHE.clear();
        PENDING.clear();
    }

    static boolean exists(Path file) {
        return Files.exists(file);
    }
}
