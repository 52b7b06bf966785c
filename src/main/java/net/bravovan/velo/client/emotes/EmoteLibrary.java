package net.bravovan.velo.client.emotes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;

/**
 * The emote keyframes, bundled with the mod or fetched through {@link CosmeticsCatalog} on demand.
 *
 * An emote is a list of keyframes, each holding the pose of all six parts, plus optional per-frame bends
 * and timed events. Catalog emotes use the same JSON shape as the bundled .vemote.json files.
 */
@Environment(EnvType.CLIENT)
public final class EmoteLibrary {

    /**
     * Six floats per part, so a frame holds 6 × 6 = 36 floats.
     */
    public static final int PARTS = 6;
    public static final int FLOATS_PER_FRAME = PARTS * 6;
    /** Bend floats per frame. */
    public static final int BEND_FLOATS = 20;
    /**
     * Not read anywhere in this class; leave it alone unless its users are known.
     */
    public static final int POSE_FLOATS = 57;

    /** A timed action inside an emote: a sound, music, a particle effect or a prop. */
    @Environment(EnvType.CLIENT)
    public record Event(float t, String sound, float volume, float pitch, String music, float every,
        String at, EmoteFx.Spec fx, EmoteFx.PropSpec prop) {}

    /** frames: frameCount × FLOATS_PER_FRAME floats. */
    @Environment(EnvType.CLIENT)
    public record Emote(String id, String name, float fps, boolean loop, int frameCount, float[] frames,
        List<Event> events, String credit, float[] bends) {

        /** The time from the first frame to the last. */
        public float durationSeconds() {
            // A single-frame emote still counts one frame interval, so at 20 fps one or two frames
            // both last 0.05 s and the division never yields zero.
            return Math.max(1, frameCount - 1) / fps;
        }
    }

    /** Bundled emotes by id. */
    private static final Map<String, Emote> BUNDLED = new ConcurrentHashMap<>();
    /** Emotes read from the cosmetics file cache, keyed by their catalog content sha. */
    private static final Map<String, Emote> BY_SHA = new ConcurrentHashMap<>();
    /**
     * Guards against scheduling the same read twice. Keys are a catalog sha or "bundled:" plus an
     * id, and are never removed, so a failed read is not retried.
     */
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    /** null until read; an empty list is cached too and won't be re-read per call. */
    private static volatile List<String> bundledIds;
    /** Bumped whenever a background read lands. */
    private static volatile int version;

    /**
     * One daemon thread serialises all reads and won't keep the JVM alive on exit.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "velo-emotes");
        t.setDaemon(true);
        return t;
    });

    private EmoteLibrary() {}

    public static int version() {
        return version;
    }

    /** Warms the bundled list off-thread. */
    public static void warmUp() {
        // Fills the bundledIds cache on the IO thread so the first get on the caller's thread
        // finds it ready.
        IO.execute(EmoteLibrary::bundledIds);
    }

