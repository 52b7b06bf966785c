/*
 * Builds an index from result item id to the recipes that make it, by walking the recipe JSON
 * files under the game's data/minecraft directory and parsing each supported recipe type into a
 * Recipe. Callers use forItem, which returns an empty list and starts loadAsync until a daemon
 * thread has stored the finished map in the volatile byResult field; ready reports whether that
 * has happened. Ingredients expand #tag references through tag, which reads the item tag files
 * under the same root and caches each expansion in the shared TAGS map. Each result's recipe list
 * is sorted by kind, so plain crafting comes first.
 */
package net.bravovan.velo.dev.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Vanilla recipes, read straight from the Minecraft jar's own JSON data.
 *
 * <p>Tags are expanded into every concrete item (so "any planks" lists every
 * plank). Recipe data is read once, on a background thread.
 */
public final class StorageRecipes {

    /** One recipe input: any one of these tag-expanded items; {@code label} names
     *  the tag the options came from, if any. */
    public record Ingredient(List<String> options, String label) {}

    /** One way to craft: what it yields, and what it consumes (null = empty slot). */
    public record Recipe(String id, String kind, String result, int count, List<Ingredient> inputs,
            int width, boolean shaped) {

        /**
         * Maps cooking, cutting and smithing kinds to their block id; any other kind is crafting,
         * which needs a table only when it cannot fit a 2x2 grid. For example, a shaped recipe of
         * width 2 with 6 slots has 6/2 = 3 rows and needs a table, a shaped 2x2 has 2 rows and
         * returns null, and a shapeless recipe needs a table only above 4 inputs.
         */
        public String station() {
            return switch (kind) {
                case "smelting" -> "minecraft:furnace";
                case "blasting" -> "minecraft:blast_furnace";
                case "smoking" -> "minecraft:smoker";
                case "campfire" -> "minecraft:campfire";
                case "stonecutting" -> "minecraft:stonecutter";
                case "smithing" -> "minecraft:smithing_table";
                default -> {
                    // Math.max guards the row count against a shaped recipe whose pattern is
                    // empty, where width is 0.
                    boolean table = shaped
                            ? width > 2 || inputs.size() / Math.max(1, width) > 2
                            : inputs.size() > 4;
                    yield table ? "minecraft:crafting_table" : null; // 2x2 = hand
                }
            };
        }

        /** How many slots each distinct ingredient fills, for crafting ONE of this. */
        public Map<Ingredient, Integer> needs() {
            // Slots are counted by record equality, so two slots match when their options and
            // label are equal; a chest-like ring of 8 identical plank slots gives one entry mapped
            // to 8. LinkedHashMap keeps first-appearance order, and null (empty) slots are
            // skipped.
            Map<Ingredient, Integer> needs = new LinkedHashMap<>();
            for (Ingredient input : inputs) {
                if (input != null) {
                    needs.merge(input, 1, Integer::sum);
                }
            }
            return needs;
        }
    }

    /**
     * Cache from a tag name, exactly as it was requested, to its expanded items; every access
     * locks on the map itself, and entries are never removed.
     */
    private static final Map<String, List<String>> TAGS = new HashMap<>();
    /**
     * Null until the background load finishes; it is assigned only once the map is fully built,
     * and volatile makes that map visible to the threads that read it.
     */
    private static volatile Map<String, List<Recipe>> byResult;
    /**
     * Set while a loader thread runs, so repeated calls do not start another one.
     */
    private static volatile boolean loading;

    private StorageRecipes() {}

    /** Every recipe yielding this item; empty (and starts loading) until the data is read. */
    public static List<Recipe> forItem(String itemId) {
        // Reads the volatile field once, so the null check and the lookup use the same map.
        Map<String, List<Recipe>> map = byResult;
        if (map == null) {
            loadAsync();
            return List.of();
        }
        // Unknown items, and every item after a failed load, get an empty list.
        return map.getOrDefault(itemId, List.of());
    }

