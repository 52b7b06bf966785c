package net.bravovan.velo.client.redstone;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Small isometric PNG rendering of a schematic: a grid of the blocks (sampled down to at
 * most 160 cells per axis) drawn with Java2D, without game rendering. Block colours come
 * from a small palette for redstone blocks, then the client world's map colours, and a
 * stable hash colour otherwise.
 */
@Environment(EnvType.CLIENT)
public final class SchematicPreview {

    private static final int WIDTH = 512;
    private static final int HEIGHT = 384;
    private static final int MAX_CELLS = 160;

    private SchematicPreview() {
    }

    /** A PNG preview of {@code file}. */
    public static byte[] render(Path file) throws IOException {
        // Anything not ending in .litematic is read as a Velo schematic.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        Clip clip = name.endsWith(".litematic")
                ? SchematicIO.loadLitematic(file)
                : SchematicIO.loadVelo(file);
        return render(clip);
    }

    /** A PNG preview of a loaded clipboard. */
    public static byte[] render(Clip clip) throws IOException {
        // Step is the cell size in blocks, so the longest axis fits in MAX_CELLS; for example, 400
        // blocks gives step 3, so 134 cells.
        int step = Math.max(1, (int) Math.ceil(Math.max(clip.sx, Math.max(clip.sy, clip.sz)) / (double) MAX_CELLS));
        // Ceiling division, so a partial last cell at the far edge still gets sampled.
        int nx = (clip.sx + step - 1) / step;
        int ny = (clip.sy + step - 1) / step;
        int nz = (clip.sz + step - 1) / step;
        // Downsample-ish: per cell, the first non-air state (topmost layer first, so roofs read).
        Object[] cells = new Object[nx * ny * nz];
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) {
                for (int z = 0; z < nz; z++) {
                    cells[(x * ny + y) * nz + z] = sample(clip, x * step, y * step, z * step, step);
                }
            }
        }
        // Isometric projection sized to fit; z grows down-left, x down-right.
        double spanX = nx + nz;
        double spanY = (nx + nz) / 2.0 + ny;
        // Cell size c is the largest that fits the projected extent with a 20px margin on every
        // side.
        double c = Math.min((WIDTH - 40) / spanX, (HEIGHT - 40) / spanY);
        double ox = WIDTH / 2.0 - (nx - nz) * c / 2.0;
        // Centres the drawing vertically and then moves down by the stack height, since y goes up
        // from the base.
        double oy = (HEIGHT - spanY * c) / 2.0 + ny * c;

        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setPaint(new GradientPaint(0, 0, new java.awt.Color(0x2A2B38), 0, HEIGHT,
                new java.awt.Color(0x16161E)));
        g.fillRect(0, 0, WIDTH, HEIGHT);

        Map<Object, Integer> colors = new HashMap<>();
        Object level = RmWorld.clientLevel();
        // Painter's order: back-to-front (by x+z, then y) so near cells overdraw far ones.
        List<int[]> order = new ArrayList<>();
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) {
                for (int z = 0; z < nz; z++) {
                    Object state = cells[(x * ny + y) * nz + z];
                    // Empty cells and fully buried cells are skipped, so large solid builds draw
                    // only their surface.
                    if (state == null || !visible(cells, nx, ny, nz, x, y, z)) continue;
                    order.add(new int[]{x, y, z});
                }
            }
        }
        // Cells farther back (smaller x+z) and lower ones are drawn first, so nearer and higher
        // faces cover them.
        order.sort((a, b) -> a[0] + a[2] != b[0] + b[2]
                ? Integer.compare(a[0] + a[2], b[0] + b[2]) : Integer.compare(a[1], b[1]));
        for (int[] v : order) {
            Object state = cells[(v[0] * ny + v[1]) * nz + v[2]];
            // Colours are cached per state, so map colour lookup and hashing run once for each
            // distinct block.
            int rgb = colors.computeIfAbsent(state, s -> color(level, s));
            double sx = ox + (v[0] - v[2]) * c;
            double sy = oy + (v[0] + v[2]) * c / 2 - v[1] * c;
            // Top, left and right faces of a unit iso cube whose apex is the projected point.
            face(g, rgb, 1.0, sx, sy, sx + c, sy + c / 2, sx, sy + c, sx - c, sy + c / 2);
            face(g, rgb, 0.78, sx - c, sy + c / 2, sx, sy + c, sx, sy + 2 * c, sx - c, sy + 1.5 * c);
            face(g, rgb, 0.62, sx, sy + c, sx + c, sy + c / 2, sx + c, sy + 1.5 * c, sx, sy + 2 * c);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Object sample(Clip clip, int x0, int y0, int z0, int step) {
        for (int y = Math.min(clip.sy - 1, y0 + step - 1); y >= y0; y--) {
            for (int x = x0; x < Math.min(clip.sx, x0 + step); x++) {
                for (int z = z0; z < Math.min(clip.sz, z0 + step); z++) {
                    Object state = clip.states[clip.index(x, y, z)];
                    if (state != null && !RmWorld.isAir(state)) return state;
                }
            }
        }
        return null;
    }

    /** Only draw cells with at least one air/edge neighbour (positive-side faces suffice
     *  with a back-to-front order and no transparency). */
    private static boolean visible(Object[] cells, int nx, int ny, int nz, int x, int y, int z) {
        // Cells on the far (highest index) edge always count as visible; only the +x, +y and +z
        // neighbours are checked.
        return x == nx - 1 || y == ny - 1 || z == nz - 1
                || cells[((x + 1) * ny + y) * nz + z] == null
                || cells[(x * ny + y + 1) * nz + z] == null
                || cells[(x * ny + y) * nz + z + 1] == null;
    }

    private static void face(Graphics2D g, int rgb, double shade, double... xy) {
        // shade scales each channel; 0.78 and 0.62 darken the side faces, and min keeps the result
        // within 255.
        int r = (int) Math.min(255, (rgb >> 16 & 0xFF) * shade);
        int gr = (int) Math.min(255, (rgb >> 8 & 0xFF) * shade);
        int b = (int) Math.min(255, (rgb & 0xFF) * shade);
        g.setColor(new java.awt.Color(r, gr, b));
        java.awt.Polygon p = new java.awt.Polygon();
        for (int i = 0; i < xy.length; i += 2) p.addPoint((int) Math.round(xy[i]), (int) Math.round(xy[i + 1]));
        g.fillPolygon(p);
        // The outline in the same colour closes the hairline gaps left by rounding between nearby
        // polygons.
        g.drawPolygon(p);
    }

    private static int color(Object level, Object state) {
        String id = RmWorld.id(state);
        // A hand-picked palette for redstone-ish blocks.
        int guess = guess(id);
        if (guess >= 0) return guess;
        if (level != null) {
            // A result of 0 is taken to mean no map colour, so the hash colour is used instead.
            int rgb = RmWorld.mapColor(level, state, 0, 64, 0);
            if (rgb != 0) return rgb;
        }
        int h = id.hashCode();
        // Sets each channel to at least 0x60 and adds up to 0x3F, so the colour is a mid tone that
        // stays the same across runs.
        return 0x606060 | (h & 0x3F3F3F);
    }

    private static int guess(String id) {
        if (id.contains("redstone_wire") || id.contains("redstone_block") || id.contains("redstone_torch")) {
            return 0xC81E1E;
        }
        if (id.contains("repeater") || id.contains("comparator")) return 0xB0A090;
        if (id.contains("observer")) return 0x7A7A82;
        // sticky_piston must come before piston, since "piston" is also a substring of it.
        if (id.contains("sticky_piston")) return 0x8FB060;
        if (id.contains("piston")) return 0xB59B6A;
        if (id.contains("hopper")) return 0x4A4A50;
        if (id.contains("slime_block")) return 0x7CC46A;
        if (id.contains("honey_block")) return 0xE8A23A;
        if (id.equals("minecraft:water") || id.contains("bubble_column")) return 0x3A6FE0;
        return -1;
    }
}
