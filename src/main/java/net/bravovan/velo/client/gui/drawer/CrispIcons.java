package net.bravovan.velo.client.gui.drawer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.bravovan.velo.client.gui.media.MediaTextures;

/**
 * Icons re-rendered at the exact pixel size they are shown at.
 *
 * <p>This class reads the original PNG resource, downsamples it to the requested size and hands
 * back a texture of exactly that size. Each target pixel averages the source pixels it covers,
 * weighted by coverage and premultiplied by alpha, so edges don't go grey by blending with the
 * colour of transparent neighbours.</p>
 */
@Environment(EnvType.CLIENT)
public final class CrispIcons {

    private static final Map<String, class_2960> CACHE = new HashMap<>();
    private static final Set<String> FAILED = new HashSet<>();

    private CrispIcons() {
    }

    /** The icon downsampled to exactly {@code px}; {@code null} if that failed (so the caller can fall back). */
    public static class_2960 get(class_2960 src, int px) {
        // Sizes are clamped to 4..256, and the clamped size is part of the key, so 300 and 256
        // share one entry.
        px = Math.max(4, Math.min(256, px));
        String key = src + "@" + px;
        class_2960 existing = CACHE.get(key);
        // A failed key stays failed and returns null at once, so a broken icon is never read
        // again.
        if (existing != null || FAILED.contains(key)) return existing;

        try {
            class_1011 original = read(src);
            if (original == null) {
                FAILED.add(key);
                return null;
            }
            class_1011 crisp = downsample(original, px);
            // The source image is closed as soon as the copy exists, but only on success; if
            // downsampling throws it is not closed.
            original.close();

            // Once more than 600 sizes are cached, every texture is released and the cache starts
            // empty instead of growing forever.
            if (CACHE.size() > 600) {
                // Don't keep a pile of stale textures gathering.
                for (class_2960 id : CACHE.values()) class_310.method_1551().method_1531().method_4615(id);
                CACHE.clear();
            }
            class_2960 id = MediaTextures.register(crisp, "velo icon").id();
            CACHE.put(key, id);
            return id;
        } catch (Exception | LinkageError e) {
            FAILED.add(key);
            return null;
        }
    }

    /** The original PNG resource, straight out of the resource manager. */
    private static class_1011 read(class_2960 src) throws IOException {
        Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(src);
        // A missing resource gives null, which get records as a failure.
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().method_14482()) {
            return class_1011.method_4309(in);
        }
    }

    /** Area-averaged downsample in premultiplied alpha. */
    private static class_1011 downsample(class_1011 src, int px) {
        int sw = src.method_4307(), sh = src.method_4323();
        // Icons are never upscaled: a 16 pixel source asked for 32 stays 16 wide.
        int tw = Math.min(px, sw);
        // Height keeps the aspect ratio and is at least 1; a 64x32 source at 16 wide gives 16x8.
        int th = Math.max(1, Math.round((float) (tw * sh) / sw));
        float scaleX = (float) sw / tw;
        float scaleY = (float) sh / th;

        // Premultiply so the colour of transparent pixels doesn't bleed into the edges.
        float[] a = new float[sw * sh], r = new float[sw * sh], g = new float[sw * sh], b = new float[sw * sh];
        for (int y = 0; y < sh; y++) for (int x = 0; x < sw; x++) {
            int c = src.method_61940(x, y);
            float al = ((c >>> 24) & 0xFF) / 255f;
            int idx = y * sw + x;
            a[idx] = al;
            r[idx] = ((c >> 16) & 0xFF) * al;
            g[idx] = ((c >> 8) & 0xFF) * al;
            b[idx] = (c & 0xFF) * al;
        }

        class_1011 dst = new class_1011(tw, th, false);
        for (int y = 0; y < th; y++) {
            float y0 = y * scaleY, y1 = y0 + scaleY;
            for (int x = 0; x < tw; x++) {
                float x0 = x * scaleX, x1 = x0 + scaleX;
                float sa = 0, sr = 0, sg = 0, sb = 0, area = 0;
                // Each target pixel covers scaleX by scaleY source pixels, usually with fractions;
                // edge pixels are weighted by the share inside, such as 0.5 for half.
                for (int yy = (int) y0; yy < Math.min(sh, (int) Math.ceil(y1)); yy++) {
                    float wy = Math.min(y1, yy + 1) - Math.max(y0, yy);
                    for (int xx = (int) x0; xx < Math.min(sw, (int) Math.ceil(x1)); xx++) {
                        float wx = Math.min(x1, xx + 1) - Math.max(x0, xx);
                        float weight = wx * wy;
                        int idx = yy * sw + xx;
                        sa += a[idx] * weight;
                        sr += r[idx] * weight;
                        sg += g[idx] * weight;
                        sb += b[idx] * weight;
                        area += weight;
                    }
                }
                int out = 0;
                // Nearly transparent target pixels are left fully zero, which also avoids dividing
                // by a tiny alpha sum.
                if (sa > 0.0001f) {
                    int oa = Math.round(sa / area * 255f);
                    out = (Math.min(255, oa) << 24)
                            // Un-premultiply the colour channels.
                            | (Math.min(255, Math.round(sr / sa)) << 16)
                            | (Math.min(255, Math.round(sg / sa)) << 8)
                            | Math.min(255, Math.round(sb / sa));
                }
                dst.method_61941(x, y, out);
            }
        }
        return dst;
    }
}
