package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Collapses dense TNT chains by visual area: when enough explosions landed nearby in the
 * last second and one of them drew its full effect very recently, the next one's effect
 * is skipped.
 */
@Environment(EnvType.CLIENT)
public final class ExplosionMerge {
    public static final boolean ON = !"false".equals(System.getProperty("velo.explosionMerge"));

    private static final double RADIUS = 4;
    private static final long RATE_TICKS = 20;          // "dense" = at least 6 plumes/second...
    private static final int MIN_RATE = 6;
    private static final long WINDOW_TICKS = 8;         // ...and a full one landed this recently
    private static final int MAX = 128;

    // Ring buffer of recent explosions.
    private static final double[] X = new double[MAX], Y = new double[MAX], Z = new double[MAX];
    private static final long[] AT = new long[MAX];
    private static final boolean[] FULL = new boolean[MAX];
    private static int next;

    public static long merged, kept;

    private ExplosionMerge() {}

    /** Decide whether this explosion's effect should be skipped. */
    public static boolean merge(double x, double y, double z, long gameTime) {
        if (!ON || !TntOptimizerModule.mergeExplosions()) return false;
        int recent = 0;
        boolean denseRecent = false;
        for (int i = 0; i < MAX; i++) {
            long age = gameTime - AT[i];
            // Slots with time 0 are empty. Negative ages, for example after the game time goes
            // back, are ignored rather than counted.
            if (AT[i] == 0 || age < 0 || age >= RATE_TICKS) continue;
            double dx = X[i] - x, dy = Y[i] - y, dz = Z[i] - z;
            if (dx * dx + dy * dy + dz * dz > RADIUS * RADIUS) continue;
            recent++;
            // Only explosions whose effects were drawn count as recent full ones, so a merged
            // chain still needs a kept plume every 8 ticks.
            if (FULL[i] && age < WINDOW_TICKS) denseRecent = true;
        }
        // This explosion counts towards the rate too.
        boolean merge = recent >= MIN_RATE - 1 && denseRecent;

        // A time of 0 marks an empty slot.
        X[next] = x; Y[next] = y; Z[next] = z; AT[next] = gameTime == 0 ? 1 : gameTime;
        FULL[next] = !merge;
        // Once 128 entries are stored, the oldest slot is overwritten regardless of its age.
        next = (next + 1) % MAX;
        if (merge) merged++; else kept++;
        return merge;
    }
}