    /** The emote's data, or null while it is still loading; never blocks the caller. */
    public static Emote get(String id) {
        if (id == null) return null;
        // The catalog's "anim" sha takes priority over a bundled file with the same id.
        String sha = CosmeticsCatalog.item("emote_" + id)
            .map(i -> i.files().get("anim")).orElse(null);
        if (sha != null) {
            Emote ready = BY_SHA.get(sha);
            if (ready != null) return ready;
            Path file = CosmeticsCatalog.file(sha);
            // LOADING.add returns false if a read was already scheduled, so each sha is queued at
            // most once.
            if (file != null && LOADING.add(sha)) {
                IO.execute(() -> {
                    try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        BY_SHA.put(sha, parse(id, JsonParser.parseReader(in).getAsJsonObject()));
                        // Not an atomic increment; callers only compare against an earlier value
                        // to see that something landed.
                        version++;
                    } catch (Exception e) {
                        BravoVan.LOGGER.warn("Couldn't read emote {} from the catalog", id, e);
                    }
                });
            }
        } else if (!bundledIds().contains(id)) {
            // Neither listed in the catalog nor bundled: ask the catalog for it.
            CosmeticsCatalog.requestItem("emote_" + id);
        }
        // Reached even when a catalog sha exists, so a bundled emote can be returned while the
        // catalog copy is still loading.
        Emote bundled = BUNDLED.get(id);
        if (bundled == null && bundledIds().contains(id) && LOADING.add("bundled:" + id)) {
            IO.execute(() -> {
                Emote e = loadBundled(id);
                if (e != null) {
                    BUNDLED.put(id, e);
                    version++;
                }
            });
        }
        return bundled;
    }

    /** Starts loading each of the given emotes. */
    public static void prefetch(List<String> ids) {
        // Each call only schedules work; nothing here waits for the loads.
        for (String id : ids) get(id);
    }

    /**
     * Two threads may both read the index on first use; either result is the same list, so the
     * race is harmless.
     */
    public static List<String> bundledIds() {
        List<String> ids = bundledIds;
        if (ids != null) return ids;
        List<String> out = new ArrayList<>();
        try (InputStream in = EmoteLibrary.class.getResourceAsStream("/assets/velo-client/emotes/emotes.json")) {
            if (in != null) {
                JsonObject index = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
                for (JsonElement entry : index.getAsJsonArray("emotes"))
                    out.add(entry.getAsJsonObject().get("id").getAsString());
            }
        } catch (Exception e) {
            BravoVan.LOGGER.warn("Couldn't load the emote list", e);
        }
        // Unmodifiable because the same list is handed to every caller.
        bundledIds = java.util.Collections.unmodifiableList(out); // an empty list is cached too, so a corrupt index isn't re-read per call
        return bundledIds;
    }

    /** id → display name for the bundled emotes, read once. */
    private static volatile Map<String, String> bundledNames;

    /**
     * Like bundledIds, a concurrent first call may read the file twice; the last write wins with
     * equal content.
     */
    static Map<String, String> bundledNames() {
        Map<String, String> known = bundledNames;
        if (known == null) {
            known = java.util.Collections.unmodifiableMap(readBundledNames()); // shared by every caller; nobody may mutate it
            bundledNames = known;
        }
        return known;
    }

    private static Map<String, String> readBundledNames() {
        Map<String, String> out = new LinkedHashMap<>();
        try (InputStream in = EmoteLibrary.class.getResourceAsStream("/assets/velo-client/emotes/emotes.json")) {
            if (in != null) for (JsonElement entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("emotes")) {
                JsonObject o = entry.getAsJsonObject();
                // A missing "name" throws and ends the loop, keeping the entries read so far.
                out.put(o.get("id").getAsString(), o.get("name").getAsString());
            }
        } catch (Exception e) {
            // Only debug level: names fall back to an empty or partial map.
            BravoVan.LOGGER.debug("Couldn't read emote names", e);
        }
        return out;
    }

    private static Emote loadBundled(String id) {
        try (InputStream in = EmoteLibrary.class.getResourceAsStream("/assets/velo-client/emotes/" + id + ".vemote.json")) {
            return in == null ? null : parse(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject());
        } catch (Exception e) {
            BravoVan.LOGGER.warn("Couldn't load emote {}", id, e);
            return null;
        }
    }

    private static Emote parse(String id, JsonObject json) {
        JsonArray frames = json.getAsJsonArray("frames");
        // Extra values beyond frames × 36 are dropped; short frames leave trailing zeros and shift
        // later frames' data earlier.
        float[] data = new float[frames.size() * FLOATS_PER_FRAME]; // bounds-checked: a malformed frame can't index out of the array
        int at = 0;
        for (JsonElement frame : frames)
            for (JsonElement part : frame.getAsJsonArray())
                for (JsonElement v : part.getAsJsonArray())
                    if (at < data.length) data[at++] = v.getAsFloat();

        List<Event> events = new ArrayList<>();
        if (json.has("events") && json.get("events").isJsonArray())
            for (JsonElement e : json.getAsJsonArray("events")) try {
                events.add(event(e.getAsJsonObject()));
            } catch (RuntimeException malformed) {
                BravoVan.LOGGER.debug("Skipped a broken event in emote {}", id, malformed);
            }
        // Events are kept in time order.
        events.sort((a, b) -> Float.compare(a.t(), b.t()));

        // "bends", optional: one array per frame of up to BEND_FLOATS floats, missing ones read as 0;
        // used only when every frame has a row.
        float[] bends = null;
        // If the row count differs from the frame count, bends stays null rather than being
        // padded.
        if (json.has("bends") && json.get("bends").isJsonArray() && json.getAsJsonArray("bends").size() == frames.size()) {
            bends = new float[frames.size() * BEND_FLOATS];
            int b = 0;
            for (JsonElement frame : json.getAsJsonArray("bends")) {
                JsonArray row = frame.getAsJsonArray();
                for (int k = 0; k < BEND_FLOATS; k++)
                    bends[b++] = k < row.size() ? row.get(k).getAsFloat() : 0;
            }
        }

        // A missing "fps" throws here, and the emote fails to load as a whole.
        String name = json.has("name") ? json.get("name").getAsString() : id;
        return new Emote(id, name, json.get("fps").getAsFloat(),
            json.has("loop") && json.get("loop").getAsBoolean(), frames.size(), data,
            List.copyOf(events), str(json, "credit"), bends);
    }

    /** Reads one event; missing keys take neutral defaults. */
    private static Event event(JsonObject e) {
        // Defaults to "chest" for effects; props below use "ground" when "at" is absent.
        String at = e.has("at") ? e.get("at").getAsString() : "chest";
        EmoteFx.Spec fx = null;
        if (e.has("fx"))
            fx = new EmoteFx.Spec(e.get("fx").getAsString(), cells(e.get("shape")), colors(e.get("color")),
                (int) num(e, "count", 8), num(e, "speed", 1), num(e, "life", 1), num(e, "size", 0.12f),
                num(e, "gravity", 0), num(e, "dur", 0), num(e, "radius", 0), num(e, "spin", 0),
                str(e, "text"));
        EmoteFx.PropSpec prop = null;
        if (e.has("prop")) {
            float[] pos = vec(e, "pos", 3), rot = vec(e, "rot", 3), vel = vec(e, "vel", 3);
            // "dur" and "spin" are shared keys, read for both the effect and the prop of one
            // event.
            prop = new EmoteFx.PropSpec(e.get("prop").getAsString(), e.has("at") ? at : "ground", num(e, "dur", 0),
                pos[0], pos[1], pos[2], rot[0], rot[1], rot[2], num(e, "scale", 0.5f), str(e, "anim"),
                vel[0], vel[1], vel[2], num(e, "release", 0), num(e, "spin", 0), num(e, "pulse", 0));
        }
        return new Event(num(e, "t", 0), soundId(str(e, "sound")), num(e, "volume", 1),
            num(e, "pitch", 1), soundId(str(e, "music")), num(e, "every", 0), at, fx, prop);
    }

    /** Bare ids get the velo-client namespace; full ids ("namespace:path") pass through untouched. */
    private static String soundId(String id) {
        // For example, "whoosh" becomes "velo-client:whoosh" and "minecraft:x" stays as it is.
        return id != null && !id.contains(":") ? "velo-client:" + id : id;
    }

    private static int[] cells(JsonElement e) {
        // An absent shape gives a single cell 0.
        if (e == null || e.isJsonNull()) return new int[]{0};
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            int[] out = new int[a.size()];
            for (int i = 0; i < out.length; i++) out[i] = EmoteFx.cell(a.get(i).getAsString());
            return out;
        }
        return new int[]{EmoteFx.cell(e.getAsString())};
    }

    /** RRGGBB hex with an optional '#', or the literal "rainbow" as -1. */
    private static int[] colors(JsonElement e) {
        // An absent colour gives white; a single string is wrapped into a one-element array.
        if (e == null || e.isJsonNull()) return new int[]{0xFFFFFF};
        JsonArray a = e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        if (!e.isJsonArray()) a.add(e);
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) {
            String c = a.get(i).getAsString();
            // For example, "#FF8800" and "FF8800" both parse to 0xFF8800. Bad hex throws and drops
            // the event.
            out[i] = "rainbow".equals(c) ? -1 : Integer.parseInt(c.startsWith("#") ? c.substring(1) : c, 16);
        }
        return out;
    }

    private static float[] vec(JsonObject o, String key, int n) {
        float[] out = new float[n];
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            // Missing components stay 0; extra ones are ignored.
            for (int i = 0; i < Math.min(n, a.size()); i++) out[i] = a.get(i).getAsFloat();
        }
        return out;
    }

    private static float num(JsonObject o, String key, float fallback) {
        // A JSON null is treated as absent, so the fallback applies.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsFloat() : fallback;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
