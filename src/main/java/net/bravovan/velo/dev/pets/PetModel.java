package net.bravovan.velo.dev.pets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;

/**
 * One pet's geometry and animation clips, loaded from the gzipped model JSON in the jar
 * ({@code assets/velo-client/pets/<id>.json.gz}).
 *
 * <p>Everything is stored as flat float/int/short arrays.
 */
@Environment(EnvType.CLIENT)
public final class PetModel {

    /** Node types. */
    public static final int BONE = 0, BOX = 1, SKIN = 2;

    final String id;
    final String name;
    final String kind; // anything but "walk" counts as flying
    final float[] follow;
    final float[] perch;
    final int fps;
    final Node[] nodes;
    final Material[] materials;
    final String[] textures;

    /** A skeleton bone, a box part or a skinned mesh. */
    @Environment(EnvType.CLIENT)
    public static final class Node {
        int parent;
        int type;
        int material = -1;
        float[] pos, uv; // box and skin only
        int[] index, skinIndex; // skin only
        float[] skinWeight;
        int[] bones; // skin only: skeleton node per joint, with its inverse bind matrix
        float[][] boneInverses;
    }

    /** Rest material settings; clips animate emissive and opacity per material. */
    @Environment(EnvType.CLIENT)
    public static final class Material {
        int color, emissive;
        float emissiveIntensity, opacity;
        boolean transparent, skin;
    }

    /** Per-frame tracks for the root or a node. A track holding a single entry is constant. */
    @Environment(EnvType.CLIENT)
    public static final class Channels {
        float[] p;    // 3/frame
        float[] q;    // 4/frame, xyzw quaternions (opposite signs = the same rotation)
        float[] s;    // 3/frame
        float[] v;    // visibility; length 1 = constant
    }

    /** One animation: node tracks, material tracks and effects. */
    @Environment(EnvType.CLIENT)
    public static final class Clip {
        int frames;
        Channels root;
        Channels[] nodes;
        short[] dots;     // 7 shorts per dot
        int[] dotStart;   // frame -> first dot short; length frames + 1
        short[] sprites;  // 9 shorts per sprite
        int[] spriteStart;
        // Per material: a value per frame, or a single constant (emissiveColor: 3 per entry).
        float[][] emissive, opacity, emissiveColor;

        boolean hasFx() { return dots.length > 0 || sprites.length > 0; }

        /** The clip's length in seconds at the given frame rate. */
        public float seconds(int fps) { return (float) frames / fps; }
        private float[] calm;

        /** The longest stretch, searched from 30% into the clip, where no node turns 2.5 degrees or more
         *  a frame, as {start, end} frames. Null if no such stretch lasts 24 frames. Cached. */
        float[] calm() {
            if (calm != null) return calm.length == 0 ? null : calm;
            // Searching starts 30% in, but at frame 1 or later so f - 1 is never negative; a clip
            // of 10 frames starts at 3.
            int from = Math.max(1, frames * 3 / 10);
            int bestS = -1, bestL = 0, run = -1;
            for (int f = from; f < frames; f++) {
                boolean quiet = motion(f - 1, f) < 2.5; // degrees a frame
                // A run starts at the frame before the first quiet step, since the step measures
                // motion from f - 1 to f.
                if (quiet && run < 0) run = f - 1;
                // A run also closes at the last frame, so a quiet stretch reaching the end of the
                // clip is still counted.
                if ((!quiet || f == frames - 1) && run >= 0) {
                    // If the step into f moved, the run ended at f - 1; if the clip just ran out
                    // quietly, it ends at f.
                    int end = quiet ? f : f - 1;
                    // Strictly greater keeps the earliest of equally long runs.
                    if (end - run > bestL) { bestL = end - run; bestS = run; }
                    run = -1;
                }
            }
            // An empty array marks "searched, none found", so a null result is cached too and the
            // search runs once.
            calm = bestL >= 24 ? new float[] { bestS, bestS + bestL } : new float[0];
            return calm.length == 0 ? null : calm;
        }

