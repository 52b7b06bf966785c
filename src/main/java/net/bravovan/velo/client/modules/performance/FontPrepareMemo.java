package net.bravovan.velo.client.modules.performance;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_5481;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.modules.qol.AntiCoordsLeakModule;
import net.bravovan.velo.client.privacy.CoordScrambler;

/**
 * Memo for {@code Font.prepareText} (vanilla name): returns the previously-built prepared text element
 * on an exact match instead of preparing the same text again.
 *
 * The cache key includes text identity, font identity, origin, color, background, and primitive flags, so even
 * identical glyph strings at different screen positions/flags/colors cannot share a stale prepared element.
 * Text containing obfuscated glyphs is never cached.
 *
 * The memo is only used on the render thread, so it needs no lock. The cache is small and allocation-free
 * on the hot path.
 */
@Environment(EnvType.CLIENT)
public final class FontPrepareMemo {
    /**
     * Caching is on unless the property is exactly "false"; it is read once at class load, so
     * changing it later has no effect.
     */
    public static final boolean ON =
            !"false".equals(System.getProperty("velo.textMemo"));

    private FontPrepareMemo() {
    }

    // Each hash selects a pair of slots (k and k ^ 1); on a miss the less recently used one is replaced.
    private static final int SIZE = 1 << 12;
    private static final Object[] TEXT = new Object[SIZE];
    private static final Object[] FONT = new Object[SIZE];
    private static final float[] X = new float[SIZE];
    private static final float[] Y = new float[SIZE];
    private static final int[] COLOR = new int[SIZE];
    private static final int[] BACKGROUND = new int[SIZE];
    private static final int[] FLAGS = new int[SIZE];
    private static final long[] USED = new long[SIZE];
    private static final class_327.class_11465[] VALUE = new class_327.class_11465[SIZE];
    private static long clock;

    private static final boolean PROFILE = Boolean.getBoolean("velo.renderProfile");
    public static int hits;
    public static int misses;

    /** {@code original} = the original {@code prepareText} call taking the same args. */
    public static class_327.class_11465 get(class_327 font, class_5481 text, float x, float y, int color,
                                                    boolean shadow, boolean includeEmpty, int background,
                                                    Operation<class_327.class_11465> original) {
        // Off-thread, disabled or null-text calls bypass the memo entirely, because the static
        // arrays are unsynchronized and only the render thread may touch them.
        if (!ON || !PerformanceBoostModule.turbo || text == null || !RenderSystem.isOnRenderThread()) {
            return original.call(text, x, y, color, shadow, includeEmpty, background);
        }
        // The coordinate-hiding state is part of the key (4 or 8), so toggling hiding or the fake
        // mode never returns an element prepared under the other state.
        int styleFlags = (shadow ? 1 : 0) | (includeEmpty ? 2 : 0)
                | (AntiCoordsLeakModule.hiding() ? (CoordScrambler.fake ? 8 : 4) : 0);

        // Text is hashed by identity, not content, so an equal but newly built text object always
        // misses.
        int k = System.identityHashCode(text) * 0x9E3779B1
                ^ Float.floatToRawIntBits(x) * 0x1F
                ^ Float.floatToRawIntBits(y) * 0x11
                ^ color * 0x7
                ^ background;
        // Folds the high bits in and masks to 0..4095; SIZE must stay a power of two for this mask
        // to work.
        k = (k ^ (k >>> 16)) & SIZE - 1;
        // Flipping the low bit gives the partner slot, so both slots of a pair share the same k >>
        // 1.
        int sk = k ^ 1;
        // The clock only grows and starts at 1 after the first call, so an empty slot (USED 0)
        // always looks older than any filled one.
        long t = ++clock;
        // With profiling on, counts are logged and reset every 262144 calls (when the low 18 bits
        // of the clock are zero).
        if (PROFILE && (t & 0x3FFFF) == 0) {
            BravoVan.LOGGER.info("Velo text memo: {} hits, {} misses", hits, misses);
            hits = 0;
            misses = 0;
        }
        if (matches(k, font, text, x, y, color, background, styleFlags)) {
            USED[k] = t;
            hits++;
            return VALUE[k];
        }
        if (matches(sk, font, text, x, y, color, background, styleFlags)) {
            USED[sk] = t;
            hits++;
            return VALUE[sk];
        }

        misses++;
        class_327.class_11465 value = original.call(text, x, y, color, shadow, includeEmpty, background);
        if (obfuscated(text)) {
            return value;
        }
        // On a tie the slot k is overwritten, so a fresh pair fills k first.
        int w = USED[k] <= USED[sk] ? k : sk;
        TEXT[w] = text;
        FONT[w] = font;
        X[w] = x;
        Y[w] = y;
        COLOR[w] = color;
        BACKGROUND[w] = background;
        FLAGS[w] = styleFlags;
        USED[w] = t;
        VALUE[w] = value;
        return value;
    }

    private static boolean matches(int i, Object font, Object text, float x, float y,
                                   int color, int background, int flags) {
        // Floats are compared with ==, so a NaN coordinate never matches and is prepared afresh on
        // every call.
        return TEXT[i] == text && FONT[i] == font && X[i] == x && Y[i] == y
                && COLOR[i] == color && BACKGROUND[i] == background
                && FLAGS[i] == flags;
    }

    /** True if any codepoint has an obfuscated style (its look changes over time, so it must not be cached). */
    private static boolean obfuscated(class_5481 text) {
        return !text.accept((_i, style, _c) -> !style.method_10987());
    }

    /** Drops every memoised prepared text element. */
    public static void clear() {
        // X, Y, colors, flags and USED keep their old values; this is harmless because a null TEXT
        // entry never matches a non-null text.
        Arrays.fill(TEXT, null);
        Arrays.fill(FONT, null);
        Arrays.fill(VALUE, null);
    }
}
