package net.bravovan.velo.client.cosmetics;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.config.VeloPaths;

/**
 * Small GUI previews of cloak textures, built from the first frame of the
 * cloak's GIF.
 *
 * <p>The cape region of the frame is resampled into a small 64x32-layout
 * sheet, which is cached on disk as a PNG so later launches skip decoding.
 *
 * <p>Everything is best-effort and asynchronous: decoding runs on a background
 * thread, the texture is registered on the client thread, and until it lands
 * the preview simply isn't drawn. A failed load is retried after ten seconds.
 */
@Environment(EnvType.CLIENT)
public final class CapeThumbnails {

    // Maximum output texels per cape pixel, and the size of the cape region
    // (in cape pixels) at the top-left of a 64x32 cape texture.
    private static final int TEXELS = 8;
    /**
     * 22x17 is the cloak's front, back and edges laid out from the top-left corner of the cape
     * sheet.
     */
    private static final int REGION_W = 22;
    private static final int REGION_H = 17;

    @Environment(EnvType.CLIENT)
    public record Thumb(class_2960 id, int width, int height) {}
    private static final Map<String, Thumb> READY = new ConcurrentHashMap<>();
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> FAILED_AT = new ConcurrentHashMap<>();
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Velo cloak thumbnails");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private CapeThumbnails() {}

    /** The small preview texture when ready; {@code null}
     *  otherwise until it loads. */
    public static Thumb get(String key, Supplier<InputStream> gif) {
        Thumb ready = READY.get(key);
        if (ready != null) return ready;
        Long failed = FAILED_AT.get(key);
        // A recent failure suppresses new attempts for ten seconds; after that the next call
        // queues a retry.
        if (failed != null && System.currentTimeMillis() - failed < 10_000L) return null;
        // add is atomic, so only the first caller submits a load; the key stays in LOADING until
        // register or the failure path clears it.
        if (LOADING.add(key)) LOADER.submit(() -> load(key, gif));
        return null;
    }

    private static void load(String key, Supplier<InputStream> gif) {
        try {
            Path cached = cacheDir().resolve(fileName(key) + ".png");
            // A PNG in the cache is taken as already laid out and skips GIF decoding; an
            // unreadable file reads as null and is rebuilt.
            BufferedImage image = Files.isRegularFile(cached)
                    ? ImageIO.read(cached.toFile())
                    : null;
            if (image == null) {
                BufferedImage first;
                try (InputStream in = gif.get()) {
                    first = GifDecoder.firstFrame(in);
                }
                image = layout(first);
                try {
                    Files.createDirectories(cached.getParent());
                    ImageIO.write(image, "png", cached.toFile());
                } catch (Exception ignored) {
                    // A failed cache write only means the next launch decodes again.
                }
            }
            int w = image.getWidth(), h = image.getHeight();
            // Pixels are copied out here because the texture must be created on the client thread.
            int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
            class_310.method_1551().execute(() -> register(key, argb, w, h));
        } catch (Exception e) {
            // FAILED_AT is set before LOADING is cleared, so a get in between sees the failure
            // rather than starting a new load.
            FAILED_AT.put(key, System.currentTimeMillis());
            LOADING.remove(key);
        }
    }

    /** Source frame -> 64x32-layout sheet holding the cape region, at up to
     *  TEXELS output texels per cape pixel, averaging the source pixels
     *  that fall in each output texel. */
    private static BufferedImage layout(BufferedImage frame) {
        double aspect = frame.getWidth() / (double) Math.max(1, frame.getHeight());
        // Source density: a 2:1 frame is a full cape sheet 64 pixels wide at
        // scale 1; anything else is taken to be just the 22-pixel-wide region.
        int S = Math.max(1, Math.abs(aspect - 2.0) < 0.25
                ? frame.getWidth() / 64
                : frame.getWidth() / 22);
        int rw = Math.min(frame.getWidth(), REGION_W * S);
        int rh = Math.min(frame.getHeight(), REGION_H * S);
        // Downscale dense sources to at most TEXELS per cape pixel; never upscale.
        int outScale = Math.min(TEXELS, S);
        var out = new BufferedImage(64 * outScale, 32 * outScale,
                BufferedImage.TYPE_INT_ARGB);
        int ow = REGION_W * outScale, oh = REGION_H * outScale;
        for (int y = 0; y < oh; y++) {
            // Each output row covers source rows y0 to y1; with S = 10 and outScale 8, row 3 maps
            // to rows 3 to 5, step 2.
            int y0 = (y * S) / outScale;
            int y1 = ((y + 1) * S) / outScale;
            int stepY = Math.max(1, y1 - y0);
            for (int x = 0; x < ow; x++) {
                int x0 = (x * S) / outScale;
                int x1 = ((x + 1) * S) / outScale;
                int stepX = Math.max(1, x1 - x0);
                long sumA = 0, sumR = 0, sumG = 0, sumB = 0;
                int n = 0;
                for (int j = 0; j < stepY; j++) {
                    int sy = y0 + j;
                    // Source pixels beyond the frame's region are skipped, so a short frame leaves
                    // the lower texels fully transparent.
                    if (sy >= rh) break;
                    for (int i = 0; i < stepX; i++) {
                        int sx = x0 + i;
                        if (sx >= rw) break;
                        int argb = frame.getRGB(sx, sy);
                        int alpha = argb >>> 24;
                        sumA += alpha;
                        sumR += ((argb >> 16) & 0xFF) * alpha;
                        sumG += ((argb >> 8) & 0xFF) * alpha;
                        sumB += (argb & 0xFF) * alpha;
                        n++;
                    }
                }
                // Fully transparent texels stay at the sheet's zero default.
                if (n == 0 || sumA == 0) continue;
                // Colour is alpha-weighted so transparent pixels don't darken edges.
                int a = (int) (sumA / n);
                // Dividing by the summed alpha gives each colour channel weighted by opacity,
                // always 0-255.
                int r = (int) (sumR / sumA);
                int g = (int) (sumG / sumA);
                int b = (int) (sumB / sumA);
                out.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        return out;
    }

    private static void register(String key, int[] argb, int w, int h) {
        // fileName keeps the id path to lowercase letters, digits, underscores, dots and dashes,
        // as resource ids require.
        var id = class_2960.method_60655("velo-client", "cape_thumb_" + fileName(key));
        // Large thumbnails use the smooth-filtered texture from the animated
        // cloak asset.
        class_1043 texture = w >= 256
                ? new AnimatedCapeAsset.SmoothTexture(() -> "cloak thumbnail " + key, w, h)
                : new class_1043(() -> "cloak thumbnail " + key, w, h, false);
        class_1011 image = texture.method_4525();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.method_61941(x, y, argb[y * w + x]);
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(id, texture);
        // READY is filled before LOADING is cleared, so no get sees neither and starts a duplicate
        // load.
        READY.put(key, new Thumb(id, w, h));
        LOADING.remove(key);
    }

    private static String fileName(String key) {
        return key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    private static Path cacheDir() {
        // The versioned directory name keeps thumbnails from an older cache layout from being read
        // as current ones.
        return VeloPaths.root().resolve("cache").resolve("cloak-thumbs-v3");
    }
}
