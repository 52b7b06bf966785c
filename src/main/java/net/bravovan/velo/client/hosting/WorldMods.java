package net.bravovan.velo.client.hosting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.bravovan.velo.BravoVan;

/**
 * Builds, compares and (de)serializes the list of mods a world needs, computed from the running game itself.
 */
@Environment(EnvType.CLIENT)
public final class WorldMods {

    /**
     * One needed mod. {@code file}/{@code sha1} are set only for a mod loaded from a single local jar file.
     */
    @Environment(EnvType.CLIENT)
    public record Mod(String id, String version, String name, String file, String sha1, boolean library) {}

    /**
     * Result of compare. Each entry in different is {display name, our version, host version}; the
     * display name falls back to the id when the host sent no name.
     */
    @Environment(EnvType.CLIENT)
    public record Diff(List<Mod> missing, List<String[]> different, List<Mod> extra) {
        public boolean matches() {
            return missing.isEmpty() && different.isEmpty();
        }
    }

    /**
     * Mod ids of the game, the loader and Velo itself, which are never listed.
     */
    private static final Set<String> BUILT_IN = Set.of("minecraft", "java", "fabricloader", "mixinextras", "velo-client", "velo-addons");

    private WorldMods() {}

    /**
     * Ids generated for plain library jars, like {@code org_slf4j_slf4j-api}: a domain prefix, an underscore,
     * then the rest.
     */
    private static final Pattern GENERATED_ID = Pattern.compile(
            "^(org|com|net|io|me|dev|de|fr|it|uk|edu|javax|jakarta|kotlin|kotlinx|ca|co|gs|info|xyz)_[a-z0-9_.-]+$");

    /** True for a null id, a generated-looking id, or metadata marked as generated. */
    static boolean generated(String id, ModMetadata meta) {
        // A non-generated-looking id is still treated as generated when either loader custom value
        // marks it so; a null id always counts as generated.
        if (id != null && !GENERATED_ID.matcher(id).matches()) {
            return meta != null && (meta.containsCustomValue("fabric-loom:generated")
                    || meta.containsCustomValue("fabric-loader:generated"));
        }
        return true;
    }

    /**
     * Every namespace this instance's own registries know, or null when they cannot be read - in which case
     * nothing is filtered.
     */
    private static Set<String> registryNamespaces() {
        Set<String> namespaces = new HashSet<>();
        try {
            // Any runtime failure while walking the registries gives null, and content() then
            // skips the namespace filter instead of dropping every mod.
            for (net.minecraft.class_2378<?> registry : net.minecraft.class_7923.field_41167) {
                for (net.minecraft.class_2960 id : registry.method_10235()) {
                    namespaces.add(id.method_12836());
                }
            }
        } catch (RuntimeException e) {
            BravoVan.LOGGER.debug("Couldn't read registries for World Hosting", e);
            return null;
        }
        return namespaces;
    }

