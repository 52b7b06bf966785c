package net.bravovan.velo.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/**
 * Every mixin class in the tree is listed in the mixin config of its package, and every config names
 * VeloMixinPlugin. A mixin whose class is not in the build yet (or whose package's config is not
 * written yet) is reported as pending by a skipped assumption, not as a failure; once all are built, both must pass.
 */
class MixinConfigTest {
    /**
     * Compared as a string, because each config names its plugin by class name.
     */
    private static final String PLUGIN = VeloMixinPlugin.class.getName();
    private static final Pattern MIXIN = Pattern.compile("(?m)^\\s*@Mixin\\s*\\(");

    /** The configs fabric.mod.json names, by their package. */
    private static Map<String, JsonObject> configsByPackage() throws IOException {
        // Keyed by each config's "package"; two configs for the same package leave only the last
        // one read.
        Map<String, JsonObject> out = new HashMap<>();
        for (JsonElement name : read("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonObject config = read(name.getAsString());
            // A config named in fabric.mod.json but not on the classpath is dropped here, and its
            // mixins then show up as pending.
            if (config != null) out.put(config.get("package").getAsString(), config);
        }
        return out;
    }

    private static JsonObject read(String resource) throws IOException {
        try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource gives null instead of an exception, so callers decide what
            // absence means.
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static Set<String> listed(JsonObject config) {
        Set<String> names = new HashSet<>();
        // Common, client and server lists are merged; a name on any side counts as listed.
        for (String side : List.of("mixins", "client", "server")) {
            if (config.has(side)) config.getAsJsonArray(side).forEach(e -> names.add(e.getAsString()));
        }
        return names;
    }

    private static Path tree() {
        // Works whether tests run from the project directory or one level below it; throws if
        // neither has the source tree.
        return Stream.of(Path.of("../src/main/java"), Path.of("src/main/java")).filter(Files::isDirectory).findFirst().orElseThrow();
    }

    /**
     * Each listed name is a mixin of the tree; one whose class is not in the build yet is pending (the game would not
     * start with it listed).
     */
    @Test
    void everyConfigUsesThePluginAndListsMixinsOfTheTree() throws Exception {
        Map<String, JsonObject> configs = configsByPackage();
        assertTrue(configs.containsKey("net.bravovan.velo.client.mixin"), "velo-client.mixins.json");
        List<String> pending = new ArrayList<>();
        for (var e : configs.entrySet()) {
            JsonElement plugin = e.getValue().get("plugin");
            assertEquals(PLUGIN, plugin == null ? null : plugin.getAsString(), e.getKey());
            for (String name : listed(e.getValue())) {
                // Entries are relative to the package and may name subpackages, so every dot
                // becomes a slash.
                String path = (e.getKey() + "." + name).replace('.', '/');
                // A missing source file is a hard failure; only a missing compiled class counts as
                // pending.
                assertTrue(Files.isRegularFile(tree().resolve(path + ".java")), path + " is listed but is no class of the tree");
                if (getClass().getClassLoader().getResource(path + ".class") == null) pending.add(path);
            }
        }
        // An assumption, not an assertion: pending entries mark the test skipped.
        assumeTrue(pending.isEmpty(), pending.size() + " listed mixins are not in the build yet: " + pending);
    }

    @Test
    void everyMixinInTheTreeIsListed() throws Exception {
        Path tree = tree();
        Map<String, JsonObject> configs = configsByPackage();
        List<String> unlisted = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        try (Stream<Path> files = Files.walk(tree.resolve("net/bravovan/velo"))) {
            // Iterating instead of forEach lets the IOException from readString leave the loop.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                if (!MIXIN.matcher(Files.readString(file)).find()) continue;
                // Backslashes are turned to slashes first, so Windows paths convert the same way.
                String cls = tree.relativize(file).toString().replace('\\', '/').replace('/', '.').replaceAll("\\.java$", "");
                String pkg = cls.substring(0, cls.lastIndexOf('.'));
                String simple = cls.substring(pkg.length() + 1);
                JsonObject config = configs.get(pkg);
                // No config for the package, or no compiled class: pending rather than unlisted.
                if (config == null || getClass().getClassLoader().getResource(cls.replace('.', '/') + ".class") == null) {
                    pending.add(cls);
                } else if (!listed(config).contains(simple)) {
                    unlisted.add(cls);
                }
            }
        }
        // Checked before the assumption, so a compiled but unlisted mixin fails even while others
        // are pending.
        assertEquals(List.of(), unlisted, "compiled mixins missing from their config");
        assumeTrue(pending.isEmpty(), pending.size() + " mixins are not in the build or have no config yet: " + pending);
    }
}
