/*
 * Rasterizes a list of textured quads into a square ARGB pixel buffer on the CPU. Callers add
 * quads and call fit to center and size the model. Each frame, render rotates and projects every
 * quad's corners, splits the quad into two triangles and fills them pixel by pixel against a depth
 * buffer kept between calls. Opaque texels are drawn and write depth in a first pass; translucent
 * texels are depth-tested and blended in a second. outline then works on the finished buffer.
 */
package net.bravovan.velo.client.gui.packs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Tiny software rasterizer: textured quads with per-pixel depth and fixed
 * directional lighting, including translucent materials.
 */
public final class Soft3d {

    /** {@code v} = [x,y,z,u,v] x4; {@code texture} = key into the texture map. */
    public record Quad(float[] v, String texture, int tint, boolean shade) {
    }

    /** CPU-side texture: 0xAARRGGBB pixels. */
    public record Tex(int[] px, int width, int height) {
    }

    /**
     * Each quad's v array is read as four corners of five floats (x, y, z, u, v), so it must hold
     * at least 20 values.
     */
    public final List<Quad> quads = new ArrayList<>();

    /**
     * One depth value per output pixel, where larger means nearer; it is reallocated only when the
     * output length changes.
     */
    private float[] depth = new float[0];
    /**
     * Set by fit; until fit runs, render treats the model as centered at the origin with radius 1.
     */
    private float cx, cy, cz, radius = 1f;

    public void add(Quad quad) {
        quads.add(quad);
    }

    /** Center the model and measure its bounding radius so rotation never clips the frame. */
    public void fit() {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (Quad q : quads) {
            for (int i = 0; i < 4; i++) {
                minX = Math.min(minX, q.v[i * 5]);
                maxX = Math.max(maxX, q.v[i * 5]);
                minY = Math.min(minY, q.v[i * 5 + 1]);
                maxY = Math.max(maxY, q.v[i * 5 + 1]);
                minZ = Math.min(minZ, q.v[i * 5 + 2]);
                maxZ = Math.max(maxZ, q.v[i * 5 + 2]);
            }
        }
        // With no quads the min/max sentinels are meaningless, so the previous center and radius
        // are kept.
        if (quads.isEmpty()) {
            return;
        }
        cx = (minX + maxX) / 2;
        cy = (minY + maxY) / 2;
        cz = (minZ + maxZ) / 2;
        float dx = maxX - minX, dy = maxY - minY, dz = maxZ - minZ;
        // Half the bounding-box diagonal bounds every point's distance from the center under any
        // rotation; e.g. a 2×2×1 box gives diagonal 3 and radius 1.5. The 0.01 floor keeps
        // render's division by radius finite.
        radius = Math.max(0.01f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 2f);
    }

    /**
     * Rasterize into {@code out} (ARGB, cleared to transparent), rotated by
     * {@code yaw}/{@code pitch} degrees, filling ~92% of the frame at
     * {@code zoom}.
     */
    public void render(int[] out, int size, float yaw, float pitch, float zoom, Map<String, Tex> textures) {
        Arrays.fill(out, 0);
        if (depth.length != out.length) {
            depth = new float[out.length];
        }
        Arrays.fill(depth, Float.NEGATIVE_INFINITY);

        double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch);
        float cyaw = (float) Math.cos(ry), syaw = (float) Math.sin(ry);
        float cp = (float) Math.cos(rp), sp = (float) Math.sin(rp);
        // Maps the radius to 92% of half the frame: size 128, radius 1.5, zoom 1 gives 64/1.5*0.92
        // ≈ 39.25 px per unit, so the farthest point lands about 58.9 px from the center.
        float scale = (size / 2f) / radius * 0.92f * zoom;
        float half = size / 2f;

