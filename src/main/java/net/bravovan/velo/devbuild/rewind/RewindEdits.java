/*
 * Holds the editing state for one recording: a list of clips and the index of the selected clip.
 * Each clip has per-property animation tracks and settings for visibility, skins, hidden parts and
 * background. Each track combines an optional constant with keyframes keyed by tick. Clip.value
 * turns on angle wrapping for yaw and roll, then hands off to Track.at, which blends the keys on
 * either side of the tick. load reads the JSON sidecar through Gson, falls back to autosave
 * backups, and otherwise builds one default clip per segment. save writes the whole object back to
 * the sidecar.
 */
package net.bravovan.velo.devbuild.rewind;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-recording clip/timeline editing. Stored as a JSON sidecar next to the recording
 * file, never inside it.
 */
public final class RewindEdits {

    // ---- Animatable properties ----

    public record Property(String id, String label, String group, double min, double max, double step, double def,
                           String unit) {}

    /**
     * property() scans this fixed list linearly before it tries the dynamic "voice:" prefix.
     */
    public static final List<Property> PROPERTIES = List.of(
            new Property("cam_x", "Camera X", "Camera", -30_000_000, 30_000_000, 0.1, 0, ""),
            new Property("cam_y", "Camera Y", "Camera", -2048, 2048, 0.1, 64, ""),
            new Property("cam_z", "Camera Z", "Camera", -30_000_000, 30_000_000, 0.1, 0, ""),
            new Property("cam_yaw", "Yaw", "Camera", -360, 360, 0.5, 0, "°"),
            new Property("cam_pitch", "Pitch", "Camera", -90, 90, 0.5, 0, "°"),
            new Property("cam_roll", "Roll", "Camera", -180, 180, 0.5, 0, "°"),
            new Property("fov", "FOV", "Camera", 10, 150, 1, 70, "°"),
            new Property("speed", "Speed", "Playback", 0.1, 8, 0.05, 1, "x"),
            new Property("time", "Time of day", "World", 0, 24000, 50, 6000, ""),
            new Property("rain", "Rain", "World", 0, 1, 0.05, 0, ""),
            new Property("thunder", "Thunder", "World", 0, 1, 0.05, 0, ""),
            new Property("fog", "Fog", "World", 0, 8, 0.1, 1, "x"),
            new Property("volume", "All audio", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_players", "Players", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_hostile", "Hostile mobs", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_neutral", "Friendly mobs", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_blocks", "Blocks", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_weather", "Weather", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_ambient", "Ambient", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_records", "Jukebox", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_music", "Music", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_voice", "Voice chat", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_mic", "My microphone", "Audio", 0, 2, 0.05, 1, "x"),
            new Property("vol_system", "System audio", "Audio", 0, 2, 0.05, 1, "x")
    );

    /** Per-speaker voice channels (uuid→name). */
    public static final Map<String, String> VOICE_NAMES = new ConcurrentHashMap<>();

    /** Returns a property descriptor, including dynamic per-player voice tracks "voice:<uuid>". */
    public static Property property(String id) {
        // A null id never matches here, because equals(null) returns false, so it falls through to
        // the prefix check.
        for (Property p : PROPERTIES)
            if (p.id().equals(id))
                return p;
        // The length check needs at least one character after the six-character "voice:" prefix.
        // With no known name, "voice:abcdef1234" gets the label "Voice abcdef12".
        if (id != null && id.startsWith("voice:") && id.length() > 6) {
            String uuid = id.substring(6);
            String name = VOICE_NAMES.get(uuid);
            return new Property(id, "Voice " + (name != null ? name : uuid.substring(0, Math.min(8, uuid.length()))),
                    "Audio", 0, 2, 0.05, 1, "x");
        }
        // Unknown ids give null, so callers must handle a missing descriptor.
        return null;
    }

    public static final List<String> BACKGROUNDS = List.of("World", "No terrain", "Green screen", "Blue screen", "Black");

    public static final List<String> INTERPOLATIONS = List.of("Smooth", "Linear", "Ease in", "Ease out", "Hold");

    // ---- Data ----

    public static final class Key {

        public double value;
        /**
         * Track.at treats any string it does not recognise as Smooth, through its default branch.
         */
        public String interp = "Smooth";
        public String label = ""; // optional marker caption

        public Key() {
        }

        Key(double v) {
            value = v;
        }
    }

    /** One property lane: an optional constant override plus keyframes by tick. */
    public static final class Track {

        /**
         * Used only when keys is empty; once any keyframe exists, at() ignores it.
         */
        public Double global;
        public TreeMap<Integer, Key> keys = new TreeMap<>();

        public boolean active() {
            return global != null || !keys.isEmpty();
        }

