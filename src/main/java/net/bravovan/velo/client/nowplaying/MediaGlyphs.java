package net.bravovan.velo.client.nowplaying;

import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;

/**
 * Small vector glyphs for the media strip, built from the filled quads, rounded rects, circles,
 * lines and arcs that {@link VeloDraw} provides.
 */
public final class MediaGlyphs {
    private MediaGlyphs() {
    }

    /**
     * The triangle spans 0.86 of s and starts 0.42 of that width left of cx, so it sits a little
     * left of centre; for s = 10 it runs from cx - 3.6 to cx + 5.0.
     */
    public static void play(class_332 context, float cx, float cy, float s, int color) {
        float h = s / 2f;
        float w = s * 0.86f;
        float left = cx - w * 0.42f;
        VeloDraw.fillQuad(context, left, cy - h, left + w, cy, left + w, cy, left, cy + h, color);
    }

    /**
     * Two bars 0.3 s wide with a 0.2 s gap, so the pair is 0.8 s wide and centred on cx.
     */
    public static void pause(class_332 context, float cx, float cy, float s, int color) {
        float bw = s * 0.3f;
        float gap = s * 0.2f;
        VeloDraw.fillRounded(context, cx - gap / 2f - bw, cy - s / 2f, bw, s, bw * 0.35f, color);
        VeloDraw.fillRounded(context, cx + gap / 2f, cy - s / 2f, bw, s, bw * 0.35f, color);
    }

    /** Two triangles and a bar; {@code dir} is +1 forward, -1 back. */
    public static void skip(class_332 context, float cx, float cy, float s, int dir, int color) {
        float h = s / 2f;
        float tw = s * 0.42f;
        // The first triangle starts one triangle width behind cx, so both triangles end at cx +
        // dir * tw, where the bar is placed.
        float start = cx - dir * tw;
        for (int i = 0; i < 2; i++) {
            float a = start + dir * tw * i;
            VeloDraw.fillQuad(context, a, cy - h, a + dir * tw, cy, a + dir * tw, cy, a, cy + h, color);
        }
        float bar = s * 0.16f;
        // The bar sits past the triangle tips: right of them going forward, and left of the back
        // triangles going back, which is why the bar width is subtracted there.
        float bx = dir > 0 ? cx + tw : cx - tw - bar;
        VeloDraw.fillRounded(context, bx, cy - h, bar, s, bar / 2f, color);
    }

    /**
     * Speaker glyph: a box and a cone on the left, then a cross when muted, or one wave, plus a
     * second one above 45% volume.
     */
    public static void volume(class_332 context, float cx, float cy, float s, double level, int color) {
        float left = cx - s * 0.5f;
        float boxH = s * 0.36f;
        VeloDraw.fillRounded(context, left, cy - boxH / 2f, s * 0.22f, boxH, 0.6f, color);
        VeloDraw.fillQuad(context, left + s * 0.2f, cy - boxH / 2f, left + s * 0.48f, cy - s * 0.44f,
                left + s * 0.48f, cy + s * 0.44f, left + s * 0.2f, cy + boxH / 2f, color);
        float wx = left + s * 0.5f;
        // A small threshold rather than zero, so a volume that rounds to nothing still shows the
        // muted cross.
        if (level <= 0.001) {
            // Line width is floored at one pixel so small glyphs stay visible.
            VeloDraw.line(context, wx + s * 0.08f, cy - s * 0.18f, wx + s * 0.44f, cy + s * 0.18f, Math.max(1f, s * 0.11f), color);
            VeloDraw.line(context, wx + s * 0.08f, cy + s * 0.18f, wx + s * 0.44f, cy - s * 0.18f, Math.max(1f, s * 0.11f), color);
            return;
        }
        // Both waves are 90-degree arcs starting at 45 degrees around the same centre; only the
        // radius differs.
        float t = Math.max(1f, s * 0.1f);
        VeloDraw.strokeArc(context, wx - s * 0.06f, cy, s * 0.22f, t, 45f, 90f, color);
        if (level > 0.45) {
            VeloDraw.strokeArc(context, wx - s * 0.06f, cy, s * 0.42f, t, 45f, 90f, color);
        }
    }

    /**
     * A note: the head is a filled circle, the stem a rounded rect, and the flag a thick line from
     * the top of the stem.
     */
    public static void note(class_332 context, float cx, float cy, float s, int color) {
        float head = s * 0.2f;
        VeloDraw.fillCircle(context, cx - s * 0.16f, cy + s * 0.28f, head, color);
        // The stem's left edge is placed inside the head's right edge so the two shapes overlap
        // without a gap.
        VeloDraw.fillRounded(context, cx - s * 0.16f + head - s * 0.08f, cy - s * 0.42f, s * 0.1f, s * 0.72f, 0.5f, color);
        VeloDraw.line(context, cx - s * 0.16f + head - s * 0.04f, cy - s * 0.38f, cx + s * 0.3f, cy - s * 0.2f, Math.max(1f, s * 0.12f), color);
    }

    /**
     * Three small animated bars scaled by {@code energy}. Each bar's height is the product of two
     * sines with its own speed and phase. Returns the total width drawn.
     */
    public static float equalizer(class_332 context, float x, float bottom, float h, float energy, int color) {
        // Driven by wall time rather than frames, so the animation speed does not depend on frame
        // rate.
        double t = System.nanoTime() / 1_000_000_000.0;
        float bw = Math.max(1.5f, h * 0.22f);
        float gap = bw * 0.7f;
        double[] speed = {7.1, 9.7, 5.9};
        double[] phase = {0.0, 1.7, 3.1};
        for (int i = 0; i < 3; i++) {
            // The second sine runs at 0.37 of the first's speed, so the product drifts instead of
            // repeating a plain beat; the result stays in 0..1.
            double wave = 0.5 + 0.5 * Math.sin(t * speed[i] + phase[i]) * Math.sin(t * speed[i] * 0.37 + phase[i] * 2);
            // Bars never drop below 22% of h, so a silent or zero-energy strip still shows three
            // stubs.
            float bh = (float) (h * (0.22 + 0.78 * Math.abs(wave) * energy));
            VeloDraw.fillRounded(context, x + i * (bw + gap), bottom - bh, bw, bh, bw / 2f, color);
        }
        // For h = 10 the bars are 2.2 wide with 1.54 gaps: 9.68 in total.
        return bw * 3 + gap * 2;
    }
}