        // two passes: opaque geometry writes depth, translucent tests + blends
        for (int pass = 0; pass < 2; pass++) {
            for (Quad q : quads) {
                // A quad whose texture is absent or has no pixels is skipped in both passes.
                Tex tex = textures.get(q.texture);
                if (tex == null || tex.px.length == 0) {
                    continue;
                }
                // project the 4 corners
                float[] sx = new float[4], sy = new float[4], sz = new float[4];
                for (int i = 0; i < 4; i++) {
                    float x = q.v[i * 5] - cx;
                    float y = q.v[i * 5 + 1] - cy;
                    float z = q.v[i * 5 + 2] - cz;
                    // Yaw is applied first around the Y axis, then pitch around the X axis using
                    // the yaw-rotated z.
                    float x1 = x * cyaw + z * syaw; // rotate around Y
                    float z1 = -x * syaw + z * cyaw;
                    float y2 = y * cp - z1 * sp; // rotate around X
                    float z2 = y * sp + z1 * cp;
                    sx[i] = half + x1 * scale;
                    sy[i] = half - y2 * scale; // screen Y flips
                    sz[i] = z2;                // bigger = nearer
                }

                // Lighting depends only on the unrotated face normal, so it stays fixed to the
                // model, not the view.
                float shade = q.shade ? shade(q) : 1f;
                // The quad is split along the 0–2 diagonal into (0,1,2) and (0,2,3), so the
                // corners must run in order around the quad.
                triangle(out, size, sx, sy, sz, q, tex, shade, 0, 1, 2, pass);
                triangle(out, size, sx, sy, sz, q, tex, shade, 0, 2, 3, pass);
            }
        }
    }

    private static float shade(Quad q) {
        // face normal from the first two edges
        float[] v = q.v;
        // Offsets 5 and 15 are corners 1 and 3, so the normal is the cross product of edges 0→1
        // and 0→3.
        float ax = v[5] - v[0], ay = v[6] - v[1], az = v[7] - v[2];
        float bx = v[15] - v[0], by = v[16] - v[1], bz = v[17] - v[2];
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate quad gets full brightness instead of dividing by zero.
        if (len < 1e-6f) {
            return 1f;
        }
        nx /= len;
        ny /= len;
        nz /= len;
        // top bright, sides lit, bottom dim
        return nx * nx * 0.6f + nz * nz * 0.8f + ny * ny * (ny > 0 ? 1f : 0.5f);
    }

    private void triangle(int[] out, int size, float[] sx, float[] sy, float[] sz,
                          Quad q, Tex tex, float shade, int a, int b, int c, int pass) {
        float x0 = sx[a], y0 = sy[a], x1 = sx[b], y1 = sy[b], x2 = sx[c], y2 = sy[c];
        // Twice the signed screen area; the weights below divide by it, so both windings fill and
        // neither face is culled.
        float area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
        if (Math.abs(area) < 1e-6f) {
            return;
        }
        int minX = Math.max(0, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
        int maxX = Math.min(size - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
        int minY = Math.max(0, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
        int maxY = Math.min(size - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));
        float[] v = q.v;
        float u0 = v[a * 5 + 3], vv0 = v[a * 5 + 4];
        float u1 = v[b * 5 + 3], vv1 = v[b * 5 + 4];
        float u2 = v[c * 5 + 3], vv2 = v[c * 5 + 4];
        int tint = q.tint;
        // Tint channels become 0..1 multipliers already scaled by shade; e.g. a white tint with
        // shade 0.8 gives 0.8 on each channel.
        float tr = ((tint >> 16) & 255) / 255f * shade, tg = ((tint >> 8) & 255) / 255f * shade, tb = (tint & 255) / 255f * shade;

        for (int py = minY; py <= maxY; py++) {
            float fy = py + 0.5f;
            for (int px = minX; px <= maxX; px++) {
                float fx = px + 0.5f;
                float w0 = ((x1 - fx) * (y2 - fy) - (x2 - fx) * (y1 - fy)) / area;
                float w1 = ((x2 - fx) * (y0 - fy) - (x0 - fx) * (y2 - fy)) / area;
                float w2 = 1f - w0 - w1;
                // The small negative tolerance keeps pixels exactly on the shared diagonal from
                // being dropped by both triangles.
                if (w0 < -1e-4f || w1 < -1e-4f || w2 < -1e-4f) {
                    continue;
                }
                float z = w0 * sz[a] + w1 * sz[b] + w2 * sz[c];
                int i = py * size + px;
                // The tolerance lets a surface at equal depth draw over an earlier one instead of
                // flickering out.
                if (z < depth[i] - 1e-4f) {
                    continue; // behind something already drawn
                }
                float u = w0 * u0 + w1 * u1 + w2 * u2;
                float t = w0 * vv0 + w1 * vv1 + w2 * vv2;
                // Nearest-texel lookup: u and v in 0..1 scale to the texture size and are clamped,
                // so u = 1 still reads the last column.
                int tx = Math.min(tex.width - 1, Math.max(0, (int) Math.floor(u * tex.width)));
                int ty = Math.min(tex.height - 1, Math.max(0, (int) Math.floor(t * tex.height)));
                int texel = tex.px[ty * tex.width + tx];
                int alpha = texel >>> 24;
                // Texels with alpha below 26 count as cut out: never drawn and never written to
                // depth.
                if (alpha < 26) {
                    continue;
                }
                boolean translucent = alpha < 250;
                // Pass 0 draws only opaque texels (alpha 250 and up) and pass 1 only translucent
                // ones (26–249), so translucency always composites over the finished opaque image.
                if ((pass == 0) != translucent) {
                    continue;
                }
                int r = Math.min(255, Math.round(((texel >> 16) & 255) * tr));
                int g = Math.min(255, Math.round(((texel >> 8) & 255) * tg));
                int b2 = Math.min(255, Math.round((texel & 255) * tb));
                int color = (alpha << 24) | (r << 16) | (g << 8) | b2;
                if (translucent) {
                    // Translucent texels do not write depth, so layered translucent surfaces all
                    // remain visible; only opaque geometry hides them.
                    out[i] = PixelOps.over(out[i], color, 1f);
                } else {
                    out[i] = color;
                    depth[i] = z;
                }
            }
        }
    }

    /** Paint a 1px outline around the model's silhouette. */
    public static void outline(int[] out, int size, int color) {
        // Neighbours are read from a snapshot, so outline pixels painted in this call don't seed
        // further outline.
        int[] src = out.clone();
        // The border rows and columns are skipped so the four neighbour indices stay inside the
        // buffer; a silhouette touching the edge gets no outline there.
        for (int y = 1; y < size - 1; y++) {
            for (int x = 1; x < size - 1; x++) {
                int i = y * size + x;
                if ((src[i] >>> 24) != 0) {
                    continue;
                }
                if ((src[i - 1] >>> 24) != 0 || (src[i + 1] >>> 24) != 0 || (src[i - size] >>> 24) != 0 || (src[i + size] >>> 24) != 0) {
                    out[i] = color;
                }
            }
        }
    }
}
