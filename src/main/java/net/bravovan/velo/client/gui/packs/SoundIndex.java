/*
 * Builds and edits a catalogue of sound events from sounds.json documents. game() merges each
 * document returned by PackBridge.readGameStack into a sorted map, in the order returned, and
 * caches the result. merge applies each entry on top of earlier ones, appending variants unless
 * the entry sets replace. withPack and changedBy layer a pack's assets/minecraft/sounds.json over
 * that catalogue, and writeEvent writes one event back into that file with replace set. groupOf
 * and label derive a category and a readable name from an event id alone.
 */
package net.bravovan.velo.client.gui.packs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Catalogue of every game sound event, read from the game's
 * {@code sounds.json}. Each event maps to one or more {@code .ogg} variants
 * under its namespace's {@code sounds/} folder.
 */
public final class SoundIndex {

    /** Loose grouping by id prefix. */
    public enum Group {
        MUSIC("Music"), AMBIENT("Ambient"), BLOCKS("Blocks"), ENTITIES("Entities"),
        ITEMS("Items"), UI("Interface"), WEATHER("Weather"), OTHER("Other");

        /**
         * Display text for the group; it can differ from the constant name, as with UI shown as
         * "Interface".
         */
        public final String label;

        Group(String label) {
            this.label = label;
        }
    }

    public record Variant(String name, float volume, float pitch, int weight, boolean stream) {
        /** Resource key this variant's audio lives at. */
        public String assetKey() {
            // A name without a namespace falls back to minecraft, e.g. "ambient/cave/cave1"
            // becomes "minecraft:sounds/ambient/cave/cave1.ogg".
            int colon = name.indexOf(':');
            String ns = colon < 0 ? "minecraft" : name.substring(0, colon);
            String path = colon < 0 ? name : name.substring(colon + 1);
            return ns + ":sounds/" + path + ".ogg";
        }

        /** File-friendly short name. */
        public String shortName() {
            // lastIndexOf gives -1 when there is no slash, so the whole name is returned.
            return name.substring(name.lastIndexOf('/') + 1);
        }
    }

    public record Event(String id, List<Variant> variants, String subtitle) {
        public Group group() {
            return groupOf(id);
        }
    }

    private SoundIndex() {
    }

    public static Group groupOf(String id) {
        // The namespace is dropped before matching, and the matches are plain prefix tests, so
        // "minecraft:block.stone.break" and "blocks_custom" both land in BLOCKS.
        String e = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        if (e.startsWith("music") || e.startsWith("record")) {
            return Group.MUSIC;
        }
        if (e.startsWith("ambient")) {
            return Group.AMBIENT;
        }
        if (e.startsWith("block")) {
            return Group.BLOCKS;
        }
        if (e.startsWith("entity")) {
            return Group.ENTITIES;
        }
        if (e.startsWith("item")) {
            return Group.ITEMS;
        }
        if (e.startsWith("ui")) {
            return Group.UI;
        }
        if (e.startsWith("weather")) {
            return Group.WEATHER;
        }
        return Group.OTHER;
    }

    /**
     * Null until game() finishes its first build; gameReady reports just that.
     */
    private static volatile Map<String, Event> game;

    /**
     * The vanilla catalogue, composed from every {@code sounds.json} in the
     * game stack (see {@link PackBridge#readGameStack}); cached after the
     * first call.
     */
    public static Map<String, Event> game() {
        // The volatile field is read once into a local so the null check and the return see the
        // same map.
        Map<String, Event> known = game;
        if (known != null) {
            return known;
        }
        Map<String, Event> out = new TreeMap<>();
        for (byte[] data : PackBridge.readGameStack("minecraft:sounds.json")) {
            merge(out, data);
        }
        // Published only after every document is merged, so readers never see a partly filled
        // catalogue.
        game = out;
        return out;
    }

    public static boolean gameReady() {
        return game != null;
    }