        /** Largest per-node rotation between two frames, degrees. */
        private double motion(int a, int b) {
            double most = 0;
            for (Channels c : nodes) {
                // Nodes whose rotation track is constant or too short for frame b are skipped and
                // count as not moving.
                if (c == null || c.q == null || c.q.length < (b + 1) * 4) continue;
                // The absolute dot treats q and -q as the same rotation, so a sign flip between
                // frames reads as no turn.
                double d = Math.abs(c.q[a * 4] * c.q[b * 4] + c.q[a * 4 + 1] * c.q[b * 4 + 1]
                        + c.q[a * 4 + 2] * c.q[b * 4 + 2] + c.q[a * 4 + 3] * c.q[b * 4 + 3]);
                // The angle between unit quaternions is 2·acos(|dot|); clamping to 1 keeps
                // rounding above 1 from giving NaN. A dot of 0.9998 is about 2.3 degrees.
                most = Math.max(most, Math.toDegrees(2 * Math.acos(Math.min(1, d))));
            }
            return most;
        }
    }

    final Map<String, Clip> clips = new HashMap<>();

    private PetModel(JsonObject json) {
        id = json.get("id").getAsString();
        name = json.get("name").getAsString();
        kind = json.get("kind").getAsString();
        follow = floats(json.getAsJsonArray("follow"));
        perch = floats(json.getAsJsonArray("perch"));
        fps = json.get("fps").getAsInt();

        JsonArray ns = json.getAsJsonArray("nodes");
        nodes = new Node[ns.size()];
        for (int i = 0; i < nodes.length; i++) {
            JsonObject o = ns.get(i).getAsJsonObject();
            Node n = new Node();
            n.parent = o.get("parent").getAsInt();
            String type = o.get("type").getAsString();
            // Any type string other than "skin" or "box" is read as a bone.
            n.type = "skin".equals(type) ? SKIN : "box".equals(type) ? BOX : BONE;
            // Bones carry no material or geometry, so material stays -1 and pos and uv stay null
            // for them.
            if (n.type != BONE) {
                n.material = o.get("material").getAsInt();
                n.pos = floats(o.getAsJsonArray("pos"));
                n.uv = floats(o.getAsJsonArray("uv"));
            }
            if (n.type == SKIN) {
                n.index = ints(o.getAsJsonArray("index"));
                n.skinIndex = ints(o.getAsJsonArray("skinIndex"));
                n.skinWeight = floats(o.getAsJsonArray("skinWeight"));
                n.bones = ints(o.getAsJsonArray("bones"));
                JsonArray inv = o.getAsJsonArray("boneInverses");
                n.boneInverses = new float[inv.size()][];
                for (int b = 0; b < inv.size(); b++) n.boneInverses[b] = floats(inv.get(b).getAsJsonArray());
            }
            nodes[i] = n;
        }

        JsonArray ms = json.getAsJsonArray("materials");
        materials = new Material[ms.size()];
        for (int i = 0; i < materials.length; i++) {
            JsonObject o = ms.get(i).getAsJsonObject();
            Material m = new Material();
            m.color = o.get("color").getAsInt();
            m.emissive = o.get("emissive").getAsInt();
            m.emissiveIntensity = o.get("emissiveIntensity").getAsFloat();
            m.opacity = o.get("opacity").getAsFloat();
            m.transparent = o.get("transparent").getAsBoolean();
            // "skin" is optional and defaults to false; every other material field must be present
            // or loading fails.
            m.skin = o.has("skin") && o.get("skin").getAsBoolean();
            materials[i] = m;
        }

        JsonArray ts = json.getAsJsonArray("textures");
        textures = new String[ts.size()];
        for (int i = 0; i < textures.length; i++) textures[i] = ts.get(i).getAsString();

        // Clips are keyed by their JSON name; a repeated name keeps the last one.
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("clips").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            Clip c = new Clip();
            c.frames = o.get("frames").getAsInt();
            c.root = channels(o.getAsJsonObject("root"));
            JsonArray cn = o.getAsJsonArray("nodes");
            c.nodes = new Channels[cn.size()];
            for (int i = 0; i < c.nodes.length; i++) c.nodes[i] = channels(cn.get(i).getAsJsonObject());
            JsonArray cm = o.getAsJsonArray("materials");
            c.emissive = new float[cm.size()][];
            c.opacity = new float[cm.size()][];
            c.emissiveColor = new float[cm.size()][];
            for (int i = 0; i < cm.size(); i++) {
                JsonObject mo = cm.get(i).getAsJsonObject();
                c.emissive[i] = floats(mo.getAsJsonArray("e"));
                c.opacity[i] = floats(mo.getAsJsonArray("o"));
                // Without "c", white leaves the emissive colour unchanged.
                c.emissiveColor[i] = mo.has("c") ? floats(mo.getAsJsonArray("c")) : new float[] { 1, 1, 1 };
            }
            // Without effects, all-zero start arrays make every frame's range empty, so clips
            // without "dots" or "sprites" need no special case.
            c.dots = new short[0]; c.dotStart = new int[c.frames + 1];
            c.sprites = new short[0]; c.spriteStart = new int[c.frames + 1];
            // Per-frame counts become start offsets into the flat short data.
            if (o.has("dots")) {
                c.dots = shorts(o.getAsJsonObject("dots").get("data").getAsString());
                // Counts are per frame in dots; 7 shorts per dot turns them into short offsets.
                // The counts array should hold one entry per frame so the result has frames + 1
                // entries.
                c.dotStart = starts(ints(o.getAsJsonObject("dots").getAsJsonArray("counts")), 7);
            }
            if (o.has("sprites")) {
                c.sprites = shorts(o.getAsJsonObject("sprites").get("data").getAsString());
                c.spriteStart = starts(ints(o.getAsJsonObject("sprites").getAsJsonArray("counts")), 9);
            }
            clips.put(e.getKey(), c);
        }
    }

    public boolean flies() { return !"walk".equals(kind); }

    private static final Map<String, PetModel> CACHE = new HashMap<>();

    /** Loads a pet from the jar, or null if it is missing or unreadable. Results, null included, are
     *  cached. */
    public static synchronized PetModel load(String id) {
        // containsKey rather than a null check, so a pet that failed once is not retried.
        if (CACHE.containsKey(id)) return CACHE.get(id);
        PetModel model = null;
        try (InputStream raw = PetModel.class.getResourceAsStream("/assets/velo-client/pets/" + id + ".json.gz")) {
            // A missing resource gives a null stream, which leaves model null and caches that
            // without logging.
            if (raw != null) try (InputStreamReader reader =
                    new InputStreamReader(new GZIPInputStream(raw), StandardCharsets.UTF_8)) {
                model = new PetModel(JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (Exception e) {
            BravoVan.LOGGER.warn("Couldn't load pet {}", id, e);
        }
        CACHE.put(id, model);
        return model;
    }

    private static Channels channels(JsonObject o) {
        Channels c = new Channels();
        c.p = floats(o.getAsJsonArray("p"));
        c.q = floats(o.getAsJsonArray("q"));
        c.s = floats(o.getAsJsonArray("s"));
        // Without "v" the node is always visible, as a single-entry constant track.
        c.v = o.has("v") ? floats(o.getAsJsonArray("v")) : new float[] { 1 };
        return c;
    }

    private static int[] starts(int[] counts, int width) {
        int[] out = new int[counts.length + 1];
        // out[i] is the first short of frame i and out[n] is the total; counts {2, 0, 1} with
        // width 7 give {0, 14, 14, 21}.
        for (int i = 0; i < counts.length; i++) out[i + 1] = out[i] + counts[i] * width;
        return out;
    }

    private static short[] shorts(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        // An odd trailing byte is dropped.
        short[] out = new short[bytes.length / 2];
        // The data is little-endian 16-bit values.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    private static int[] ints(JsonArray a) {
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
        return out;
    }
}
