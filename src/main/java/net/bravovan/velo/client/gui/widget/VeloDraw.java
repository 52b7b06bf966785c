package net.bravovan.velo.client.gui.widget;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * Vector shapes for the menus: rounded panels, strokes, circles, arcs, lines
 * and gradients, tessellated into solid-colour quads and handed to
 * {@link VeloShapeElement}. Fills get a soft edge ("feather") a fraction of a
 * pixel wide so curves look smooth at any GUI scale.
 *
 * <p>Between {@link #beginBatch()} and {@link #endBatch(class_332)} the quads
 * of all calls are collected and submitted as one element. While a
 * {@link Sink} is set with {@link #capture(Sink, float, float)}, quads go to
 * the sink instead of the screen.
 */
@Environment(EnvType.CLIENT)
public final class VeloDraw {

    /** Receives packed quads: eight floats and four colours per quad. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Sink {
        /**
         * The arrays are the drawer's own buffers: only the first count quads are valid (count*8
         * floats, count*4 colours), and the next shape drawn overwrites them.
         */
        void accept(float[] xy, int[] colors, int count);
    }

    private static final float DEFAULT_FEATHER = 0.5F;

    /**
     * 512 floats and 256 colours hold 64 quads; both arrays grow together, so xy is always twice
     * as long as colors.
     */
    private static float[] xy = new float[512];
    private static int[] colors = new int[256];
    private static int quads;
    /**
     * Bounding box of the quads collected since the last flush; the first quad after a flush
     * resets it.
     */
    private static float minX, minY, maxX, maxY;
    private static boolean batching;
    private static Sink sink;
    private static float feather = DEFAULT_FEATHER;
    private static float pixelsPerUnit = 1.0F;

    private VeloDraw() {
    }

    // ---- batching and capture ----

    /** Collects every following shape until {@link #endBatch}. */
    public static void beginBatch() {
        // Batches don't nest: a second beginBatch changes nothing, and the first endBatch submits
        // everything.
        batching = true;
    }

    /** Submits what was collected since {@link #beginBatch()} as one element. */
    public static void endBatch(class_332 context) {
        // Must be cleared before flushing, or flush would return early and keep the quads.
        batching = false;
        flush(context);
    }

    /** Sends shapes to {@code target} instead of the screen; null goes back to the screen. */
    public static void capture(Sink target, float edge) {
        capture(target, edge, 1.0F);
    }

    /**
     * Sends shapes to {@code target} instead of the screen, with {@code edge} as the soft-edge
     * width and {@code pxPerUnit} the size one unit has when the shapes are shown (so curves get
     * enough segments). A null target goes back to drawing on the screen.
     */
    public static void capture(Sink target, float edge, float pxPerUnit) {
        sink = target;
        // A null target restores the defaults whatever edge is given; a negative edge becomes 0,
        // which turns the feather ring off.
        feather = target == null ? DEFAULT_FEATHER : Math.max(0.0F, edge);
        // Kept above zero so segments() never sees a zero or negative size.
        pixelsPerUnit = target == null ? 1.0F : Math.max(0.01F, pxPerUnit);
    }

    // ---- rectangles ----

    public static void fillRounded(class_332 context, float x, float y, float w, float h, float r, int argb) {
        fillRoundedGradient(context, x, y, w, h, r, argb, argb);
    }

    /** A rounded rectangle whose colour runs from {@code top} to {@code bottom}. */
    public static void fillRoundedGradient(class_332 context, float x, float y, float w, float h, float r,
                                           int top, int bottom) {
        // Skipped only when both colours are fully transparent.
        if (w <= 0 || h <= 0 || ((top | bottom) >>> 24) == 0) return;
        // The filled outline and the feathered one use the same radii, so they have the same point
        // count and ring() can pair them.
        float[] pts = roundedOutline(x, y, w, h, r, r, 0.0F);
        fan(pts, x + w / 2.0F, y + h / 2.0F, y, h, top, bottom);
        if (feather > 0) {
            float[] out = roundedOutline(x, y, w, h, r, r, feather);
            // The feather ring lies outside the shape and fades to zero alpha over feather pixels.
            ring(pts, out, y, h, top, bottom, true);
        }
        flush(context);
    }

    /** A rectangle with only its top corners rounded. */
    public static void fillRoundedTop(class_332 context, float x, float y, float w, float h, float r, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // A bottom radius of 0 makes the bottom corners zero-length arcs, whose fan quads have no
        // area. This shape gets no feather.
        float[] pts = roundedOutline(x, y, w, h, r, 0.0F, 0.0F);
        fan(pts, x + w / 2.0F, y + h / 2.0F, y, h, argb, argb);
        flush(context);
    }

    public static void strokeRounded(class_332 context, float x, float y, float w, float h, float r, int argb) {
        strokeRounded(context, x, y, w, h, r, 1.0F, argb);
    }

    /** An outline {@code width} wide lying inside the rounded rectangle. */
    public static void strokeRounded(class_332 context, float x, float y, float w, float h, float r, float width,
                                     int argb) {
        if (w <= 0 || h <= 0 || width <= 0 || (argb >>> 24) == 0) return;
        float[] outer = roundedOutline(x, y, w, h, r, r, 0.0F);
        // The inset is capped at half the shorter side so the inner outline can't turn inside out;
        // w=10, h=4, width=3 gives an inset of 2.
        float[] inner = roundedOutline(x, y, w, h, r, r, -Math.min(width, Math.min(w, h) / 2.0F));
        // No fade: the stroke is solid from edge to edge.
        ring(outer, inner, y, h, argb, argb, false);
        flush(context);
    }

    /** A one-pixel outline along the inside of the rectangle. */
    public static void strokeRect(class_332 context, float x, float y, float w, float h, int argb) {
        if (w <= 0 || h <= 0) return;
        // The side strips run from y+1 over h-2 pixels so the corners aren't covered twice, which
        // would darken translucent colours. With h=1 they have no height and rect() skips them.
        rect(x, y, w, 1, argb, argb);
        rect(x, y + h - 1, w, 1, argb, argb);
        rect(x, y + 1, 1, h - 2, argb, argb);
        rect(x + w - 1, y + 1, 1, h - 2, argb, argb);
        flush(context);
    }

    /** A vertical gradient from {@code from} (top) to {@code to} (bottom). */
    public static void fillGradient(class_332 context, float x, float y, float w, float h, int from, int to) {
        if (w <= 0 || h <= 0) return;
        // Only the size is checked; a fully transparent gradient still adds a quad.
        rect(x, y, w, h, from, to);
        flush(context);
    }

    /**
     * A soft shadow under a rounded rectangle: solid under the shape (moved down by {@code dy}),
     * fading to nothing over {@code size} pixels around it.
     */
    public static void shadow(class_332 context, float x, float y, float w, float h, float r, float size, float dy,
                              int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        float sy = y + dy;
        float[] pts = roundedOutline(x, sy, w, h, r, r, 0.0F);
        fan(pts, x + w / 2.0F, sy + h / 2.0F, sy, h, argb, argb);
        // The shadow fades over size pixels instead of the feather width; a negative size counts
        // as 0.
        float[] out = roundedOutline(x, sy, w, h, r, r, Math.max(0.0F, size));
        ring(pts, out, sy, h, argb, argb, true);
        flush(context);
    }

    // ---- round shapes ----

    public static void fillCircle(class_332 context, float cx, float cy, float r, int argb) {
        if (r <= 0) return;
        // A square with a corner radius of half its side is a circle, and it gets the same feather
        // as the rounded fills.
        fillRounded(context, cx - r, cy - r, r * 2, r * 2, r, argb);
    }

    /** A pie slice; angles in degrees, 0 pointing right and growing clockwise. */
    public static void fillPie(class_332 context, float cx, float cy, float r, float startDeg, float sweepDeg,
                               int argb) {
        if (r <= 0 || sweepDeg == 0 || (argb >>> 24) == 0) return;
        // Segments scale with the share of a full turn, so a short arc gets fewer.
        int n = segments(r, Math.abs(sweepDeg));
        float[] pts = new float[(n + 1) * 2];
        for (int i = 0; i <= n; i++) {
            // Screen y grows downward, so a positive sweep turns clockwise.
            double a = Math.toRadians(startDeg + sweepDeg * i / n);
            pts[i * 2] = cx + (float) Math.cos(a) * r;
            pts[i * 2 + 1] = cy + (float) Math.sin(a) * r;
        }
        for (int i = 0; i < n; i++) {
            // Each slice is a triangle stored as a quad whose last two corners are the same point.
            quad(cx, cy, argb, pts[i * 2], pts[i * 2 + 1], argb,
                    pts[i * 2 + 2], pts[i * 2 + 3], argb, pts[i * 2 + 2], pts[i * 2 + 3], argb);
        }
        flush(context);
    }

    /** An arc {@code thick} wide centred on radius {@code r}; angles as in {@link #fillPie}. */
    public static void strokeArc(class_332 context, float cx, float cy, float r, float thick, float startDeg,
                                 float sweepDeg, int argb) {
        if (r <= 0 || thick <= 0 || sweepDeg == 0 || (argb >>> 24) == 0) return;
        float ro = r + thick / 2.0F;
        // A thickness of more than 2r clamps the inner radius to 0, which fills the middle.
        float ri = Math.max(0.0F, r - thick / 2.0F);
        // Counted on the outer radius so the outside edge stays smooth.
        int n = segments(ro, Math.abs(sweepDeg));
        for (int i = 0; i < n; i++) {
            double a0 = Math.toRadians(startDeg + sweepDeg * i / n);
            double a1 = Math.toRadians(startDeg + sweepDeg * (i + 1) / n);
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            quad(cx + c0 * ri, cy + s0 * ri, argb, cx + c0 * ro, cy + s0 * ro, argb,
                    cx + c1 * ro, cy + s1 * ro, argb, cx + c1 * ri, cy + s1 * ri, argb);
        }
        flush(context);
    }

    // ---- lines and glyphs ----

    /** A straight line {@code width} wide between two points. */
    public static void line(class_332 context, float x1, float y1, float x2, float y2, float width, int argb) {
        segment(x1, y1, x2, y2, width, argb);
        flush(context);
    }

    /** Any four-cornered shape, corners in drawing order. */
    public static void fillQuad(class_332 context, float x1, float y1, float x2, float y2, float x3, float y3,
                                float x4, float y4, int argb) {
        if ((argb >>> 24) == 0) return;
        quad(x1, y1, argb, x2, y2, argb, x3, y3, argb, x4, y4, argb);
        flush(context);
    }

    /** A magnifying glass centred on (cx, cy), {@code size} pixels across. */
    public static void searchGlyph(class_332 context, float cx, float cy, float size, int argb) {
        float r = size * 0.3F;
        float thick = Math.max(1.0F, size * 0.13F);
        float lx = cx - size * 0.1F;
        float ly = cy - size * 0.1F;
        // 0.7071 is cos 45°: d reaches the outer edge of the ring diagonally down and to the
        // right, where the handle starts.
        float d = (r + thick / 2.0F) * 0.7071F;
        float e = size * 0.5F * 0.7071F + size * 0.15F;
        // Forces a batch so the ring and the handle go out as one element. If the caller's batch
        // was already open, it stays open and nothing is submitted here.
        boolean own = !batching;
        batching = true;
        strokeArc(context, lx, ly, r, thick, 0.0F, 360.0F, argb);
        segment(lx + d, ly + d, cx + e, cy + e, thick, argb);
        batching = !own;
        flush(context);
    }

    /**
     * A right-pointing mark centred on (x, y), {@code size} pixels from centre to tip: kind 0 is
     * an open chevron of lines {@code thick} wide, kind 1 a solid triangle (a play mark).
     */
    public static void chevron(class_332 context, float x, float y, float size, float thick, int kind, int argb) {
        if (kind == 1) {
            float half = size * 0.5F;
            // The tip is at (x + size, y) and the back edge at x - half; any kind other than 1
            // draws the chevron.
            quad(x - half, y - size, argb, x + size, y, argb, x + size, y, argb, x - half, y + size, argb);
        } else {
            float half = size * 0.5F;
            segment(x - half, y - size, x + half, y, thick, argb);
            segment(x + half, y, x - half, y + size, thick, argb);
        }
        flush(context);
    }

    /** An X centred on (cx, cy) reaching {@code size} pixels out from the centre. */
    public static void cross(class_332 context, float cx, float cy, float size, float thick, int argb) {
        segment(cx - size, cy - size, cx + size, cy + size, thick, argb);
        segment(cx + size, cy - size, cx - size, cy + size, thick, argb);
        flush(context);
    }

    // ---- tessellation ----

    /** Curve segments for a radius, at least 2, finer for larger shapes on screen. */
    private static int segments(float r, float degrees) {
        float px = r * pixelsPerUnit;
        // A full circle gets between 8 and 96 segments. For r=4 px: round(4*2.2+6)=15, so a 90°
        // corner gets ceil(15*90/360)=4.
        int full = Math.max(8, Math.min(96, Math.round(px * 2.2F + 6)));
        return Math.max(2, (int) Math.ceil(full * degrees / 360.0F));
    }

    /**
     * Corner points of a rounded rectangle, clockwise from the top-left corner, grown by
     * {@code grow} pixels on every side (negative shrinks). {@code rTop}/{@code rBottom} are the
     * corner radii. The point count depends only on the radii, so a grown and an ungrown outline
     * of the same rectangle pair up point for point.
     */
    private static float[] roundedOutline(float x, float y, float w, float h, float rTop, float rBottom, float grow) {
        float max = Math.min(w, h) / 2.0F;
        rTop = Math.max(0.0F, Math.min(rTop, max));
        rBottom = Math.max(0.0F, Math.min(rBottom, max));
        // The count ignores grow, so grown and shrunk outlines match point for point. Square
        // corners are counted as radius 1.
        int n = segments(Math.max(Math.max(rTop, rBottom), 1.0F), 90.0F);
        x -= grow;
        y -= grow;
        w += grow * 2;
        h += grow * 2;
        // Shrinking past a radius leaves a square corner rather than a negative radius.
        float top = Math.max(0.0F, rTop + grow);
        float bottom = Math.max(0.0F, rBottom + grow);
        // Corner arcs: top-left, top-right, bottom-right, bottom-left, each with its start angle.
        float[][] corners = {
                {x + top, y + top, top, 180}, {x + w - top, y + top, top, 270},
                {x + w - bottom, y + h - bottom, bottom, 0}, {x + bottom, y + h - bottom, bottom, 90}};
        // n+1 points per corner, four corners, two floats per point.
        float[] pts = new float[(n + 1) * 4 * 2];
        int k = 0;
        for (float[] c : corners) {
            for (int i = 0; i <= n; i++) {
                double a = Math.toRadians(c[3] + 90.0 * i / n);
                pts[k++] = c[0] + (float) Math.cos(a) * c[2];
                pts[k++] = c[1] + (float) Math.sin(a) * c[2];
            }
        }
        return pts;
    }

    /** A fan from the centre over a closed outline, coloured by height between top and bottom. */
    private static void fan(float[] pts, float cx, float cy, float y, float h, int top, int bottom) {
        int n = pts.length / 2;
        int cc = shade(cy, y, h, top, bottom);
        for (int i = 0; i < n; i++) {
            // Wraps from the last point to the first to close the outline.
            int j = (i + 1) % n;
            float ax = pts[i * 2], ay = pts[i * 2 + 1], bx = pts[j * 2], by = pts[j * 2 + 1];
            // Each fan triangle is stored as a quad with its last corner repeated.
            quad(cx, cy, cc, ax, ay, shade(ay, y, h, top, bottom), bx, by, shade(by, y, h, top, bottom), bx, by,
                    shade(by, y, h, top, bottom));
        }
    }

    /** Quads between two outlines with the same point count; {@code fadeOut} clears the outer alpha. */
    private static void ring(float[] a, float[] b, float y, float h, int top, int bottom, boolean fadeOut) {
        int n = a.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            int ca = shade(a[i * 2 + 1], y, h, top, bottom);
            int cb = shade(a[j * 2 + 1], y, h, top, bottom);
            // Keeps the RGB and clears the alpha, so the colour fades out without shifting hue.
            int oa = fadeOut ? ca & 0x00FFFFFF : ca;
            int ob = fadeOut ? cb & 0x00FFFFFF : cb;
            // The corners go a_i, b_i, b_j, a_j, so each quad winds around its part of the strip.
            quad(a[i * 2], a[i * 2 + 1], ca, b[i * 2], b[i * 2 + 1], oa, b[j * 2], b[j * 2 + 1], ob,
                    a[j * 2], a[j * 2 + 1], cb);
        }
    }

    private static int shade(float py, float y, float h, int top, int bottom) {
        // Solid fills and zero heights skip the interpolation. Feather points above or below the
        // shape give a fraction outside 0..1.
        return top == bottom || h <= 0 ? top : VeloAnim.lerpArgb(top, bottom, (py - y) / h);
    }

    private static void rect(float x, float y, float w, float h, int top, int bottom) {
        if (w <= 0 || h <= 0) return;
        // The top colour goes on the upper corners and the bottom colour on the lower ones.
        quad(x, y, top, x, y + h, bottom, x + w, y + h, bottom, x + w, y, top);
    }

    /** A line as one quad; lines thinner than a pixel are drawn a pixel wide and fainter. */
    private static void segment(float x1, float y1, float x2, float y2, float width, int argb) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length line has no direction, and len is divided by below.
        if (len < 1.0E-4F || width <= 0 || (argb >>> 24) == 0) return;
        if (width < 1.0F) {
            // A width of 0.5 at alpha 0xFF becomes round(255*0.5)=128, or 0x80, at a width of one
            // pixel.
            argb = (Math.round((argb >>> 24) * width) << 24) | (argb & 0x00FFFFFF);
            width = 1.0F;
        }
        // Half the width along the line's perpendicular.
        float nx = -dy / len * width / 2.0F, ny = dx / len * width / 2.0F;
        quad(x1 + nx, y1 + ny, argb, x2 + nx, y2 + ny, argb, x2 - nx, y2 - ny, argb, x1 - nx, y1 - ny, argb);
    }

    private static void quad(float x1, float y1, int c1, float x2, float y2, int c2,
                             float x3, float y3, int c3, float x4, float y4, int c4) {
        // Checking xy is enough because colors is always half its length. Doubling keeps growth to
        // a few copies.
        if (quads * 8 + 8 > xy.length) {
            xy = Arrays.copyOf(xy, xy.length * 2);
            colors = Arrays.copyOf(colors, colors.length * 2);
        }
        // The first quad seeds the bounds, so stale bounds from the previous flush are dropped.
        if (quads == 0) {
            minX = maxX = x1;
            minY = maxY = y1;
        }
        int o = quads * 8;
        xy[o] = x1; xy[o + 1] = y1; xy[o + 2] = x2; xy[o + 3] = y2;
        xy[o + 4] = x3; xy[o + 5] = y3; xy[o + 6] = x4; xy[o + 7] = y4;
        for (int i = 0; i < 8; i += 2) {
            minX = Math.min(minX, xy[o + i]);
            maxX = Math.max(maxX, xy[o + i]);
            minY = Math.min(minY, xy[o + i + 1]);
            maxY = Math.max(maxY, xy[o + i + 1]);
        }
        int c = quads * 4;
        colors[c] = c1; colors[c + 1] = c2; colors[c + 2] = c3; colors[c + 3] = c4;
        quads++;
    }

    /** Hands the collected quads on, unless a batch is open. */
    private static void flush(class_332 context) {
        // Inside a batch the quads keep piling up. The count is cleared before handing on, so a
        // sink that draws again starts from an empty buffer.
        if (batching || quads == 0) return;
        int count = quads;
        quads = 0;
        if (sink != null) {
            sink.accept(xy, colors, count);
            return;
        }
        // The bounds are rounded outward so the element covers every partly touched pixel.
        VeloShapeElement.submit(context, xy, colors, count,
                (int) Math.floor(minX), (int) Math.floor(minY), (int) Math.ceil(maxX), (int) Math.ceil(maxY));
    }
}
