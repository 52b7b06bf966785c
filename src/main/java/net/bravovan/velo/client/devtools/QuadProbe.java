package net.bravovan.velo.client.devtools;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;

/**
 * Dev-only quad submit probe, enabled by {@code -Dvelo.quadProbe}. Counts per submit context: how
 * many submits vs how many quads they carry, cutout vs translucent quads, how often consecutive
 * quads switch blending, glint submits, and how often a submit's first quad was also seen last
 * frame.
 *
 * <p>Logs per-frame averages every 5 s into the client log.
 */
@Environment(EnvType.CLIENT)
public final class QuadProbe {

    private QuadProbe() {}

    /** Set by {@code -Dvelo.quadProbe}; {@link #frame()} does nothing without it. */
    public static final boolean ON = Boolean.getBoolean("velo.quadProbe");

    /** context -> [submits, quads, cutoutQuads, translQuads, switches, glintSubmits, firstSeenLastFrame]. */
    private static final Map<String, long[]> STATS = new TreeMap<>();

    /**
     * Identity sets, so "seen last frame" means the same quad object, not an equal one.
     */
    private static Set<Object> last = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Set<Object> now = Collections.newSetFromMap(new IdentityHashMap<>());
    private static long frames;
    private static long lastLog;

    /** Frame boundary: swaps the "seen last frame" sets and logs every 5 s. */
    public static void frame() {
        if (!ON) return;
        frames++;
        Set<Object> swap = last;
        last = now;
        now = swap;
        // After the swap, `last` holds the previous frame's first quads and `now` starts empty.
        now.clear();
        long t = System.nanoTime();
        // The first call logs immediately because lastLog starts at 0.
        if (t - lastLog > 5_000_000_000L) {
            lastLog = t;
            StringBuilder sb = new StringBuilder("Velo quad probe per frame:");
            for (Map.Entry<String, long[]> e : STATS.entrySet()) {
                long[] v = e.getValue();
                // Guards against dividing by zero frames.
                double f = Math.max(1, frames);
                sb.append(
                        String.format(
                                Locale.ROOT,
                                " | %s %.1f submits %.0f quads (cutout %.0f transl %.0f) switches %.1f glint %.1f, first quad seen last frame %.0f%%",
                                e.getKey(),
                                v[0] / f,
                                v[1] / f,
                                v[2] / f,
                                v[3] / f,
                                v[4] / f,
                                v[5] / f,
                                100.0 * v[6] / Math.max(1, v[0])));
            }
            BravoVan.LOGGER.info(sb.toString());
            // Averages cover only the last interval, since stats reset with the frame count.
            STATS.clear();
            frames = 0;
        }
    }

    /** One submit: its quads, per-quad blending, and whether it draws glint. */
    public static void submit(String context, List<?> quads, boolean[] blendedPerQuad, boolean glint) {
        // Unlike frame(), this does not check ON; callers must gate it.
        long[] v = STATS.computeIfAbsent(context, k -> new long[7]);
        v[0]++; // submits
        v[1] += quads.size();
        int switches = 0;
        // Cutout/translucent counts follow the flags array, which may differ in length from the
        // quad list.
        for (int i = 0; i < blendedPerQuad.length; i++) {
            if (blendedPerQuad[i]) v[3]++;
            else v[2]++;
            if (i > 0 && blendedPerQuad[i] != blendedPerQuad[i - 1]) switches++;
        }
        v[4] += switches;
        if (glint) v[5]++;
        if (!quads.isEmpty()) {
            Object first = quads.get(0);
            if (last.contains(first)) v[6]++;
            now.add(first);
        }
    }
}
