package net.bravovan.velo.client.gui.packs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Catalogues the files under a pack folder's {@code assets/} tree by category
 * (block and item textures, particles, GUI art, models, sounds, shaders,
 * languages and the rest), and builds the same catalogue for the game's live
 * textures.
 */
public final class PackContents {

    public enum Category {
        BLOCKS("Blocks", true),
        ITEMS("Items", true),
        ENTITIES("Entities", true),
        INTERFACE("Interface", true),
        PARTICLES("Particles", true),
        ENVIRONMENT("Environment", true),
        PAINTINGS("Paintings", true),
        EFFECTS("Effects", true),
        ARMOR("Armor & trims", true),
        FONTS("Fonts", false),
        OTHER_TEXTURES("More textures", true),
        MODELS("Models", false),
        BLOCKSTATES("Block states", false),
        ITEM_DEFINITIONS("Item definitions", false),
        SOUNDS("Sounds & music", false),
        LANGUAGES("Languages", false),
        SHADERS("Shaders", false),
        SPLASHES("Splashes & credits", false),
        OTHER("Other files", false);

        /** Human name for the browser. */
        public final String label;

        /** True for categories that hold textures. */
        public final boolean textures;

        Category(String label, boolean textures) {
            this.label = label;
            this.textures = textures;
        }
    }

    /**
     * Items hold metadata only; file bytes are loaded separately through read.
     */
    public record Item(
        /** {@code namespace:path} of the file under {@code assets/}. */
        String key,
        Category category,
        /** Friendly display name derived from the filename ("oak_log" -> "Oak Log"). */
        String name,
        /** PNG vs. anything else. */
        boolean texture,
        /** Has a {@code .png.mcmeta} animation block. */
        boolean animated,
        /** File size in bytes (0 when unknown). */
        long bytes) {

        public String namespace() {
            // Both accessors assume the key holds a colon, which scan and gameTextures always
            // provide.
            return key.substring(0, key.indexOf(':'));
        }

        /** Registry-style path within the namespace. */
        public String path() {
            return key.substring(key.indexOf(':') + 1);
        }
    }

    /** The scanned folder's root. */
    public final Path root;

    /** Every catalogued file, grouped in {@link Category} order. */
    public final Map<Category, List<Item>> items = new EnumMap<>(Category.class);

    private PackContents(Path root) {
        this.root = root;
        for (Category c : Category.values()) items.put(c, new ArrayList<>());
    }

    /** Classify a resources path (the part after {@code assets/<namespace>/}). */
    public static Category categorize(String p) {
        // Classification is case-insensitive; "Textures/Block/x.png" lands in BLOCKS.
        p = p.toLowerCase(Locale.ROOT);
        if (p.startsWith("textures/")) {
            String t = p.substring("textures/".length());
            // Both singular and plural folder names are accepted, so "blocks/" and "items/" packs
            // sort the same as "block/" and "item/".
            if (t.startsWith("block/") || t.startsWith("blocks/")) return Category.BLOCKS;
            if (t.startsWith("item/") || t.startsWith("items/")) return Category.ITEMS;
            if (t.startsWith("entity/")) return Category.ENTITIES;
            if (t.startsWith("gui/") || t.startsWith("map/")) return Category.INTERFACE;
            if (t.startsWith("particle/")) return Category.PARTICLES;
            if (t.startsWith("environment/") || t.startsWith("colormap/")
                || t.startsWith("misc/") || t.startsWith("effect/")) {
                return Category.ENVIRONMENT;
            }
            if (t.startsWith("painting/")) return Category.PAINTINGS;
            if (t.startsWith("mob_effect/")) return Category.EFFECTS;
            // Under textures, models/ holds armor layers, which is why it maps to ARMOR rather
            // than MODELS.
            if (t.startsWith("trims/") || t.startsWith("models/")) return Category.ARMOR;
            if (t.startsWith("font/")) return Category.FONTS;
            return Category.OTHER_TEXTURES;
        }
        if (p.startsWith("models/")) return Category.MODELS;
        if (p.startsWith("blockstates/")) return Category.BLOCKSTATES;
        // Top-level items/ is item definitions; textures/items/ was already handled above as
        // ITEMS.
        if (p.startsWith("items/")) return Category.ITEM_DEFINITIONS;
        if (p.startsWith("sounds/") || p.equals("sounds.json")) return Category.SOUNDS;
        if (p.startsWith("lang/")) return Category.LANGUAGES;
        if (p.startsWith("shaders/") || p.startsWith("post_effect/")) return Category.SHADERS;
        if (p.startsWith("texts/")) return Category.SPLASHES;
        if (p.startsWith("font/")) return Category.FONTS;
        return Category.OTHER;
    }

