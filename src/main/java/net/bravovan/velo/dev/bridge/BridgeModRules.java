package net.bravovan.velo.dev.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.class_310;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.config.VeloPaths;

/**
 * The mod rules a server sends: {@code forbid} and {@code recommend} lists
 * checked against the installed mods, with an optional {@code message}.
 *
 * {@code match} says how a rule hits: {@code name} (substring of the mod id,
 * its name or its jar filename), or {@code id}/{@code modrinth} (the mod id
 * or name, compared loosely).
 */
@Environment(EnvType.CLIENT)
final class BridgeModRules {

    private BridgeModRules() {
    }

    /**
     * Set from check and read on the client tick, so these are volatile. pendingTitle is written
     * last and acts as the "window queued" flag.
     */
    private static volatile String pendingTitle;
    private static volatile String pendingBody;
    private static volatile String pendingServer;
    @Environment(EnvType.CLIENT)
    record Hit(String label, String modrinth, List<Path> files) {
    }

    private static volatile List<Hit> pendingBad = List.of();
    private static volatile List<Hit> pendingMissing = List.of();
    private static volatile String pendingMessage = "";

    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> showWhenReady());
    }

    /** Run the rules against what is installed. Queues a window only on a
     * hit, and never for a server the player asked not to hear about again. */
    static void check(String serverName, JsonObject rules) {
        String address = ClientCompat.currentServerAddress();
        // Key is the lowercased server address, or the server name when there is none. It must
        // match what hide stores.
        String key = address == null ? serverName : address.toLowerCase(Locale.ROOT);
        if (hidden().contains(key)) return;

        // Each entry is {id, name, jar}. matches reads [0] and [2] without null checks.
        List<String[]> mods = VeloBridgeClient.installedMods(); // {id, name, jar}
        List<Hit> bad = new ArrayList<>();
        for (var e : VeloBridgeClient.arr(rules, "forbid")) {
            JsonObject r = e.getAsJsonObject();
            if (installed(mods, r))
                bad.add(new Hit(VeloBridgeClient.str(r, "label", VeloBridgeClient.str(r, "value", "?")),
                        null, files(r)));
        }
        List<Hit> missing = new ArrayList<>();
        for (var e : VeloBridgeClient.arr(rules, "recommend")) {
            JsonObject r = e.getAsJsonObject();
            if (installed(mods, r)) continue;
            String match = VeloBridgeClient.str(r, "match", "name");
            missing.add(new Hit(VeloBridgeClient.str(r, "label", VeloBridgeClient.str(r, "value", "?")),
                    match.equals("modrinth") || match.equals("id")
                            ? VeloBridgeClient.str(r, "value", null) : null,
                    List.of()));
        }
        // Nothing is queued when there is no hit, so an earlier queued window stays pending.
        if (bad.isEmpty() && missing.isEmpty()) return;
        pendingBad = bad;
        pendingMissing = missing;
        pendingMessage = VeloBridgeClient.str(rules, "message", "");
        // Assigned after the lists so showWhenReady never sees a title paired with stale lists.
        pendingTitle = "From " + serverName + ": mods";
        pendingBody = "";
        pendingServer = key;
    }

    /**
     * Jar files in the mods folder whose mod matches the rule.
     */
    private static List<Path> files(JsonObject rule) {
        List<Path> out = new ArrayList<>();
        Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods")
                .toAbsolutePath().normalize();
        // { lowercased id, name, lowercased jar filename }
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            ModOrigin origin = mod.getOrigin();
            // Only mods loaded from a plain file path count. Nested or built-in ones are skipped.
            if (origin.getKind() != ModOrigin.Kind.PATH || origin.getPaths().isEmpty()) continue;
            Path jar = origin.getPaths().get(0).toAbsolutePath().normalize();
            String[] info = {mod.getMetadata().getId().toLowerCase(Locale.ROOT),
                    mod.getMetadata().getName(),
                    jar.getFileName().toString().toLowerCase(Locale.ROOT)};
            // Only jars inside the game's mods folder are listed, so removal never touches files
            // elsewhere. Duplicate paths are kept out.
            if (jar.startsWith(modsDir) && matches(info, rule) && !out.contains(jar)) out.add(jar);
        }
        return out;
    }

    /** True when any installed mod ({@code {id, name, jar-filename}}) matches the rule. */
    private static boolean installed(List<String[]> mods, JsonObject rule) {
        for (String[] mod : mods) if (matches(mod, rule)) return true;
        return false;
    }

    private static boolean matches(String[] mod, JsonObject rule) {
        String match = VeloBridgeClient.str(rule, "match", "name");
        String vLower = VeloBridgeClient.str(rule, "value", "").toLowerCase(Locale.ROOT);
        // An empty value never matches. Otherwise a "name" rule would hit every mod through
        // contains("").
        if (vLower.isEmpty()) return false;
        // Loose compare. "Sodium-Extra" flattens to "sodiumextra", which matches the id
        // "sodium_extra".
        String flat = vLower.replaceAll("[^a-z0-9]", "");
        String name = mod[1] == null ? "" : mod[1].toLowerCase(Locale.ROOT);
        return switch (match) {
            case "modrinth", "id" -> mod[0].equals(vLower)
                    // Mod ids may use underscores where the value has dashes.
                    || mod[0].equals(vLower.replace('-', '_'))
                    || mod[0].replaceAll("[^a-z0-9]", "").equals(flat)
                    || name.replaceAll("[^a-z0-9]", "").equals(flat);
            // "name": substring of id, display name or jar filename.
            default -> mod[0].contains(vLower) || name.contains(vLower)
                    || mod[2].contains(vLower);
        };
    }

    /** Shows the queued window once the player is in a world with no other
     * screen open. */
    private static void showWhenReady() {
        String title = pendingTitle;
        // Waits until the player is in a world with no other screen open, so the window never
        // replaces another.
        if (title == null || !BridgeMc.inWorld() || ClientCompat.currentScreen() != null) return;
        String server = pendingServer;
        // Cleared before opening, so the window shows once per check.
        pendingTitle = null;
        class_310.method_1551()
                .method_1507(new BridgeModsScreen(title, pendingBad, pendingMissing, pendingMessage,
                        () -> hide(server)));
    }

    // ---- don't show again for this server ----

    private static Path file() {
        return VeloPaths.config().resolve("bridge-hidden-servers.json");
    }

    private static Set<String> hidden() {
        Set<String> out = new LinkedHashSet<>();
        try {
            // A missing, unreadable or malformed file counts as an empty set.
            if (Files.exists(file())) JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8))
                    .getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Read, add, then rewrite the whole list. A failed write is dropped silently, and the window
     * will show again next time.
     */
    private static void hide(String server) {
        Set<String> all = hidden();
        all.add(server);
        JsonArray a = new JsonArray();
        all.forEach(a::add);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), a.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
