package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Small animation helpers shared by the widgets: colour blends and eased steps. */
@Environment(EnvType.CLIENT)
public final class VeloAnim {

    private VeloAnim() {
    }

    /** Blends two ARGB colours channel by channel; {@code t} is clamped to 0..1. */
    public static int lerpArgb(int a, int b, float t) {
        if (t <= 0.0F) return a;
        if (t >= 1.0F) return b;
        int out = 0;
        // All four bytes blend separately, alpha included. The unsigned shift keeps the alpha byte
        // from sign-extending.
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            // For example, halfway from 0x00FFFFFF to 0x40FFFFFF gives 0x20FFFFFF.
            out |= (Math.round(ca + (cb - ca) * t) & 0xFF) << shift;
        }
        return out;
    }

    /** Moves {@code cur} toward {@code target} by at most {@code rate}, landing exactly on it. */
    public static float step(float cur, float target, float rate) {
        // Clamped so it never overshoots the target.
        if (cur < target) return Math.min(target, cur + rate);
        if (cur > target) return Math.max(target, cur - rate);
        return target;
    }
}