    private static void merge(Map<String, Event> events, byte[] data) {
        JsonObject json;
        try {
            // A document that fails to parse or isn't a JSON object is ignored whole.
            json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject def = e.getValue().getAsJsonObject();
            // Bare keys get the minecraft namespace, so "foo" and "minecraft:foo" name the same
            // event.
            String id = e.getKey().contains(":") ? e.getKey() : "minecraft:" + e.getKey();
            boolean replace = def.has("replace") && def.get("replace").getAsBoolean();
            Event before = events.get(id);
            // Without replace the new variants are appended: an earlier [a] plus a later entry [b]
            // gives [a, b]; with replace it gives [b].
            List<Variant> variants = new ArrayList<>(replace || before == null ? List.of() : before.variants());
            variants.addAll(parseVariants(def));
            // replace affects only the variants; an entry without a subtitle keeps the earlier
            // one.
            String subtitle = def.has("subtitle") ? def.get("subtitle").getAsString()
                    : before != null ? before.subtitle() : null;
            events.put(id, new Event(id, variants, subtitle));
        }
    }

    private static List<Variant> parseVariants(JsonObject def) {
        List<Variant> out = new ArrayList<>();
        if (!def.has("sounds")) {
            return out;
        }
        for (JsonElement s : def.getAsJsonArray("sounds")) {
            if (s.isJsonPrimitive()) {
                // A bare string is a variant with every option at its default.
                out.add(new Variant(s.getAsString(), 1f, 1f, 1, false));
                continue;
            }
            if (!s.isJsonObject()) {
                continue;
            }
            JsonObject o = s.getAsJsonObject();
            if (o.has("type") && o.get("type").getAsString().equals("event")) {
                continue; // event sub-reference, not playable audio
            }
            // An object entry without "name", or with a mistyped field, is skipped.
            try {
                out.add(new Variant(
                        o.get("name").getAsString(),
                        o.has("volume") ? o.get("volume").getAsFloat() : 1f,
                        o.has("pitch") ? o.get("pitch").getAsFloat() : 1f,
                        o.has("weight") ? o.get("weight").getAsInt() : 1,
                        o.has("stream") && o.get("stream").getAsBoolean()));
            } catch (RuntimeException ex) {
                continue;
            }
        }
        return out;
    }

    /** Where the pack's sounds.json lives. */
    private static Path soundsJson(Path packRoot) {
        // Only the minecraft namespace's sounds.json is read and written.
        return packRoot.resolve("assets/minecraft/sounds.json");
    }