    /** Enumerate the mods this instance will actually load content from, hashing the local ones. */
    public static List<Mod> content() {
        List<Mod> out = new ArrayList<>();
        Set<String> namespaces = registryNamespaces();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            ModMetadata meta = mod.getMetadata();
            String id = meta.getId();
            // The game's, loader's and Velo's own parts.
            if (BUILT_IN.contains(id) || id.startsWith("fabric-") || id.equals("fabric-api") || id.equals("fabric")) continue;
            // Jars nested inside another mod.
            if (mod.getContainingMod().isPresent()) continue;
            // Client-only mods.
            if (!meta.getEnvironment().matches(EnvType.SERVER)) continue;
            // Library jars that the loader wraps as mods are skipped here, before the registry
            // check.
            if (generated(id, meta)) continue;
            // Keep only mods whose id (or its underscore form) is a registry namespace.
            if (namespaces != null
                    && !namespaces.contains(id) && !namespaces.contains(id.replace('-', '_'))) continue;
            String file = null;
            String sha1 = null;
            // getPaths() is only read for origins of kind PATH.
            java.util.List<java.nio.file.Path> paths = mod.getOrigin().getKind() == net.fabricmc.loader.api.metadata.ModOrigin.Kind.PATH
                    ? mod.getOrigin().getPaths() : java.util.List.of();
            // Only a single local regular file is hashed; directories, multi-path and nested
            // origins leave file and sha1 null.
            if (paths.size() == 1 && Files.isRegularFile(paths.get(0))) {
                file = paths.get(0).getFileName().toString();
                try {
                    sha1 = java.util.HexFormat.of().formatHex(
                            MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(paths.get(0))));
                } catch (Exception ignored) {}
            }
            out.add(new Mod(id, meta.getVersion().getFriendlyString(), meta.getName(),
                    file, sha1, library(meta)));
        }
        return out;
    }

    /**
     * Whether a mod is a library rather than game content. Modmenu's "library" badge is used when present;
     * the id list is the fallback.
     */
    private static boolean library(ModMetadata meta) {
        try {
            net.fabricmc.loader.api.metadata.CustomValue modmenu = meta.getCustomValue("modmenu");
            if (modmenu != null && modmenu.getType() == net.fabricmc.loader.api.metadata.CustomValue.CvType.OBJECT) {
                net.fabricmc.loader.api.metadata.CustomValue badges =
                        modmenu.getAsObject().get("badges");
                if (badges != null && badges.getType() == net.fabricmc.loader.api.metadata.CustomValue.CvType.ARRAY) {
                    for (net.fabricmc.loader.api.metadata.CustomValue badge : badges.getAsArray()) {
                        if (badge.getType() == net.fabricmc.loader.api.metadata.CustomValue.CvType.STRING
                                && badge.getAsString().equals("library")) return true;
                    }
                }
            }
        } catch (RuntimeException ignored) {}
        // Suffix fallback: ids ending in "lib", "-api" or "config" count as libraries, so an id
        // like "examplelib" matches too.
        String id = meta.getId();
        return id.endsWith("lib") || id.endsWith("-api") || id.endsWith("config")
                || id.equals("cloth-config") || id.equals("architectury");
    }

    /**
     * Null file and sha1 are left out, and library is written only when true, which fromJson reads
     * back as the same values.
     */
    public static JsonArray toJson(List<Mod> mods) {
        JsonArray array = new JsonArray();
        for (Mod mod : mods) {
            JsonObject o = new JsonObject();
            o.addProperty("id", mod.id());
            o.addProperty("version", mod.version());
            o.addProperty("name", mod.name());
            if (mod.file() != null) o.addProperty("file", mod.file());
            if (mod.sha1() != null) o.addProperty("sha1", mod.sha1());
            if (mod.library()) o.addProperty("library", true);
            array.add(o);
        }
        return array;
    }

    public static List<Mod> fromJson(JsonArray array) {
        List<Mod> out = new ArrayList<>();
        if (array == null) return out;
        for (com.google.gson.JsonElement e : array) {
            // Every element must be a JSON object; anything else throws, and fromJson does not
            // catch it.
            JsonObject o = e.getAsJsonObject();
            out.add(new Mod(str(o, "id"), str(o, "version"), str(o, "name"),
                    str(o, "file"), str(o, "sha1"),
                    o.has("library") && o.get("library").getAsBoolean()));
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        // A missing key and a JSON null both give null, so absent optional fields round-trip.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /**
     * Compare a world's needed mods against our own. {@code missing}/{@code different} are things the world
     * demands that differ from what we have; {@code extra} is what we carry beyond the world and never affects
     * {@link Diff#matches}.
     */
    public static Diff compare(List<Mod> host) {
        // Libraries on either side are left out of the comparison.
        Map<String, Mod> mine = new LinkedHashMap<>();
        for (Mod m : content()) if (!m.library()) mine.put(m.id(), m);

        List<Mod> missing = new ArrayList<>();
        List<String[]> different = new ArrayList<>();
        for (Mod h : host) {
            if (h.library()) continue;
            // Generated ids are never reported as missing.
            if (generated(h.id(), null)) continue;
            // Removing matches leaves only our unmatched mods in mine, which become extra.
            Mod have = mine.remove(h.id());
            if (have == null) {
                missing.add(h);
            } else if (h.version() != null && !h.version().equals(have.version())) {
                different.add(new String[] {h.name() == null ? h.id() : h.name(), have.version(), h.version()});
            }
        }
        return new Diff(missing, different, new ArrayList<>(mine.values()));
    }

    /** True when the game directory lies inside Velo's instances folder. */
    public static boolean launchedByVelo() {
        java.nio.file.Path game = net.fabricmc.loader.api.FabricLoader.getInstance()
                .getGameDir().toAbsolutePath().normalize();
        // Both paths are absolute and normalized so that ".." or relative segments cannot change
        // the prefix test.
        return game.startsWith(net.bravovan.velo.config.VeloPaths.root().resolve("instances").toAbsolutePath().normalize());
    }
}
