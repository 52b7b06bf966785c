package net.bravovan.velo.client.cosmetics.wings;

import net.minecraft.class_1011;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_2960;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.cosmetics.AnimatedCapeAsset;
import net.bravovan.velo.client.cosmetics.render.MeshLod;
import net.bravovan.velo.client.util.TextureMemory;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The living effects on the blade wings: a flowing energy layer over the blade quads and a
 * glinting crown layer over the crown quads.
 *
 * Per-vertex flow ("along", "row") and glint values plus a per-triangle crown flag come from a
 * per-wing bin; the energy and crown textures sit next to it. If the bin can't be loaded the
 * wing is remembered as failed and stays still. If the bin doesn't match the mesh, no living
 * data is returned.
 */
public final class LivingWings {

    /**
     * Only these wing ids ever get living data; every other id returns null from get before any
     * loading.
     */
    private static final Set<String> LIVING = Set.of("hellblade", "voidcleaver",
            "emerald_reaper", "eclipse", "frostblade");

    public record Data(class_2960 energy, class_2960 crown,
                       float[][] along, float[][] row, float[][] glint,
                       int[][] crownQuads, int[][] bladeQuads) {}

    /**
     * Keyed by wing id; an entry is added once and never replaced or removed, so a later call with
     * a different mesh is checked against the same data.
     */
    private static final Map<String, Data> LOADED = new HashMap<>();
    /**
     * A failed id is never retried, so a missing or bad bin costs one warning and one load
     * attempt.
     */
    private static final Set<String> FAILED = new HashSet<>();
    private static final String DIR = "textures/cosmetics/wings/living/";
    private static final float TILES = 3f; // tiles of the energy texture before the flow wraps

    private LivingWings() {}

    public static boolean isLiving(String id) {
        return LIVING.contains(id);
    }

    /** The wing's living data, loaded on first ask; null when it isn't living or its bin is off. */
    public static Data get(String id, WingModel model) {
        if (!LIVING.contains(id) || FAILED.contains(id)) return null;
        Data data = LOADED.get(id);
        if (data == null) {
            try {
                data = load(id, model);
                LOADED.put(id, data);
            } catch (Exception | LinkageError e) {
                FAILED.add(id);
                BravoVan.LOGGER.warn("Living wings: couldn't load {} - it stays still", id, e);
                return null;
            }
        }
        // the bin must describe this mesh
        if (model.halves.length != data.along().length) return null;
        for (int h = 0; h < model.halves.length; h++) {
            if (model.halves[h].vertexCount() != data.along()[h].length) return null;
        }
        return data;
    }