    /**
     * True once a map is stored, including the empty map stored after a failure.
     */
    public static boolean ready() {
        return byResult != null;
    }

    public static void loadAsync() {
        // After a failed load byResult holds an empty map, so a load is never retried.
        if (byResult != null || loading) {
            return;
        }
        loading = true;
        Thread thread = new Thread(() -> {
            try {
                // Any error, including an Error, is replaced by an empty map, so ready turns true
                // and forItem stops starting new loads.
                byResult = load();
            } catch (Throwable ignored) {
                // Recipe data is a nice-to-have — never let it break the client.
                byResult = Map.of();
            } finally {
                // Runs after byResult is assigned, so a caller never sees both fields unset
                // between the two writes.
                loading = false;
            }
        }, "Vayxo storage recipes");
        // Daemon, so an unfinished load does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /** The {@code data/minecraft} root: from the minecraft mod container, or found
     *  via a known recipe resource on the classpath. */
    private static Path dataRoot() {
        // Prefers the path from the Fabric mod container; if it is absent, the known stick recipe
        // is used to find the directory on the classpath.
        var jar = FabricLoader.getInstance().getModContainer("minecraft");
        Path root = jar.flatMap(container -> container.findPath("data/minecraft")).orElse(null);
        if (root != null) {
            return root;
        }
        try {
            var stick = StorageRecipes.class.getClassLoader()
                    .getResource("data/minecraft/recipe/stick.json");
            if (stick == null) {
                return null;
            }
            // .../data/minecraft/recipe/stick.json → .../data/minecraft
            return Path.of(stick.toURI()).getParent().getParent();
        } catch (FileSystemNotFoundException opened) {
            // the resource lives in a jar: open a file system over it.
            try {
                var stick = StorageRecipes.class.getClassLoader()
                        .getResource("data/minecraft/recipe/stick.json");
                // Path.of throws FileSystemNotFoundException for a jar URI that has no zip file
                // system open; this opens one and leaves it open, because the returned path reads
                // through it.
                FileSystem fs = FileSystems.newFileSystem(stick.toURI(), Map.of());
                return fs.provider().getPath(stick.toURI()).getParent().getParent();
            } catch (Exception alsoIgnored) {
                return null;
            }
        } catch (Exception ignored) {
            // Every failure ends in null, which load turns into an empty index.
            return null;
        }
    }

    private static Map<String, List<Recipe>> load() throws Exception {
        // A missing root yields an empty map, which still counts as loaded.
        Path root = dataRoot();
        Map<String, List<Recipe>> map = new HashMap<>();
        if (root == null) {
            return map;
        }
        Path recipes = root.resolve("recipe");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(recipes)) {
            // Sorting by path fixes the order in which each result's recipes are added; the later
            // kind sort is stable, so recipes of the same kind keep this order.
            files = walk.filter(path -> path.toString().endsWith(".json")).sorted().toList();
        }
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // The id comes from the file name alone, so a file in a subfolder gets an id
                // without its folder.
                String name = file.getFileName().toString().replace(".json", "");
                Recipe recipe = parse(root, "minecraft:" + name, json);
                if (recipe != null) {
                    // Recipes of unsupported types, or with no readable result, come back null and
                    // are skipped.
                    map.computeIfAbsent(recipe.result(), key -> new ArrayList<>()).add(recipe);
                }
            } catch (Exception ignored) {
                // one odd recipe must not drop the rest
            }
        }
        // Straight crafting first, then upgrading, cutting, smelting…
        for (List<Recipe> list : map.values()) {
            // List.sort is stable, so ties keep their file order; campfire and any unlisted kind
            // sort last.
            list.sort((a, b) -> Integer.compare(order(a.kind()), order(b.kind())));
        }
        return map;
    }

    private static int order(String kind) {
        return switch (kind) {
            case "crafting" -> 0;
            case "smithing" -> 1;
            case "stonecutting" -> 2;
            case "smelting" -> 3;
            case "blasting" -> 4;
            case "smoking" -> 5;
            default -> 6;
        };
    }

    private static Recipe parse(Path root, String id, JsonObject json) {
        // The namespace is dropped before matching; a file with no type gets "", which falls to
        // the default branch and is skipped.
        String type = json.has("type") ? json.get("type").getAsString().replace("minecraft:", "") : "";
        String[] result = result(json.get("result"));
        if (result == null) {
            return null;
        }
        String out = result[0];
        // result returns the count as text, so it is parsed back here.
        int count = Integer.parseInt(result[1]);
        switch (type) {
            case "crafting_shaped" -> {
                JsonArray pattern = json.getAsJsonArray("pattern");
                JsonObject key = json.getAsJsonObject("key");
                // Width is the longest row; shorter rows are padded with null slots below, so the
                // grid holds rows × width slots in row-major order, matching what station expects.
                int width = 0;
                for (JsonElement row : pattern) {
                    width = Math.max(width, row.getAsString().length());
                }
                List<Ingredient> grid = new ArrayList<>();
                Map<Character, Ingredient> keys = new HashMap<>();
                for (JsonElement rowElement : pattern) {
                    String row = rowElement.getAsString();
                    for (int i = 0; i < width; i++) {
                        char c = i < row.length() ? row.charAt(i) : ' ';
                        // A space or a character with no key entry becomes an empty slot. The keys
                        // map builds each character's Ingredient once, so repeated characters
                        // share one instance and expand their tag only once.
                        grid.add(c == ' ' || !key.has(String.valueOf(c)) ? null
                                : keys.computeIfAbsent(c, k -> ingredient(root, key.get(String.valueOf(k)))));
                    }
                }
                return new Recipe(id, "crafting", out, count, grid, width, true);
            }
            case "crafting_shapeless" -> {
                List<Ingredient> inputs = new ArrayList<>();
                for (JsonElement element : json.getAsJsonArray("ingredients")) {
                    inputs.add(ingredient(root, element));
                }
                // Width 3 is nominal here, since station looks only at the input count for
                // shapeless recipes.
                return new Recipe(id, "crafting", out, count, inputs, 3, false);
            }
            case "crafting_transmute" -> {
                // an input item plus a material
                return new Recipe(id, "crafting", out, count,
                        List.of(ingredient(root, json.get("input")),
                                ingredient(root, json.get("material"))), 3, false);
            }
            case "crafting_imbue" -> {
                Ingredient material = ingredient(root, json.get("material"));
                Ingredient source = ingredient(root, json.get("source"));
                List<Ingredient> inputs = new ArrayList<>();
                // Fills a 3x3 grid with the source at index 4, the centre, and the material in the
                // other eight slots.
                for (int i = 0; i < 9; i++) {
                    inputs.add(i == 4 ? source : material);
                }
                return new Recipe(id, "crafting", out, count, inputs, 3, true);
            }
            // The kind keeps the type name, which station and order both match directly.
            case "smelting", "blasting", "smoking", "stonecutting" -> {
                return new Recipe(id, type, out, count, List.of(ingredient(root, json.get("ingredient"))), 1, false);
            }
            case "campfire_cooking" -> {
                // Renamed to "campfire" to match station; order has no case for it, so it sorts
                // last.
                return new Recipe(id, "campfire", out, count, List.of(ingredient(root, json.get("ingredient"))), 1, false);
            }
            case "smithing_transform" -> {
                // Template, base and addition become three inputs, all taken by station to the
                // smithing table.
                return new Recipe(id, "smithing", out, count, List.of(
                        ingredient(root, json.get("template")),
                        ingredient(root, json.get("base")),
                        ingredient(root, json.get("addition"))), 3, false);
            }
            default -> {
                return null; // other recipe types aren't read
            }
        }
    }

    /** Result as [itemId, count] — handles bare strings, {id,count}, {item,count}. */
    private static String[] result(JsonElement element) {
        // No result makes parse return null, so that recipe is left out.
        if (element == null) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            // A bare id string means a count of 1.
            return new String[] {element.getAsString(), "1"};
        }
        JsonObject object = element.getAsJsonObject();
        String id = object.has("id") ? object.get("id").getAsString()
                : object.has("item") ? object.get("item").getAsString() : null;
        if (id == null) {
            return null;
        }
        // A missing count defaults to 1.
        int count = object.has("count") ? object.get("count").getAsInt() : 1;
        return new String[] {id, String.valueOf(count)};
    }

    /** One slot: a concrete item, a list, a #tag, or an empty {} slot. */
    private static Ingredient ingredient(Path root, JsonElement element) {
        if (element == null) {
            // A missing field gives a slot with no options and the label "?" instead of null, so
            // it still counts in needs.
            return new Ingredient(List.of(), "?");
        }
        // LinkedHashSet drops duplicates but keeps order: an oak planks entry followed by the
        // planks tag lists oak planks once, first.
        Set<String> options = new LinkedHashSet<>();
        String label = null;
        List<JsonElement> parts = new ArrayList<>();
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(parts::add);
        } else {
            parts.add(element);
        }
        for (JsonElement part : parts) {
            String value;
            if (part.isJsonObject()) {
                JsonObject object = part.getAsJsonObject(); // {"item": …} or {"tag": …}
                // An object with neither item nor tag, such as an empty {}, gives null and adds
                // nothing.
                value = object.has("item") ? object.get("item").getAsString()
                        : object.has("tag") ? "#" + object.get("tag").getAsString() : null;
            } else {
                value = part.getAsString();
            }
            if (value == null) {
                continue;
            }
            if (value.startsWith("#")) {
                String tag = value.substring(1);
                options.addAll(tag(root, tag, 0));
                // With several tags in one slot, the label names only the last one.
                label = "Any " + StorageStore.pretty(tag);
            } else {
                // Bare ids get the minecraft namespace; ids that come from tag expansion are added
                // as the tag files give them.
                options.add(value.contains(":") ? value : "minecraft:" + value);
            }
        }
        return new Ingredient(List.copyOf(options), label);
    }

    /** Expand a tag to concrete items (recursive through nested tags). */
    private static List<String> tag(Path root, String tag, int depth) {
        // The cache is checked under the lock, but the expansion below runs outside it, so two
        // threads may both build the same tag, and the later put wins.
        synchronized (TAGS) {
            List<String> cached = TAGS.get(tag);
            if (cached != null) {
                return cached;
            }
        }
        List<String> items = new ArrayList<>();
        // The namespace is dropped, so "minecraft:logs" and "logs" both read tags/item/logs.json
        // under this root.
        String path = tag.contains(":") ? tag.substring(tag.indexOf(':') + 1) : tag;
        Path file = root.resolve("tags").resolve("item").resolve(path + ".json");
        // Depth 8 stops runaway nesting; past that depth, or with no file, the tag expands to an
        // empty list, which is cached too.
        if (depth < 8 && Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement element : json.getAsJsonArray("values")) {
                    String value = element.isJsonObject()
                            ? element.getAsJsonObject().get("id").getAsString() : element.getAsString();
                    if (value.startsWith("#")) {
                        for (String nested : tag(root, value.substring(1), depth + 1)) {
                            // A linear contains check keeps the first occurrence of each item and
                            // its order.
                            if (!items.contains(nested)) {
                                items.add(nested);
                            }
                        }
                    } else if (!items.contains(value)) {
                        items.add(value);
                    }
                }
            } catch (Exception ignored) {
                // a bad tag file must not break recipes
            }
        }
        synchronized (TAGS) {
            // Whatever was collected is cached, including an empty or partial list left by a
            // failed read.
            TAGS.put(tag, items);
        }
        return items;
    }

}