    /**
     * A missing or unparsable file reads as an empty object, so the pack looks like it changes
     * nothing.
     */
    private static JsonObject readPackJson(Path packRoot) {
        try {
            Path file = soundsJson(packRoot);
            return Files.exists(file)
                    ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /**
     * An event as the GAME would resolve it with this pack applied on top -
     * what the editor should present as "current".
     */
    public static Event withPack(String id, Path packRoot) {
        // Seeding a one-entry map with the game's event lets merge apply the pack entry with the
        // same append or replace rules the game uses.
        Map<String, Event> merged = new TreeMap<>();
        Event base = game().get(id);
        if (base != null) {
            merged.put(id, base);
        }
        JsonObject pack = readPackJson(packRoot);
        // The pack may key the event with or without its namespace; the bare form is tried first.
        String key = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        JsonElement def = pack.has(key) ? pack.get(key) : pack.get(id);
        if (def != null && def.isJsonObject()) {
            // The entry is wrapped in a one-key document so it can go through merge unchanged.
            JsonObject wrapper = new JsonObject();
            wrapper.add(id, def);
            merge(merged, wrapper.toString().getBytes(StandardCharsets.UTF_8));
        }
        Event out = merged.get(id);
        // An id found neither in the game nor in the pack yields an event with no variants and no
        // subtitle.
        return out != null ? out : new Event(id, new ArrayList<>(), null);
    }

    /** Every event the pack changes: its sounds.json entries plus loose ogg overrides. */
    public static Map<String, Event> changedBy(Path packRoot) {
        // Insertion order puts the pack's own entries first, then loose overrides in the
        // catalogue's sorted order.
        Map<String, Event> out = new LinkedHashMap<>();
        JsonObject pack = readPackJson(packRoot);
        for (String key : pack.keySet()) {
            String id = key.contains(":") ? key : "minecraft:" + key;
            out.put(id, withPack(id, packRoot));
        }
        // loose ogg overrides of game events that sounds.json doesn't mention
        for (Event e : game().values()) {
            if (out.containsKey(e.id())) {
                continue;
            }
            for (Variant v : e.variants()) {
                // A game event counts as changed when the pack holds a file for any one of its
                // variants; the event itself is returned as the game defines it.
                if (Files.exists(PackContents.file(packRoot, v.assetKey()))) {
                    out.put(e.id(), e);
                    break;
                }
            }
        }
        return out;
    }

    /** Write the pack's full entry for one event (replace semantics). */
    public static void writeEvent(Path packRoot, Event event) throws IOException {
        Path existing = soundsJson(packRoot);
        JsonObject pack;
        try {
            // Unlike readPackJson, an unparsable file raises an IOException, so the write cannot
            // replace it with a file holding just this one event.
            pack = Files.exists(existing)
                    ? JsonParser.parseString(Files.readString(existing, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Unreadable sounds.json: " + existing, e);
        }
        String key = event.id().startsWith("minecraft:") ? event.id().substring("minecraft:".length()) : event.id();
        // Drops the namespaced form of the key; for minecraft ids the entry is then stored only
        // under its bare key.
        pack.remove(event.id());
        JsonObject def = new JsonObject();
        // replace makes the written list the complete variant set instead of an addition to the
        // game's list.
        def.addProperty("replace", true);
        JsonArray sounds = new JsonArray();
        for (Variant v : event.variants()) {
            // A variant with all defaults is written as a bare string, the same form parseVariants
            // reads back as defaults.
            if (v.volume() == 1f && v.pitch() == 1f && v.weight() == 1 && !v.stream()) {
                sounds.add(v.name());
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("name", v.name());
                if (v.volume() != 1f) {
                    o.addProperty("volume", round(v.volume()));
                }
                if (v.pitch() != 1f) {
                    o.addProperty("pitch", round(v.pitch()));
                }
                if (v.weight() != 1) {
                    o.addProperty("weight", v.weight());
                }
                if (v.stream()) {
                    o.addProperty("stream", true);
                }
                sounds.add(o);
            }
        }
        def.add("sounds", sounds);
        // A null subtitle is omitted, so when the file is read back merge keeps the earlier
        // subtitle for this event.
        if (event.subtitle() != null) {
            def.addProperty("subtitle", event.subtitle());
        }
        pack.add(key, def);
        Path file = soundsJson(packRoot);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder()
                .setPrettyPrinting().disableHtmlEscaping().create().toJson(pack), StandardCharsets.UTF_8);
    }

    private static float round(float v) {
        // Rounds to two decimals, e.g. 0.8333 → 83.33 → 83 → 0.83.
        return Math.round(v * 100f) / 100f;
    }

    /** Readable label, e.g. {@code entity.item.pickup} -> {@code Item pickup}. */
    public static String label(String id) {
        String e = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String[] parts = e.split("\\.");
        // Only ids with three or more dot parts lose their first part: "ui.button.click" gives
        // "Button click", but "music.game" keeps both parts as "Music game".
        int from = parts.length > 2 ? 1 : 0; // drop the category prefix
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            String p = parts[i].replace('_', ' ');
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(p);
        }
        String s = sb.toString();
        // An empty result falls back to the id without its namespace; otherwise only the first
        // letter is upper case and the rest is lower-cased.
        return s.isEmpty() ? e : Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(Locale.ROOT);
    }
}