    private static Data load(String id, WingModel model) throws Exception {
        byte[] raw;
        // The whole file is read into memory first; the parse below then works on a byte array,
        // and the resource stream is closed either way.
        try (InputStream in = open(DIR + id + "_living.bin")) {
            raw = in.readAllBytes();
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
        // Big-endian int magic; any other leading four bytes reject the file before any count is
        // trusted.
        if (in.readInt() != 0x564C5735) { // "VLW5"
            throw new IllegalStateException("not a living wings file");
        }
        int halves = in.readInt();
        if (halves != model.halves.length) {
            throw new IllegalStateException("made for " + halves + " halves, the mesh has "
                    + model.halves.length);
        }
        float[][] along = new float[halves][], row = new float[halves][], glint = new float[halves][];
        int[][] crownQuads = new int[halves][], bladeQuads = new int[halves][];
        for (int h = 0; h < halves; h++) {
            int vertices = in.readInt();
            int triangles = in.readInt();
            WingModel.Half half = model.halves[h];
            // Every later read depends on these counts matching the mesh, since along, row and
            // glint are indexed by mesh vertex and the crown flags by mesh triangle.
            if (vertices != half.vertexCount() || triangles * 3 != half.triangles.length) {
                throw new IllegalStateException("made for another mesh (half " + h + ": "
                        + vertices + " vertices, the mesh has " + half.vertexCount() + ")");
            }
            along[h] = floats(in, vertices);
            row[h] = floats(in, vertices);
            glint[h] = floats(in, vertices);
            boolean[] crown = new boolean[triangles];
            int crownCount = 0;
            for (int t = 0; t < triangles; t++) {
                // One byte per triangle, any non-zero byte meaning crown.
                crown[t] = in.readByte() != 0;
                if (crown[t]) crownCount++;
            }
            // split the triangles into the crown layer and the blade layer, then pack each into quads
            int[] crownTris = new int[crownCount * 3], bladeTris = new int[(triangles - crownCount) * 3];
            int c = 0, b = 0;
            for (int t = 0; t < triangles; t++) {
                for (int k = 0; k < 3; k++) {
                    int v = half.triangles[t * 3 + k];
                    if (crown[t]) crownTris[c++] = v;
                    else bladeTris[b++] = v;
                }
            }
            crownQuads[h] = MeshLod.quadIndices(crownTris);
            bladeQuads[h] = MeshLod.quadIndices(bladeTris);
        }
        // Textures are registered only after every half has parsed, so a bad bin leaves no texture
        // behind.
        class_2960 energy = texture(id, "energy");
        class_2960 crown = texture(id, "crown");
        return new Data(energy, crown, along, row, glint, crownQuads, bladeQuads);
    }

    private static float[] floats(DataInputStream in, int count) throws IOException {
        float[] out = new float[count];
        for (int i = 0; i < count; i++) out[i] = in.readFloat();
        return out;
    }

    private static InputStream open(String path) {
        InputStream in = LivingWings.class.getResourceAsStream("/assets/velo-client/" + path);
        if (in == null) throw new IllegalStateException("missing " + path);
        return in;
    }

    // The flow phase: a steady drift with two slow sine wobbles on top, so the speed varies.
    private static float phase(float seconds) {
        // The slope is never below 1.6 - 0.35*1.1 - 0.12*2.3 = 0.939, so the phase always moves
        // forward.
        return 1.6f * seconds + 0.35f * (float) Math.sin(1.1f * seconds)
                + 0.12f * (float) Math.sin(2.3f * seconds);
    }

    private static class_2960 texture(String id, String name) throws Exception {
        class_1011 image;
        try (InputStream in = open(DIR + id + "_" + name + ".png")) {
            image = class_1011.method_4309(in);
        }
        class_2960 textureId = class_2960.method_60655("velo-client",
                "living_wings/" + id + "_" + name);
        AnimatedCapeAsset.SmoothTexture texture = new AnimatedCapeAsset.SmoothTexture(
                () -> "living wings " + id + " " + name, image);
        // Registered under a fixed id per wing and layer, so loading the same wing again would
        // register onto the same id.
        class_310.method_1551().method_1531().method_4616(textureId, texture);
        TextureMemory.dropPixelsLater(texture);
        return textureId;
    }

    /** One vertex of a living layer. */
    @FunctionalInterface
    public interface Sink {
        void accept(float x, float y, float z, int color, float u, float v, float nx, float ny, float nz);
    }

    /**
     * The energy layer over the blade quads: u runs with the flow phase minus each vertex's
     * "along" value, v is the vertex's "row". Geometry is the already deformed mesh.
     */
    public static void emitBlades(Data data, WingModel model, float[][] geometry, float seconds,
                                  Matrix4f position, Matrix3f normal, int color, Sink sink) {
        float phase = phase(seconds);
        Vector3f p = new Vector3f(), n = new Vector3f();
        for (int h = 0; h < model.halves.length; h++) {
            float[] g = geometry[h];
            float[] along = data.along()[h];
            float[] row = data.row()[h];
            int[] quads = data.bladeQuads()[h];
            // Quads are read four indices at a time; trailing indices that don't make a full quad
            // are skipped.
            for (int k = 0; k + 3 < quads.length; k += 4) {
                // every corner of a quad shares one offset, so the flow never tears across the quad
                float min = Float.MAX_VALUE;
                for (int j = 0; j < 4; j++) {
                    min = Math.min(min, phase - along[quads[k + j]]);
                }
                // Shift is the whole part of the smallest corner offset. With corners at 2.3 and
                // 3.1 the shift is 2, so u comes from 0.3 and 1.1 and stays continuous across the
                // quad.
                float shift = (float) Math.floor(min);
                for (int j = 0; j < 4; j++) {
                    int v = quads[k + j];
                    // Clamped just under TILES before dividing, so u stays below 1 and never
                    // reaches the wrap. A corner spread of more than TILES is flattened at that
                    // edge.
                    float u = Math.min(TILES - 1e-3f, phase - along[v] - shift) / TILES;
                    vertex(g, v, position, normal, p, n);
                    sink.accept(p.x, p.y, p.z, color, u, row[v], n.x, n.y, n.z);
                }
            }
        }
    }

    /**
     * The crown layer with the mesh's own uvs; a glint band drifts over it by brightening the
     * vertex color.
     */
    public static void emitCrown(Data data, WingModel model, float[][] geometry, float seconds,
                                 Matrix4f position, Matrix3f normal, int color, Sink sink) {
        Vector3f p = new Vector3f(), n = new Vector3f();
        // Alpha is kept in 0..255 and passed through unchanged; only the colour channels are
        // scaled.
        float a = (color >>> 24) & 0xFF;
        float cr = ((color >> 16) & 0xFF) / 255f, cg = ((color >> 8) & 0xFF) / 255f, cb = (color & 0xFF) / 255f;
        for (int h = 0; h < model.halves.length; h++) {
            WingModel.Half half = model.halves[h];
            float[] g = geometry[h];
            float[] glint = data.glint()[h];
            int[] quads = data.crownQuads()[h];
            // Crown indices are emitted one vertex at a time in quad order, four per quad.
            for (int k = 0; k < quads.length; k++) {
                int v = quads[k];
                // a tight band drifting over the crown; brightness only - alpha stays as given
                float s = glint[v] - seconds * 0.35f;
                s -= (float) Math.floor(s);
                // Shine ranges from 0.85 off the band to 1.0 at its centre s = 0.5. At s = 0.6 the
                // exponent is -0.6, so shine is about 0.93. It never exceeds 1, so channels can't
                // overflow 255.
                float shine = 0.85f + 0.15f * (float) Math.exp(-(s - 0.5f) * (s - 0.5f) * 60f);
                int c = ((int) a << 24)
                        | ((int) (cr * shine * 255f) << 16)
                        | ((int) (cg * shine * 255f) << 8)
                        | (int) (cb * shine * 255f);
                vertex(g, v, position, normal, p, n);
                sink.accept(p.x, p.y, p.z, c,
                        half.uv[v * 2], half.uv[v * 2 + 1], n.x, n.y, n.z);
            }
        }
    }

    private static void vertex(float[] g, int v, Matrix4f position, Matrix3f normal,
                               Vector3f p, Vector3f n) {
        // Geometry is six floats per vertex: position x, y, z, then normal x, y, z.
        int i = v * 6;
        position.transformPosition(g[i], g[i + 1], g[i + 2], p);
        normal.transform(g[i + 3], g[i + 4], g[i + 5], n);
        float length = n.length();
        // Near-zero normals are left as they are, which avoids a division by zero.
        if (length > 1e-6f) n.div(length);
    }
}