    /** Scan {@code folder/assets/} into a catalogue. Missing or unreadable input
     *  yields whatever was found — an empty pack is a valid result. */
    public static PackContents scan(Path folder) {
        PackContents out = new PackContents(folder);
        Path assets = folder.resolve("assets");
        if (!Files.isDirectory(assets)) return out;

        try (Stream<Path> walk = Files.walk(assets)) {
            walk.filter(Files::isRegularFile).forEach(file -> {
                Path rel = assets.relativize(file);
                // Files sitting directly in assets/ have no namespace folder and are skipped.
                if (rel.getNameCount() < 2) return; // assets/<namespace>/<path>
                String ns = rel.getName(0).toString();
                // Backslashes become slashes so keys and categories match on Windows paths too.
                String p = rel.subpath(1, rel.getNameCount()).toString().replace('\\', '/');
                // Animation metadata is not listed on its own; it only sets the animated flag of
                // its png.
                if (p.endsWith(".png.mcmeta")) return; // folded into its png
                boolean texture = p.endsWith(".png");
                // A PNG outside a texture category (font sheets aside) is listed
                // with the other textures.
                Category category = categorize(p);
                // Fonts keep their pngs because font sheets are textures that belong with the font
                // definitions.
                if (texture && !category.textures && category != Category.FONTS) {
                    category = Category.OTHER_TEXTURES;
                }
                // Example: for stone.png the sibling checked is stone.png.mcmeta.
                boolean animated = texture && isAnimated(file.resolveSibling(file.getFileName() + ".mcmeta"));
                long bytes;
                // An unreadable size is recorded as 0 instead of dropping the file.
                try { bytes = Files.size(file); } catch (IOException ignored) { bytes = 0L; }
                out.items.get(category).add(
                    new Item(ns + ":" + p, category, displayName(p), texture, animated, bytes));
            });
        } catch (IOException | UncheckedIOException ignored) {
            // keep whatever was scanned before the failure
        }
        for (List<Item> list : out.items.values()) {
            // Sorting by path without namespace interleaves namespaces within a category.
            list.sort(Comparator.comparing(Item::path));
        }
        return out;
    }

    private static boolean isAnimated(Path meta) {
        if (!Files.exists(meta)) return false;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(meta, StandardCharsets.UTF_8)).getAsJsonObject();
            return json.has("animation");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every PNG under {@code textures/} in the live game resources, as one
     * catalogue; animation is taken from the presence of a matching
     * {@code .png.mcmeta}.
     */
    public static Map<Category, List<Item>> gameTextures() {
        Map<Category, List<Item>> out = new EnumMap<>(Category.class);
        for (Category c : Category.values()) out.put(c, new ArrayList<>());
        List<String> metas = PackBridge.listGame("textures", ".png.mcmeta");
        Set<String> animated = new HashSet<>();
        // Stripping ".mcmeta" turns ns:textures/a.png.mcmeta into ns:textures/a.png, the key
        // matched against below.
        for (String m : metas) animated.add(m.substring(0, m.length() - ".mcmeta".length()));
        for (String key : PackBridge.listGame("textures", ".png")) {
            // categorize gets the path without namespace, the same form scan gives it.
            String path = key.substring(key.indexOf(':') + 1);
            Category category = categorize(path);
            out.get(category).add(
                new Item(key, category, displayName(path), true, animated.contains(key), 0L));
        }
        // Game textures sort by full key, so namespaces group together, unlike pack scans.
        for (List<Item> list : out.values()) list.sort(Comparator.comparing(Item::key));
        return out;
    }

    /** "oak_log" / "oak-log.png" -> "Oak Log". */
    public static String displayName(String path) {
        String file = path.substring(path.lastIndexOf('/') + 1);
        // Cut at the first dot, so "a.b.png" becomes "a".
        int dot = file.indexOf('.');
        // A leading dot is kept, so ".png" is not cut down to an empty name.
        if (dot > 0) file = file.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        // Hyphens and underscores both split words; repeated separators give empty pieces that are
        // skipped.
        for (String w : file.replace('-', '_').split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        // When no word survives, such as "__", the raw file name is returned instead of an empty
        // string.
        return sb.length() == 0 ? file : sb.toString();
    }

    /** The file for item {@code key} ({@code namespace:path}) under the pack
     *  root's {@code assets/}. */
    public static Path file(Path packRoot, String key) {
        int colon = key.indexOf(':');
        return packRoot.resolve("assets").resolve(key.substring(0, colon)).resolve(key.substring(colon + 1));
    }

    /** Raw bytes for item {@code key}: from the pack folder when it has a file
     *  ({@code packRoot} non-null), else from the live game resources. Null when
     *  neither has it. */
    public static byte[] read(Path packRoot, String key) {
        if (packRoot != null) {
            Path file = file(packRoot, key);
            // A file that exists but cannot be read also falls through to the game copy.
            if (Files.isRegularFile(file)) {
                try {
                    return Files.readAllBytes(file);
                } catch (IOException ignored) {
                    // fall through to the game resources
                }
            }
        }
        return PackBridge.readGame(key);
    }

    /** Total catalogued files. */
    public int count() {
        return items.values().stream().mapToInt(List::size).sum();
    }
}