        /**
         * Returns null when there are no keys and no global value. For example, keys at 10 (0) and
         * 20 (100) with Linear at tick 15 give t = 0.5 and a result of 50.
         */
        public Double at(double tick, boolean angle) {
            if (keys.isEmpty())
                return global;
            var lo = keys.floorEntry((int) Math.floor(tick));
            var hi = keys.ceilingEntry((int) Math.ceil(tick));
            // Before the first key the first value holds, and past the last key the last value
            // holds.
            if (lo == null)
                return hi.getValue().value;
            // A tick that lands exactly on a key finds the same entry through both floor and
            // ceiling.
            if (hi == null || hi.getKey().equals(lo.getKey()))
                return lo.getValue().value;
            double t = (tick - lo.getKey()) / (double) (hi.getKey() - lo.getKey());
            // The lower key's mode shapes the whole span up to the next key.
            t = switch (lo.getValue().interp) {
                case "Linear" -> t;
                case "Ease in" -> t * t * t;
                case "Ease out" -> 1 - Math.pow(1 - t, 3);
                // Hold keeps the lower value until the tick reaches the next key.
                case "Hold" -> 0;
                default -> t * t * (3 - 2 * t); // Smooth
            };
            double a = lo.getValue().value, b = hi.getValue().value;
            if (angle) {
                // Example: a = 350 and b = 10 give -340 % 360 = -340, then 200, then 20. At t =
                // 0.5 the result is 360, which is not wrapped back into range. Angle lanes use the
                // eased t and never the cubic below.
                double d = ((b - a) % 360 + 540) % 360 - 180; // shortest signed arc
                return a + d * t;
            }
            // Smooth = neighbour-aware cubic (Catmull-Rom); other modes eased linear.
            if ("Smooth".equals(lo.getValue().interp)) {
                // Where there is no outer neighbour, the endpoint value is reused, which flattens
                // the curve at the ends of the track.
                var k0 = keys.lowerEntry(lo.getKey()); // neighbouring keys outside [lo, hi]
                var k3 = keys.higherEntry(hi.getKey());
                double p0 = k0 == null ? a : k0.getValue().value;
                double p3 = k3 == null ? b : k3.getValue().value;
                // u is the uneased fraction, so the cubic replaces smoothstep easing here; its
                // output can go beyond a and b.
                double u = (tick - lo.getKey()) / (double) (hi.getKey() - lo.getKey());
                double u2 = u * u, u3 = u2 * u;
                return 0.5 * ((2 * a) + (-p0 + b) * u + (2 * p0 - 5 * a + 4 * b - p3) * u2
                        + (-p0 + 3 * a - 3 * b + p3) * u3);
            }
            // Linear, Ease in, Ease out and Hold all reach this point as a straight blend over
            // their eased t.
            return a + (b - a) * t;
        }
    }

    public static final class Clip {

        public String name = "Clip";
        public int segment, start, length;
        /**
         * Keyed by property id, with insertion order kept so the JSON comes out in a stable order.
         */
        public Map<String, Track> tracks = new LinkedHashMap<>();
        public List<String> hidden = new ArrayList<>();
        public Map<String, String> skins = new LinkedHashMap<>();
        public Map<String, List<String>> hideParts = new LinkedHashMap<>();
        public boolean hideNames;
        public String background;

        /**
         * Creates and stores an empty track on first access, so merely calling this adds an entry
         * that save will write.
         */
        public Track track(String id) {
            return tracks.computeIfAbsent(id, k -> new Track());
        }

        public Double value(String id, double tick) {
            var t = tracks.get(id);
            // Only yaw and roll wrap; pitch blends as a plain number. A missing track, or one with
            // no keys and no global, gives null.
            return t == null ? null : t.at(tick, id.equals("cam_yaw") || id.equals("cam_roll"));
        }
    }

    // ---- State (one per opened recording) ----

    public List<Clip> clips = new ArrayList<>();
    /**
     * An index into clips that load clamps into range.
     */
    public int selected;

    public static Path fileFor(Path recording) {
        // "demo.rec" maps to "demo.rec.json" in the same directory.
        return recording.resolveSibling(recording.getFileName() + ".json");
    }

    /**
     * Gson skips static fields by default, so only clips and selected are serialised.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * segmentTicks supplies the length of each default clip when no saved edits are usable.
     */
    public static RewindEdits load(Path recording, int[] segmentTicks) {
        RewindEdits e = null;
        try {
            var path = fileFor(recording);
            // Read or parse errors are swallowed and handled as if the sidecar were missing.
            if (Files.exists(path))
                e = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), RewindEdits.class);
        } catch (Exception ignored) {
        }
        // Fall back to the autosave backups if the sidecar is missing or has no clips.
        if (e == null || e.clips == null || e.clips.isEmpty())
            for (var b : RewindAutosave.backups(recording))
                try {
                    // Backups are tried in the order RewindAutosave returns them, and the first
                    // one with clips wins.
                    e = GSON.fromJson(Files.readString(b, StandardCharsets.UTF_8), RewindEdits.class);
                    if (e != null && e.clips != null && !e.clips.isEmpty())
                        break;
                    // Reset so that a backup without clips is not kept as the result.
                    e = null;
                } catch (Exception ignored) {
                    e = null;
                }
        // With zero segments the new clips list stays empty.
        if (e == null || e.clips == null || e.clips.isEmpty()) {
            e = new RewindEdits();
            for (int i = 0; i < segmentTicks.length; i++) {
                var c = new Clip();
                c.name = "Clip " + (i + 1);
                c.segment = i;
                c.length = segmentTicks[i];
                e.clips.add(c);
            }
        }
        // For example, a stored selected of 5 with 3 clips becomes 2. With no clips it becomes 0.
        e.selected = Math.max(0, Math.min(e.clips.size() - 1, e.selected));
        return e;
    }

    public void save(Path recording) {
        try {
            // Overwrites the sidecar; any I/O failure is ignored, so the caller gets no signal.
            Files.writeString(fileFor(recording), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /**
     * Requires clips to be non-empty, since selected is used directly as a list index.
     */
    public Clip clip() {
        return clips.get(selected);
    }
}
