package net.bravovan.velo.client.cosmetics.capeart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image to Minecraft cape texture conversion: recognizes cape layouts, places
 * plain pictures on the cloak and elytra, and encodes the result as PNG or
 * animated GIF.
 */
public final class CapeArt {

    public static final int LAYOUT_WIDTH = 64;
    public static final int LAYOUT_HEIGHT = 32;

    /** Largest layout width (2048 x 1024, HD 32x). */
    public static final int MAX_WIDTH = LAYOUT_WIDTH * 32;

    /** Largest layout width for animated capes. */
    public static final int MAX_ANIMATED_WIDTH = LAYOUT_WIDTH * 16;

    /** Most frames an animated cape keeps. */
    public static final int MAX_FRAMES = 128;

    /** Pixel budget of the cape region summed over all frames of an animation. */
    public static final long MAX_ANIMATED_REGION_PIXELS = 24L << 20;

    /** Frames an animation of the given layout width may keep. */
    public static int maxFrames(int width) {
        // Region of one frame: the cloak area is 22 x 17 layout units, so for width 1024 it is 352
        // x 272 = 95744 pixels. 24 MiB divided by that keeps 175 frames, which is then capped at
        // MAX_FRAMES.
        long region = (long) (width * 22 / LAYOUT_WIDTH) * (width / 2 * 17 / LAYOUT_HEIGHT);
        // The inner max(1, ...) guards against a zero region for widths under 64; the result is
        // never below one frame.
        return (int) Math.max(1, Math.min(MAX_FRAMES, MAX_ANIMATED_REGION_PIXELS / Math.max(1, region)));
    }

    /** Upload limit: encoded bytes of one uploaded file. */
    public static final int MAX_UPLOAD_BYTES = 15663104;

    private CapeArt() {
    }

    // ---- picture ----

    /** ARGB8888 raster. */
    public record Picture(int[] argb, int width, int height) {
        public int at(int x, int y) {
            return this.argb[y * this.width + x];
        }

        public static Picture of(BufferedImage image) {
            int w = image.getWidth();
            int h = image.getHeight();
            return new Picture(image.getRGB(0, 0, w, h, null, 0, w), w, h);
        }

