/*
 * Makes tinted, animated copies of item icon textures. texture loads an icon's first square frame
 * once, registers a dynamic texture for it, and repaints it with moving diagonal highlight bands
 * at most every 30 ms. Entries are cached in ENTRIES by item path. paint always reads the
 * untouched base pixels and writes into the entry's image, so repeated paints do not build on each
 * other.
 */
package net.bravovan.velo.preview.guide;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/** Animated glint textures for item icons, cached per item. */
@Environment(EnvType.CLIENT)
final class GuideGlint {

    /**
     * Per-item cache record: base holds the original pixels row by row, image is the buffer that
     * paint writes into, texture and id are its registered form, and paintedAt is the nanoTime of
     * the last paint.
     */
    @Environment(EnvType.CLIENT)
    private static final class Entry {
        int[] base;
        int width;
        int height;
        class_1011 image;
        class_1043 texture;
        class_2960 id;
        long paintedAt;
    }

    private GuideGlint() {}

    /** The animated texture for an item icon, or null if it can't be loaded. */
    static class_2960 texture(String item, int color, float t) {
        Entry e = ENTRIES.get(item);
        try {
            if (e == null) {
                e = load(item);
                // A null from load is stored as well, so the next call gets null from the map and
                // tries load again.
                ENTRIES.put(item, e);
            }
            if (e == null) return null;
            long now = System.nanoTime();
            // paintedAt starts at 0, so the first call normally paints; after that, calls within
            // 30 ms return the id with the previous frame.
            if (now - e.paintedAt > 30_000_000L) {  // repaint at most every 30 ms
                e.paintedAt = now;
                paint(e, color, t);
            }
            return e.id;
        } catch (Exception | LinkageError ex) {
            return null;
        }
    }

    /** Tint the base with diagonal bands moving over time. */
    private static void paint(Entry e, int color, float t) {
        float cr = ((color >> 16) & 0xFF) / 255f;
        float cg = ((color >> 8) & 0xFF) / 255f;
        float cb = (color & 0xFF) / 255f;
        for (int y = 0; y < e.height; y++) {
            for (int x = 0; x < e.width; x++) {
                int argb = e.base[y * e.width + x];
                int a = argb >>> 24;
                if (a == 0) { e.image.method_61941(x, y, 0); continue; }
                // Two soft bands travelling across the icon
                float u = (x + y * 0.55f) / e.width;
                float v = (x * 0.35f - y) / e.height;
                float s1 = (float) Math.pow(0.5 + 0.5 * Math.sin(2 * Math.PI * (u * 1.4f - t * 0.32f)), 3);
                float s2 = (float) Math.pow(0.5 + 0.5 * Math.sin(2 * Math.PI * (v * 1.1f + t * 0.21f)), 5) * 0.55f;
                // Both band terms are at least 0, so g lies between 0.12 and 1. A fully lit pixel
                // with base red 100 and a tint red of 255 gets 100 + 200 = 300, which is clamped
                // to 255.
                float g = Math.min(1f, (s1 + s2) * 0.80f + 0.12f);

                int r = Math.min(255, ((argb >> 16) & 0xFF) + Math.round(cr * g * 200));
                int gg = Math.min(255, ((argb >> 8) & 0xFF) + Math.round(cg * g * 200));
                int b = Math.min(255, (argb & 0xFF) + Math.round(cb * g * 200));
                e.image.method_61941(x, y, (a << 24) | (r << 16) | (gg << 8) | b);
            }
        }
        e.texture.method_4524();
    }

    private static Entry load(String item) throws Exception {
        class_310 client = class_310.method_1551();
        Optional<class_3298> resource = client.method_1478().method_14486(class_2960.method_60655("minecraft", "textures/" + item + ".png"));
        if (resource.isEmpty()) return null;
        class_1011 original;
        try (InputStream in = resource.get().method_14482()) {
            original = class_1011.method_4309(in);
        }
        Entry e = new Entry();
        e.width = original.method_4307();
        // Capping the height at the width keeps only the top square, so a 16 by 64 strip is read
        // as 16 by 16.
        e.height = Math.min(original.method_4323(), original.method_4307()); // first frame of animated icons
        e.base = new int[e.width * e.height];
        for (int y = 0; y < e.height; y++) {
            for (int x = 0; x < e.width; x++) {
                e.base[y * e.width + x] = original.method_61940(x, y);
            }
        }
        e.image = new class_1011(e.width, e.height, true);
        // The original is closed only after its pixels have been copied into base.
        original.close();
        e.texture = new class_1043(() -> "velo guide glint", e.image);
        e.id = class_2960.method_60655("velo-client", "guide/glint/" + item.replace('/', '_'));
        client.method_1531().method_4616(e.id, e.texture);
        return e;
    }

    private static final Map<String, Entry> ENTRIES = new HashMap<>();

}