        public BufferedImage toImage() {
            BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, this.width, this.height, this.argb, 0, this.width);
            return image;
        }
    }

    public enum Kind {
        TEMPLATE,   // cloak texture in the standard 2:1 layout (used as-is)
        COMBINED,   // square texture with cloak and elytra (used as-is)
        OPTIFINE,   // 46:22 OptiFine cloak, fitted into the layout
        REGION,     // cropped cape texture (22:17), fitted into the layout
        IMAGE       // a picture to place on the cloak face / a wing
    }

    /** What a decoded source represents and the title to show for it. */
    public record Detection(Kind kind, String title, String detail, boolean pixelArt) {
        public boolean isCape() {
            return this.kind != Kind.IMAGE;
        }
    }

    // ---- detection ----

    // Layout regions (x, y, w, h in 64 x 32 units) a cape texture leaves unused.
    private static final int[][] UNUSED = {{46, 0, 18, 32}, {0, 17, 22, 15}, {22, 22, 24, 10}};

    // The cloak's outside face (x, y, w, h in 64 x 32 units).
    private static final int[] OUTSIDE = {1, 1, 10, 16};

    /** Key used for transparent edge pixels in the border color counts. */
    private static final int TRANSPARENT_BORDER = 0xFFFFFFFF;

    /**
     * Identifies a cape or classifies a plain picture: standard template (2:1),
     * cloak + own elytra texture (square), OptiFine (46:22) and cropped cape
     * textures (22:17).
     */
    public static Detection detect(Picture p) {
        boolean pixelArt = isPixelArt(p);
        int w = p.width();
        int h = p.height();
        if (w < 22 || h < 17) {
            return new Detection(Kind.IMAGE, "Tiny picture",
                    w + " x " + h + " is too small to be a cloak texture - it will be scaled up.", true);
        }
        // The template check comes before the OptiFine and region checks. A 2:1 or square image
        // that really is laid out as a cape must not be refitted.
        if (w == h * 2 && looksLikeTemplate(p, 0, w / 64.0)) {
            return new Detection(Kind.TEMPLATE, "Cloak texture",
                    sizeName(w) + " cloak in the standard layout - ready to use, elytra included.", pixelArt);
        }
        if (w == h && looksLikeTemplate(p, 0, w / 64.0)) {
            return new Detection(Kind.COMBINED, "Cloak + elytra texture",
                    sizeName(w) + " cloak with its own elytra texture below - ready to use.", pixelArt);
        }
        // The tolerance check allows rounding in odd sizes. For example, 92 x 44 gives |2024 -
        // 2024| = 0, and a 1 or 2 pixel miss still passes.
        if (Math.abs(w * 22 - h * 46) <= Math.max(2, w / 23) && outsideCovered(p, w / 46.0)) {
            return new Detection(Kind.OPTIFINE, "OptiFine cloak",
                    "An OptiFine-style cloak (" + w + " x " + h + ") - it will be fitted into the standard layout.", pixelArt);
        }
        if (Math.abs(w * 17 - h * 22) <= Math.max(2, w / 22)
                && outsideCovered(p, w / 22.0)) {
            return new Detection(Kind.REGION, "Cloak texture",
                    "A cropped cloak texture (" + w + " x " + h + ") - it will be fitted into the standard layout.", pixelArt);
        }
        String why = w == h * 2 ? "It has a cloak's 2:1 shape, but its layout isn't a cloak's" : "Not a cloak texture";
        return new Detection(Kind.IMAGE, "Picture", why + " - pick how it should sit on your cloak.", pixelArt);
    }

    private static String sizeName(int width) {
        int scale = Math.max(1, Math.round(width / (float) LAYOUT_WIDTH));
        if (scale > 32) return "HD (" + width + " x " + (width / 2) + ", used at 2048 x 1024)";
        return scale <= 1 ? "Classic (64 x 32)" : "HD " + scale + "x (" + width + " x " + (width / 2) + ")";
    }

    private static boolean outsideCovered(Picture p, double unit) {
        return opaqueFraction(p, unit, OUTSIDE) > 0.6;
    }

    private static boolean looksLikeTemplate(Picture p, int originY, double unit) {
        if (opaqueFraction(p, unit, OUTSIDE) < 0.6) return false;
        List<Integer> unused = new ArrayList<>();
        for (int[] r : UNUSED) sample(p, unit, r, unused);
        int transparent = 0;
        Map<Integer, Integer> counts = new HashMap<>();
        for (int c : unused) {
            // Alpha below 16 counts as transparent here, while opaqueFraction needs alpha of 128
            // or more. Near-transparent pixels count as neither.
            if (c >>> 24 < 16) transparent++;
            else counts.merge(quantize(c), 1, Integer::sum);
        }
        // This check is reached only when no sample was taken, which a picture of at least 22 x 17
        // should not produce. It also keeps the 0.92 ratios below from passing on an empty list.
        if (unused.isEmpty()) return false;
        // Unused regions that are (almost) fully transparent or one flat color
        // mark a template.
        if (transparent >= unused.size() * 0.92) return true;
        // The most common quantized color of the opaque unused samples, or 0 when all of them are
        // transparent.
        int dominant = counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(0);
        int flat = transparent;
        for (int c : unused) if (c >>> 24 >= 16 && near(quantize(c), dominant)) flat++;
        if (flat < unused.size() * 0.92) return false;
        // ... and the outside reads differently, or a plain flat picture would
        // pass for a template.
        List<Integer> outside = new ArrayList<>();
        sample(p, unit, OUTSIDE, outside);
        int same = 0;
        for (int c : outside) if (c >>> 24 >= 16 && near(quantize(c), dominant)) same++;
        // If 70% or more of the outside face matches the unused-region color, the image is treated
        // as a flat picture rather than a template.
        return same < outside.size() * 0.7;
    }

    /** Samples one layout region on a grid of roughly 32 x 32 points. */
    private static void sample(Picture p, double unit, int[] r, List<Integer> out) {
        int x0 = (int) Math.floor(r[0] * unit), y0 = (int) Math.floor(r[1] * unit);
        int x1 = Math.min(p.width(), (int) Math.ceil((r[0] + r[2]) * unit));
        int y1 = Math.min(p.height(), (int) Math.ceil((r[1] + r[3]) * unit));
        // The step size keeps each region to about 32 x 32 samples whatever the resolution.
        // Regions narrower than 32 pixels are sampled on every pixel.
        int stepX = Math.max(1, (x1 - x0) / 32), stepY = Math.max(1, (y1 - y0) / 32);
        for (int y = y0; y < y1; y += stepY) for (int x = x0; x < x1; x += stepX) out.add(p.at(x, y));
    }

    private static double opaqueFraction(Picture p, double unit, int[] r) {
        List<Integer> px = new ArrayList<>();
        sample(p, unit, r, px);
        if (px.isEmpty()) return 0;
        long opaque = px.stream().filter(c -> c >>> 24 >= 128).count();
        return (double) opaque / px.size();
    }

    /** Drops alpha and the 3 low bits of each color channel for loose color comparisons. */
    private static int quantize(int c) {
        return c & 0xF8F8F8;
    }

    private static boolean near(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        // Colors count as near when their squared RGB distance is at most 784, that is a distance
        // of 28. Since both colors are quantized first, each channel differs in steps of 8.
        return dr * dr + dg * dg + db * db <= 28 * 28;
    }

    /**
     * Pixel art if small (up to 128 x 128), or if it has few distinct opaque
     * colors: at most 48 on a grid of about 4096 samples.
     */
    public static boolean isPixelArt(Picture p) {
        if (p.width() <= 128 && p.height() <= 128) return true;
        Set<Integer> colors = new HashSet<>();
        // The step is chosen so that about 4096 points are sampled. For a 1024 x 1024 image the
        // step is 16, which gives 64 x 64 samples.
        int step = Math.max(1, (int) Math.sqrt((double) p.width() * p.height() / 4096.0));
        for (int y = 0; y < p.height(); y += step)
            for (int x = 0; x < p.width(); x += step) {
                int c = p.at(x, y);
                // The scan stops as soon as the 49th distinct opaque color is seen, so a photo is
                // usually rejected early.
                if (c >>> 24 >= 16 && colors.add(c & 0xFFFFFF) && colors.size() > 48) return false;
            }
        return true;
    }

    /** Fits a recognized cape into the standard layout; one already in it passes through untouched. */
    public static Picture normalize(Picture p, Detection d) {
        return normalize(p, d, MAX_WIDTH);
    }

    /** As {@link #normalize(Picture, Detection)}, with the layout width capped at {@code maxWidth}. */
    public static Picture normalize(Picture p, Detection d, int maxWidth) {
        int w = p.width();
        int h = p.height();
        double unit = switch (d.kind()) {
            case OPTIFINE -> w / 46.0;                                           // 46 x 22
            case REGION -> w / 22.0;                                             // 22 x 17
            default -> w / (double) CapeArt.LAYOUT_WIDTH;
        };
        // The scale is an integer multiple of the 64 x 32 layout. It is never below 1 and never
        // above maxWidth / 64, so a 2048-wide cap allows at most 32x.
        int scale = Math.max(1, Math.min(maxWidth / LAYOUT_WIDTH, (int) Math.round(unit)));
        int outW = LAYOUT_WIDTH * scale;
        int outH = d.kind() == Kind.COMBINED ? outW : outW / 2;
        // Only TEMPLATE and COMBINED sources can pass through unchanged. OPTIFINE and REGION are
        // always rescaled, because their source never has the layout's full width.
        if (d.kind() != Kind.OPTIFINE && d.kind() != Kind.REGION && outW == w && outH == h) return p;

        int[] out = new int[outW * outH];
        // The source is scaled (nearest neighbour) into the layout's top-left corner.
        double coverW = d.kind() == Kind.OPTIFINE ? 46.0 :
                d.kind() == Kind.REGION ? 22.0 : LAYOUT_WIDTH;
        double coverH = d.kind() == Kind.OPTIFINE ? 22.0 :
                d.kind() == Kind.REGION ? 17.0 : d.kind() == Kind.COMBINED ? LAYOUT_WIDTH : LAYOUT_HEIGHT;
        // An OPTIFINE source at scale 2 covers 92 x 44 in a 128 x 64 layout. Pixels outside that
        // cover stay transparent (0).
        int destW = (int) Math.round(coverW * scale);
        int destH = (int) Math.round(coverH * scale);
        for (int y = 0; y < Math.min(destH, outH); y++) {
            // The mapping is nearest neighbour. The min(h - 1) clamp stops the rounding of h /
            // destH from stepping one row past the source.
            int sy = Math.min(h - 1, (int) (y * (h / (double) destH)));
            for (int x = 0; x < Math.min(destW, outW); x++) {
                int sx = Math.min(w - 1, (int) (x * (w / (double) destW)));
                out[y * outW + x] = p.at(sx, sy);
            }
        }
        return new Picture(out, outW, outH);
    }

    // ---- conversion (source image -> template cape texture) ----

    public enum Fit {FILL, FIT, STRETCH}

    public record Options(Fit fit, double zoom, double panX, double panY, int background, int scale,
                          boolean pixelArt, boolean elytra, boolean artInside) {
        public static Options defaults(Detection detection, Picture picture) {
            // Small pixel art is rendered at 4x; everything else is rendered at 16x.
            int scale = detection.pixelArt() && picture.width() <= 64 ? 4 : 16;
            // A picture with a solid or transparent border is fitted so the whole picture shows.
            // Otherwise it is cropped to fill the face.
            Fit fit = borderColor(picture) != null ? Fit.FIT : Fit.FILL;
            return new Options(fit, 1.0, 0.0, 0.0, 0x00000000, scale, detection.pixelArt(), true, false);
        }

        public Options withScale(int s) {
            return new Options(this.fit, this.zoom, this.panX, this.panY, this.background, s, this.pixelArt, this.elytra, this.artInside);
        }
    }

    /**
     * The background color for a picture: its solid border color if it has one,
     * otherwise its darkened average opaque color.
     */
    public static int autoBackground(Picture p) {
        Integer border = borderColor(p);
        // The TRANSPARENT_BORDER key is opaque white, so it is excluded here. Without that check,
        // a transparent edge would turn into a white background.
        if (border != null && border != TRANSPARENT_BORDER) return 0xFF000000 | border;
        int stepX = Math.max(1, p.width() / 64);
        int stepY = Math.max(1, p.height() / 64);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < p.height(); y += stepY)
            for (int x = 0; x < p.width(); x += stepX) {
                int c = p.at(x, y);
                if (c >>> 24 >= 128) {
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
            }
        // This fallback color is used when no sampled pixel has alpha of 128 or more.
        if (n == 0) return 0xFF1B1B22;
        return shade(0xFF000000 | ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n), 0.35);
    }

    /**
     * Most common quantized color along the picture's edge, or null when it
     * covers less than 60% of the edge. Returns the {@link #TRANSPARENT_BORDER}
     * key for a transparent edge.
     */
    static Integer borderColor(Picture p) {
        Map<Integer, Integer> counts = new HashMap<>();
        int total = 0;
        int stepX = Math.max(1, p.width() / 64), stepY = Math.max(1, p.height() / 64);
        for (int x = 0; x < p.width(); x += stepX) {
            total += countEdge(p, x, 0, counts) + countEdge(p, x, p.height() - 1, counts);
        }
        for (int y = 0; y < p.height(); y += stepY) {
            total += countEdge(p, 0, y, counts) + countEdge(p, p.width() - 1, y, counts);
        }
        var best = counts.entrySet().stream().max(Map.Entry.comparingByValue()).orElse(null);
        // A single color must cover at least 60% of the edge samples to count as the border.
        // Corner pixels are counted twice, once from each side they lie on.
        return best != null && best.getValue() >= total * 0.6 ? best.getKey() : null;
    }

    private static int countEdge(Picture p, int x, int y, Map<Integer, Integer> counts) {
        int c = p.at(x, y);
        if (c >>> 24 < 128) {
            counts.merge(TRANSPARENT_BORDER, 1, Integer::sum);
            return 1;
        }
        counts.merge(quantize(c), 1, Integer::sum);
        return 1;
    }

    public static int shade(int argb, double factor) {
        int r = (int) Math.min(255, ((argb >> 16) & 0xFF) * factor);
        int g = (int) Math.min(255, ((argb >> 8) & 0xFF) * factor);
        int b = (int) Math.min(255, (argb & 0xFF) * factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Renders a picture onto the cloak and, optionally, the elytra of a 64 x 32 layout at the options' scale. */
    public static Picture convert(Picture src, Options o) {
        int s = Math.max(1, Math.min(32, o.scale()));
        int W = LAYOUT_WIDTH * s;
        int H = LAYOUT_HEIGHT * s;
        int[] out = new int[W * H];
        // A background of 0 means "automatic". Any other value is forced to full opacity so that
        // the faces come out opaque.
        int bg = o.background() != 0 ? o.background() | 0xFF000000 : autoBackground(src);

        // Side panels and the inner back are darkened copies; the front is
        // drawn with the rendered colors as-is.
        int[] art = render(src, 10 * s, 16* s, o, bg);
        // The layout offsets are in scale units. The cloak front sits at (1, 1) and is 10 x 16,
        // the inside at (12, 1), and the elytra wing at (36, 2) and is 10 x 20.
        blit(out, W, art, 10 * s, 16 * s, s, s, false, 1.0);
        // The left edge strip goes in column 0 and the right one in column 11, each one scale unit
        // thick. The top and bottom strips go in row 0.
        edges(out, W, art, 10 * s, 16 * s, 0, s, 11 * s, s, s, 0.8);
        if (o.artInside()) {
            // The inside is a mirrored copy because it is seen from behind.
            blit(out, W, art, 10 * s, 16 * s, 12 * s, s, true, 0.45);
        } else {
            fill(out, W, 12 * s, s, 10 * s, 16 * s, shade(bg, 0.6));
        }

        if (o.elytra()) {
            int[] wing = render(src, 10 * s, 20 * s, o, bg);
            blit(out, W, wing, 10 * s, 20 * s, 36 * s, 2 * s, false, 1.0);
            // The elytra's second face is at x = 24 and is mirrored, so the art reads correctly
            // from the other side.
            blit(out, W, wing, 10 * s, 20 * s, 24 * s, 2 * s, true, 0.7);
            edges(out, W, wing, 10 * s, 20 * s, 22 * s, 2 * s, 34 * s, 2 * s, 2 * s, 0.75);
        }
        return new Picture(out, W, H);
    }

    /** Draws darkened copies of a face's outer columns and rows as its side, top and bottom strips. */
    private static void edges(int[] out, int w, int[] face, int fw, int fh, int lx, int ly, int rx, int topY, int thick, double dark) {
        for (int y = 0; y < fh; y++) {
            int left = shade(face[y * fw], dark);
            int right = shade(face[y * fw + fw - 1], dark);
            for (int t = 0; t < thick; t++) {
                set(out, w, lx + t, ly + y, left);
                set(out, w, rx + t, ly + y, right);
            }
        }
        for (int x = 0; x < fw; x++) {
            int top = shade(face[x], dark);
            int bottom = shade(face[(fh - 1) * fw + x], dark);
            for (int t = 0; t < thick; t++) {
                set(out, w, lx + thick + x, topY - thick + t, top);
                set(out, w, lx + thick + fw + x, topY - thick + t, bottom);
            }
        }
    }

    private static void set(int[] out, int w, int x, int y, int c) {
        // Bounds are checked against the array length, not the height. A write below the last row
        // is dropped, but a write past the right edge of a row also fails the x < w check.
        if (x >= 0 && y >= 0 && x < w && y * w + x < out.length) out[y * w + x] = c;
    }

    private static void fill(int[] out, int w, int x0, int y0, int fw, int fh, int c) {
        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                set(out, w, x0 + x, y0 + y, c);
            }
        }
    }

    private static void blit(int[] out, int w, int[] face, int fw, int fh, int x0, int y0, boolean mirror, double dark) {
        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                int c = face[y * fw + (mirror ? fw - 1 - x : x)];
                set(out, w, x0 + x, y0 + y, dark == 1.0 ? c : shade(c, dark));
            }
        }
    }

    /** Produces a tw x th opaque face from the source image, composited over bg. */
    static int[] render(Picture src, int tw, int th, Options o, int bg) {
        int sw = src.width(), sh = src.height();
        // Zoom below 1 is treated as 1, so a face never shows more than the cropped source region.
        double zoom = Math.max(1.0, o.zoom());
        double aspect = tw / (double) th;
        double rw, rh;
        switch (o.fit()) {
            case FIT -> {
                int[] b = contentBounds(src);
                double pad = 1.08; // keep a margin so the art never touches the face edge
                // The scale factor fits the content box with 8% margin into the face's aspect.
                // Dividing by zoom narrows the view.
                double k = Math.max(b[2] * pad / tw, b[3] * pad / th) / zoom;
                rw = tw * k;
                rh = th * k;
                // A pan of -1 to 1 moves the view across the slack between the view and the
                // content. It shifts by half the slack in either direction.
                double cx = b[0] + b[2] / 2.0 - o.panX() * Math.abs(rw - b[2]) / 2.0;
                double cy = b[1] + b[3] / 2.0 - o.panY() * Math.abs(rh - b[3]) / 2.0;
                return sampleFace(src, tw, th, o, bg, cx - rw / 2.0, cy - rh / 2.0, rw, rh);
            }
            case STRETCH -> {
                rw = sw / zoom;
                rh = sh / zoom;
            }
            default -> {
                // FILL takes the largest crop of the face's aspect that fits inside the source.
                double cw = Math.min(sw, sh * aspect);
                rw = cw / zoom;
                rh = rw / aspect;
            }
        }
        double rx = (sw - rw) / 2 + o.panX() * Math.abs(sw - rw) / 2;
        double ry = (sh - rh) / 2 + o.panY() * Math.abs(sh - rh) / 2;
        return sampleFace(src, tw, th, o, bg, rx, ry, rw, rh);
    }

    /** Bounding box (x, y, w, h) of the picture's non-empty content. */
    static int[] contentBounds(Picture p) {
        Integer border = borderColor(p);
        int minX = p.width(), minY = p.height(), maxX = -1, maxY = -1;
        for (int y = 0; y < p.height(); y++)
            for (int x = 0; x < p.width(); x++) {
                int c = p.at(x, y);
                // Pixels are treated as empty when their alpha is below 24, or when they are close
                // to a solid, non-transparent border color.
                boolean empty = (c >>> 24) < 24
                        || (border != null && border != TRANSPARENT_BORDER && near(quantize(c), border));
                if (!empty) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        // A picture that is entirely empty is treated as if all of it were content.
        if (maxX < minX || maxY < minY) return new int[]{0, 0, p.width(), p.height()};
        return new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

    private static int[] sampleFace(Picture src, int tw, int th, Options o, int bg, double rx, double ry, double rw, double rh) {
        double stepX = rw / tw, stepY = rh / th;
        // Supersampling uses up to 4 x 4 samples when downscaling. For pixel art, a single
        // nearest-neighbour sample keeps edges hard.
        int sub = o.pixelArt() ? 1 : (int) Math.max(1, Math.min(4, Math.ceil(Math.max(stepX, stepY))));
        int[] face = new int[tw * th];
        for (int y = 0; y < th; y++)
            for (int x = 0; x < tw; x++) {
                long a = 0, r = 0, g = 0, b = 0;
                for (int j = 0; j < sub; j++)
                    for (int i = 0; i < sub; i++) {
                        double fx = rx + (x + (i + 0.5) / sub) * stepX;
                        double fy = ry + (y + (j + 0.5) / sub) * stepY;
                        // Nearest sampling is also used when supersampling, because averaging the
                        // subsamples already smooths the result.
                        int c = sample(src, fx, fy, o.pixelArt() || sub > 1);
                        int ca = c >>> 24;
                        a += ca;
                        // Color is weighted by alpha, so transparent samples don't darken the
                        // average. The result is then blended over bg.
                        r += ((c >> 16) & 0xFF) * ca;
                        g += ((c >> 8) & 0xFF) * ca;
                        b += (c & 0xFF) * ca;
                    }
                int n = sub * sub;
                double alpha = a / (255.0 * n);
                int cr = a == 0 ? 0 : (int) (r / a);
                int cg = a == 0 ? 0 : (int) (g / a);
                int cb = a == 0 ? 0 : (int) (b / a);
                int or = (int) Math.round(cr * alpha + ((bg >> 16) & 0xFF) * (1 - alpha));
                int og = (int) Math.round(cg * alpha + ((bg >> 8) & 0xFF) * (1 - alpha));
                int ob = (int) Math.round(cb * alpha + (bg & 0xFF) * (1 - alpha));
                face[y * tw + x] = 0xFF000000 | (or << 16) | (og << 8) | ob;
            }
        return face;
    }

    /** Nearest or bilinear sample; out-of-range coordinates yield transparent black. */
    private static int sample(Picture p, double fx, double fy, boolean nearest) {
        if (fx < 0 || fy < 0 || fx >= p.width() || fy >= p.height()) return 0;
        if (nearest) return p.at((int) fx, (int) fy);
        // The half-pixel shift aligns to pixel centres. Coordinates are clamped so the edge pixels
        // repeat instead of reading out of bounds.
        double x = fx - 0.5, y = fy - 0.5;
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double tx = x - x0, ty = y - y0;
        int c00 = p.at(clamp(x0, p.width()), clamp(y0, p.height()));
        int c10 = p.at(clamp(x0 + 1, p.width()), clamp(y0, p.height()));
        int c01 = p.at(clamp(x0, p.width()), clamp(y0 + 1, p.height()));
        int c11 = p.at(clamp(x0 + 1, p.width()), clamp(y0 + 1, p.height()));
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            double top = ((c00 >>> shift) & 0xFF) * (1 - tx) + ((c10 >>> shift) & 0xFF) * tx;
            double bottom = ((c01 >>> shift) & 0xFF) * (1 - tx) + ((c11 >>> shift) & 0xFF) * tx;
            result |= ((int) Math.round(top * (1 - ty) + bottom * ty) & 0xFF) << shift;
        }
        return result;
    }

    private static int clamp(int v, int size) {
        return Math.max(0, Math.min(size - 1, v));
    }

    /**
     * Converts frames picked evenly from an animation (lazily, on access) into
     * the layout at a scale of at most 16; their delays go to {@code delaysOut}.
     */
    public static List<Picture> convertFrames(List<Picture> frames, List<Integer> delays, Options o, List<Integer> delaysOut) {
        int s = Math.max(1, Math.min(16, o.scale()));
        Options options = o.withScale(s);
        int[] picked = pickFrames(frames.size(), delays, maxFrames(LAYOUT_WIDTH * s), delaysOut);
        return new AbstractList<>() {
            @Override public Picture get(int index) { return convert(frames.get(picked[index]), options); }
            @Override public int size() { return picked.length; }
        };
    }

    /**
     * Picks {@code Math.min(count, max)} frames spread evenly over the whole
     * animation; each picked frame carries the time of the span it represents
     * (at least 20 ms). Returns source frame indexes.
     */
    public static int[] pickFrames(int count, List<Integer> delays, int max, List<Integer> delaysOut) {
        int keep = Math.max(1, Math.min(count, max));
        int[] picked = new int[keep];
        delaysOut.clear();
        for (int k = 0; k < keep; k++) {
            // The frames are split into equal index spans. With 10 frames and keep = 4 the spans
            // are 0-2, 2-5, 5-7 and 7-10. The first frame of each span is shown for the summed
            // delay of the whole span.
            int from = (int) ((long) k * count / keep);
            int to = (int) ((long) (k + 1) * count / keep);
            int delay = 0;
            // The delays list must hold at least count entries.
            for (int i = from; i < to; i++) delay += delays.get(i);
            picked[k] = from;
            // There is a floor of 20 ms, because encodeGif writes delays in hundredths of a second
            // with a minimum of 2.
            delaysOut.add(Math.max(20, delay));
        }
        return picked;
    }

    /**
     * Builds the animated GIF to upload. A template or combined GIF that is
     * already valid is returned untouched; otherwise the frames are normalized
     * ({@code asIs}) or converted, and the scale halves until the GIF fits the
     * upload limit.
     */
    public static byte[] animatedGif(byte[] original, List<Picture> frames, List<Integer> delays, Detection d, Options o, boolean asIs) throws IOException {
        Picture first = frames.get(0);
        int w = first.width();
        if (asIs && (d.kind() == Kind.TEMPLATE || d.kind() == Kind.COMBINED) && original != null && original.length <= MAX_UPLOAD_BYTES) {
            int[] header = gifHeader(original);
            // A template already valid as-is is uploaded untouched.
            int ow = header[0];
            int oh = header[1];
            // The original is reused only if it is a 2:1 or square layout, a multiple of 64 wide,
            // no wider than 1024, and within the frame budget. An unreadable header reads as width
            // 0 and is rejected.
            if (ow > 0 && ow % LAYOUT_WIDTH == 0 && ow <= MAX_ANIMATED_WIDTH && (oh * 2 == ow || oh == ow) && header[2] <= maxFrames(ow)) {
                return original;
            }
        }
        // Scale guessed from the source's shape, or the chosen one.
        int guess = asIs ? Math.round(w / (float) (
                d.kind() == Kind.OPTIFINE ? 46 :
                        d.kind() == Kind.REGION ? 22 : LAYOUT_WIDTH)) : o.scale();
        // The guessed scale is kept between 1 and 16. A chosen scale is only capped above, and
        // convertFrames raises it to at least 1 anyway.
        int scale = asIs ? Math.max(1, Math.min(16, guess)) : Math.min(16, guess);
        while (true) {
            List<Integer> out = new ArrayList<>();
            List<Picture> converted;
            if (asIs) {
                int maxWidth = LAYOUT_WIDTH * scale;
                int[] picked = pickFrames(frames.size(), delays, maxFrames(maxWidth), out);
                converted = new AbstractList<>() {
                    @Override public Picture get(int index) { return normalize(frames.get(picked[index]), d, maxWidth); }
                    @Override public int size() { return picked.length; }
                };
            } else converted = convertFrames(frames, delays, o.withScale(scale), out);
            byte[] gif = encodeGif(converted, out);
            if (gif.length <= MAX_UPLOAD_BYTES) return gif;
            // The loop ends after trying scale 1. It halves 16, 8, 4, 2, 1, and rebuilds every
            // frame at each step.
            if (scale <= 1) break;
            scale /= 2;
        }
        throw new IOException("This animation is too big for an animated cloak - try a shorter GIF");
    }

    /** {@code width, height, frameCount} of an encoded GIF; zeros if unreadable. */
    private static int[] gifHeader(byte[] gif) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try {
                reader.setInput(in, false, false);
                return new int[]{reader.getWidth(0), reader.getHeight(0), reader.getNumImages(true)};
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure reads as a zero-size, zero-frame GIF, and the size check then rejects
            // it.
            return new int[]{0, 0, 0};
        }
    }

    /**
     * Halves a picture (2x2 alpha-correct average) until it is at most
     * {@code maxWidth} wide.
     */
    public static Picture shrink(Picture p, int maxWidth) {
        // The loop also stops once either side drops below 2, which can leave a result wider than
        // maxWidth. An odd last row or column is dropped on each halving.
        while (p.width() > maxWidth && p.width() >= 2 && p.height() >= 2) {
            int w = p.width() / 2, h = p.height() / 2;
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int a = 0, r = 0, g = 0, b = 0;
                    for (int j = 0; j < 2; j++)
                        for (int i = 0; i < 2; i++) {
                            int c = p.at(x * 2 + i, y * 2 + j);
                            int ca = c >>> 24;
                            a += ca;
                            r += ((c >> 16) & 0xFF) * ca;
                            g += ((c >> 8) & 0xFF) * ca;
                            b += (c & 0xFF) * ca;
                        }
                    // The output alpha is the mean of the four alphas, and the color is the
                    // alpha-weighted mean.
                    out[y * w + x] = a == 0 ? 0 : ((a / 4) << 24) | ((r / a) << 16) | ((g / a) << 8) | (b / a);
                }
            p = new Picture(out, w, h);
        }
        return p;
    }

    // ---- GIF encoding ----

    /** Encodes frames as an endlessly looping GIF without transparency, frame delays in ms. */
    public static byte[] encodeGif(List<Picture> frames, List<Integer> delays) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.size(); i++) {
                BufferedImage image = frames.get(i).toImage();
                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);

                IIOMetadataNode control = child(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                // GIF delays are in hundredths of a second, so 95 ms becomes 10. The minimum is 2,
                // because very small delays tend to be played slower by viewers.
                control.setAttribute("delayTime", Integer.toString(Math.max(2, Math.round(delays.get(i) / 10.0f))));
                control.setAttribute("transparentColorIndex", "0");

                if (i == 0) {
                    IIOMetadataNode apps = child(root, "ApplicationExtensions");
                    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                    app.setAttribute("applicationID", "NETSCAPE");
                    app.setAttribute("authenticationCode", "2.0");
                    // This is the NETSCAPE loop sub-block: block id 1, then a loop count of 0,
                    // which means loop endlessly.
                    app.setUserObject(new byte[]{1, 0, 0}); // loop forever
                    apps.appendChild(app);
                }
                meta.setFromTree(format, root);
                // Alpha is dropped before writing, since transparency is turned off in the control
                // block.
                writer.writeToSequence(new IIOImage(opaque(image), null, meta), param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** Copies an image without its alpha channel. */
    private static BufferedImage opaque(BufferedImage image) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        int[] px = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        rgb.setRGB(0, 0, image.getWidth(), image.getHeight(), px, 0, image.getWidth());
        return rgb;
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++)
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) return (IIOMetadataNode) root.item(i);
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    // ---- helpers ----

    /**
     * Normalized or converted still of a source as PNG. While the PNG exceeds
     * the upload limit and the texture is wider than 256, the width is halved.
     */
    public static byte[] stillPng(Picture src, Detection d, Options o, boolean asIs) throws IOException {
        int maxWidth = MAX_WIDTH;
        while (true) {
            Picture texture = asIs ? normalize(src, d, maxWidth)
                    : convert(src, o.withScale(Math.min(o.scale(), maxWidth / LAYOUT_WIDTH)));
            byte[] png = encodePng(texture);
            // Shrinking stops at 256 wide, a scale of 4. A PNG at that width is returned even if
            // it is still over the limit.
            if (png.length <= MAX_UPLOAD_BYTES || texture.width() <= LAYOUT_WIDTH * 4) return png;
            // Halving the texture width lowers the cap for the next pass. For convert, that cap
            // limits the scale to maxWidth / 64.
            maxWidth = texture.width() / 2;
        }
    }

    public static byte[] encodePng(Picture p) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(p.toImage(), "png", bytes);
        return bytes.toByteArray();
    }
}
