/*
 * Runs the client end of a JSON message bridge with a server. init wires the network callback,
 * connect, disconnect and tick events; tick sends one hello per connection and, once a welcome has
 * arrived, re-reports the enabled client modules whenever they change. handle turns each incoming
 * message into static state (toasts, countdown, progress bars, waypoints, teammates, screen
 * effects, presence, notes policy) that the HUD and other callers read through the accessors. tick
 * ages out expired entries, and reset wipes everything and lifts server module locks on
 * disconnect.
 */
package net.bravovan.velo.dev.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.module.ModuleLocks;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * Client side of Vayxo Bridge: handshake, module reporting, server messages
 * and screen effects.
 */
public final class VeloBridgeClient {
    /**
     * Name from the last welcome message; null until then and after reset, in which case server()
     * falls back to the connection's own name.
     */
    private static volatile String serverName;
    // Server-sent toast, shown briefly on the HUD.
    record Toast(String title, String text, long shownAt, long until) {}
    /**
     * endsAt is an absolute epoch-millisecond deadline; tick drops the countdown 1200 ms after it
     * passes.
     */
    record Countdown(String label, long endsAt) {}
    /**
     * updatedAt is refreshed on every progress message; a bar not updated for ten minutes is
     * removed in tick.
     */
    record Progress(String label, double value, long updatedAt) {}
    /**
     * until is an epoch-millisecond expiry, or 0 for a waypoint that stays until removed or
     * cleared.
     */
    record Waypoint(String id, double x, double y, double z, String label, int color, long until) {}
    /**
     * startedAt and millis give the effect's time window; shake messages store color 0.
     */
    record Effect(int color, double strength, long startedAt, long millis) {}
    private static volatile int serverColor = 0xFF5AA9FF;
    /**
     * Set only by a welcome message, so servers without the bridge never get module-change
     * reports.
     */
    private static volatile boolean connectedToBridge;
    /**
     * Copy-on-write so the HUD can iterate while tick and handle add or remove entries; toast()
     * caps it at four.
     */
    static final java.util.List<Toast> TOASTS = new java.util.concurrent.CopyOnWriteArrayList<>();
    static volatile Countdown countdown;
    static final Map<String, Progress> PROGRESS = new ConcurrentHashMap<>();
    static final Map<String, Waypoint> WAYPOINTS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> TEAMMATE_NAMES = new ConcurrentHashMap<>();
    private static volatile int teammateColor = 0xFF4ADE80;
    /**
     * Epoch-millisecond expiry for the teammate list, or 0 for no expiry.
     */
    private static volatile long teammatesUntil;
    static volatile Effect vignette, tint, shake;
    private static volatile String presenceDetails;
    private static volatile String presenceState;
    /**
     * The whole last notes message is kept and read field by field by the notes accessors.
     */
    private static volatile JsonObject notesPolicy;
    /**
     * Module ids last sent to the server, compared against the live set every 40th in-world tick.
     */
    private static Set<String> reportedModules = Set.of();
    /**
     * helloSent is cleared on join and on reset, so each connection sends exactly one hello once
     * sending is possible.
     */
    private static int ticks; private static boolean helloSent;

    private VeloBridgeClient() {}

    /**
     * Must run once at client start; registers the HUD and mod-rules handlers alongside the
     * bridge's own events.
     */
    public static void init() {
        BridgeNet.init(json -> {
            // Any malformed message, including a missing required field such as intensity or
            // millis, throws here and is only logged at debug level.
            try { handle(JsonParser.parseString(json).getAsJsonObject()); }
            catch (RuntimeException e) { BravoVan.LOGGER.debug("Vayxo Bridge: bad message", e); }
        });
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> helloSent = false);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        BridgeHud.register();
        BridgeModRules.register();
    }

    /**
     * Runs at the end of every client tick but does nothing outside a world, so ticks counts only
     * in-world ticks.
     */
    private static void tick() {
        if (!BridgeMc.inWorld()) return;
        // The hello waits until BridgeNet reports it can send; the version falls back to "?" when
        // the velo-client container is absent.
        if (!helloSent && BridgeNet.canSend()) {
            helloSent = true;
            JsonObject hello = message("hello");
            hello.addProperty("protocol", 1);
            hello.addProperty("version", FabricLoader.getInstance()
                    .getModContainer("velo-client").map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .orElse("?"));
            hello.addProperty("mc", ClientCompat.minecraftVersion());
            reportedModules = activeModules();
            hello.add("modules", array(reportedModules));
            // The mod list is added only when the player allows sharing in ServerHudModule.
            if (ServerHudModule.shareMods()) hello.add("mods", modList());
            BridgeNet.send(hello.toString());
        }
        // Module changes are checked every 40th in-world tick and sent only when the set differs,
        // so an unchanged set costs no traffic.
        if (++ticks % 40 == 0 && connectedToBridge) {
            Set<String> now = activeModules();
            if (!now.equals(reportedModules)) {
                reportedModules = now;
                JsonObject m = message("modules");
                m.add("modules", array(now));
                BridgeNet.send(m.toString());
            }
        }
        BridgeCutscene.tick();
        BridgeServerUi.tick(net.minecraft.class_310.method_1551());
        BridgeNpcs.tick(net.minecraft.class_310.method_1551());
        long t = System.currentTimeMillis();
        // A toast stays in the list 400 ms past its own end time before removal.
        TOASTS.removeIf(x -> x.until < t - 400);
        // Waypoints with until 0 never expire here.
        WAYPOINTS.values().removeIf(w -> w.until > 0 && w.until < t);
        PROGRESS.values().removeIf(p -> t - p.updatedAt > 600000); // abandoned bars (10 min)
        if (teammatesUntil > 0 && teammatesUntil < t) { TEAMMATE_NAMES.clear(); teammatesUntil = 0; }
        // Example: a countdown ending at 10,000 ms is dropped once the clock passes 11,200 ms.
        if (countdown != null && countdown.endsAt < t - 1200) countdown = null;
    }

    /**
     * A LinkedHashSet keeps registry order in the JSON array, while the equals check in tick
     * ignores order.
     */
    private static Set<String> activeModules() {
        Set<String> out = new java.util.LinkedHashSet<>();
        for (net.bravovan.velo.module.Module m : ModuleRegistry.all()) {
            // Report only the client's own modules.
            if (m.isEnabled() && m.getClass().getName().startsWith("net.bravovan.velo.client."))
                out.add(m.id());
        }
        return out;
    }

    /**
     * Dispatches on the "t" field; messages with no type or an unknown type fall to the empty
     * default branch.
     */
    private static void handle(JsonObject m) {
        String type = m.has("t") ? m.get("t").getAsString() : "";
        long now = System.currentTimeMillis();
        switch (type) {
            case "welcome" -> {
                connectedToBridge = true;
                serverName = str(m, "name", "This server");
                // Invalid colour text falls back to 0xFF5AA9FF through color().
                serverColor = color(str(m, "color", "#5aa9ff"));
                // The mod-list notice is tied to the welcome, so only bridge servers trigger it.
                modListNotice();
            }
            case "mod_rules" -> BridgeModRules.check(server(), m);
            case "lock_modules" -> {
                List<String> names = new java.util.ArrayList<>();
                // Ids that ModuleRegistry does not know are skipped and not named in the toast.
                for (var e : arr(m, "modules")) {
                    String id = e.getAsString();
                    ModuleRegistry.get(id).ifPresent(mod -> {
                        ModuleLocks.lock(id, server() + " turned this off");
                        names.add(mod.displayName());
                    });
                }
                // Persisted, so rejoining the same server stays quiet.
                if (!names.isEmpty() && firstLockNotice(server() + "|" + String.join(",", new java.util.TreeSet<>(names))))
                    toast("Modules switched off here", String.join(", ", names) + " - back on when you leave.", 7);
            }
            case "presence" -> {
                // Missing or non-primitive fields store null, which the presence accessors return
                // as "none".
                presenceDetails = str(m, "details", null);
                presenceState = str(m, "state", null);
            }
            case "toast" -> toast(str(m, "title", ""), str(m, "text", ""),
                    m.has("seconds") ? m.get("seconds").getAsInt() : 6);
            // Example: seconds 5 received at 1,000 ms gives endsAt 6,000; with no seconds field
            // the default is 10.
            case "countdown" -> countdown = new Countdown(str(m, "label", ""),
                    now + (m.has("seconds") ? m.get("seconds").getAsInt() : 10) * 1000L);
            case "progress" -> {
                PROGRESS.put(str(m, "id", "main"), new Progress(str(m, "label", ""),
                        m.has("value") ? m.get("value").getAsDouble() : 0, now));
            }
            case "progress_remove" -> PROGRESS.remove(str(m, "id", "main"));
            // Screen effects replace any earlier effect of the same kind rather than stacking.
            case "shake" -> shake = new Effect(0, m.get("intensity").getAsDouble(), now, m.get("millis").getAsLong());
            case "vignette" -> vignette = new Effect(color(str(m, "color", "#000000")),
                    m.get("strength").getAsDouble(), now, m.get("millis").getAsLong());
            case "tint" -> tint = new Effect(color(str(m, "color", "#000000")),
                    m.get("strength").getAsDouble(), now, m.get("millis").getAsLong());
            case "effects_clear" -> { vignette = null; tint = null; shake = null; }
            case "teammates" -> {
                // Each teammates message replaces the whole list.
                TEAMMATE_NAMES.clear();
                for (var e : arr(m, "list")) {
                    var o = e.getAsJsonObject();
                    // Entries with an unparseable uuid are dropped silently; the rest are kept.
                    try { TEAMMATE_NAMES.put(UUID.fromString(o.get("uuid").getAsString()), str(o, "name", "?")); }
                    catch (IllegalArgumentException ignored) {}
                }
                teammateColor = color(str(m, "color", "#4ade80"));
                int seconds = m.has("seconds") ? m.get("seconds").getAsInt() : 0;
                // A seconds value of 0 or less, or none, keeps the list until the next message or
                // disconnect.
                teammatesUntil = seconds > 0 ? now + seconds * 1000L : 0;
            }
            case "waypoint" -> {
                int seconds = m.has("seconds") ? m.get("seconds").getAsInt() : 0;
                // The id is both the map key and the record's id, so a message with an existing id
                // replaces that waypoint.
                WAYPOINTS.put(str(m, "id", "wp"), new Waypoint(str(m, "id", "wp"),
                        m.get("x").getAsDouble(), m.get("y").getAsDouble(), m.get("z").getAsDouble(),
                        str(m, "label", ""), color(str(m, "color", "#5aa9ff")),
                        seconds > 0 ? now + seconds * 1000L : 0));
            }
            // Removal with no id uses the empty string as key.
            case "waypoint_remove" -> WAYPOINTS.remove(str(m, "id", ""));
            case "waypoints_clear" -> WAYPOINTS.clear();
            case "ping" -> BridgeNetTools.answerPings(str(m, "nonce", ""), arr(m, "servers"));
            case "precache" -> BridgeNetTools.precache(arr(m, "packs"));
            case "preconnect" -> BridgeNetTools.preconnect(arr(m, "hosts"));
            case "notes" -> notesPolicy = m;
            case "npc_cosmetics" -> BridgeNpcs.set(m);
            // Server UI: HUD elements, menus, cutscenes and music.
            case "hud_set", "hud_remove", "hud_clear", "menu", "menu_close",
                    "cutscene", "cutscene_stop", "music", "music_stop" ->
                BridgeServerUi.handle(type, m);
            // Shared notes: the note store is updated on the game thread.
            case "server_notes", "server_note", "server_note_remove", "note_result" ->
                    net.minecraft.class_310.method_1551().execute(() -> net.bravovan.velo.dev.notes.NoteStore.onBridge(type, m));
            default -> {}
        }
    }

    /**
     * Called on disconnect; clears every piece of server-provided state so nothing carries over to
     * the next server.
     */
    private static void reset() {
        connectedToBridge = false;
        serverName = null;
        TOASTS.clear(); countdown = null; PROGRESS.clear(); WAYPOINTS.clear(); TEAMMATE_NAMES.clear();
        vignette = null; tint = null; shake = null;
        presenceDetails = null; presenceState = null;
        notesPolicy = null;
        helloSent = false;
        ModuleLocks.unlockAll(); // a server lock never outlives the connection
        BridgeServerUi.reset();
        BridgeNpcs.reset();
        // Shared notes disappear with the server they came from (on the game
        // thread).
        net.minecraft.class_310.method_1551()
                .execute(() -> net.bravovan.velo.dev.notes.NoteStore.onBridge("server_notes_reset", new JsonObject()));
    }

    /** True the first time this exact lock message is seen on this server;
        remembered in a small file, so it does not repeat every join. */
    private static boolean firstLockNotice(String key) {
        // Keeps every key ever seen as a JSON array of strings in the config directory.
        var file = VeloPaths.config().resolve("bridge-lock-notices.json");
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        try {
            if (java.nio.file.Files.exists(file))
                JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonArray()
                        .forEach(e -> seen.add(e.getAsString()));
        } catch (Exception ignored) {}
        if (!seen.add(key)) return false; // already seen: stay quiet
        JsonArray list = new JsonArray();
        seen.forEach(list::add);
        // A failed write is ignored and the method still returns true, so the notice shows but may
        // repeat later.
        try { java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, list.toString());
        } catch (Exception ignored) {}
        return true;
    }

    // --- API ---

    /** Show a toast on the HUD; at most four are kept. */
    static void toast(String title, String text, int seconds) {
        long now = System.currentTimeMillis();
        // Duration is clamped to 1-30 seconds; for example 0 gives 1 s and 60 gives 30 s.
        TOASTS.add(new Toast(title, text, now, now + Math.max(1, Math.min(30, seconds)) * 1000L));
        while (TOASTS.size() > 4) TOASTS.remove(0);
    }

    /** Toast for other client code. */
    public static void serverNotice(String title, String text) { toast(title, text, 5); }

    /**
     * Returns the welcome name, else the connection's server name, else the literal "This server"
     * when that is null or blank.
     */
    public static String server() {
        String name = serverName;
        if (name != null) return name;
        String address = ClientCompat.currentServerName();
        return address == null || address.isBlank() ? "This server" : address;
    }

    static int serverColor() { return serverColor; }

    /** Send an arbitrary bridge message. */
    public static void sendRaw(String json) { BridgeNet.send(json); }

    public static boolean onBridgeServer() { return connectedToBridge; }

    /** RGB color for a teammate marker, or null when they are no teammate. */
    public static Integer teammateColor(UUID uuid) {
        // Masks off the alpha byte, so the stored 0xFF4ADE80 is returned as 0x4ADE80.
        return TEAMMATE_NAMES.containsKey(uuid) ? Integer.valueOf(teammateColor & 0xFFFFFF) : null;
    }
    /** The current teammates by uuid, with their names. */
    static Map<UUID, String> teammates() { return TEAMMATE_NAMES; }
    static int teammateArgb() { return teammateColor; }

    /** What the connected server declares as your presence; null when none. */
    public static String presenceDetails() { return presenceDetails; }
    public static String presenceState() { return presenceState; }

    /** Shared notes allowed here? True without a notes policy. */
    public static boolean notesAllowedAt(double x, double z) {
        // With a policy present, notes are refused when enabled is false or the point lies in any
        // blocked rectangle.
        JsonObject p = notesPolicy;
        if (p == null) return true;
        if (p.has("enabled") && !p.get("enabled").getAsBoolean()) return false;
        for (var e : arr(p, "blocked")) {
            JsonObject a = e.getAsJsonObject();
            // Corners are normalised, so x1 10 and x2 -10 give the range -10 to 10; bounds are
            // inclusive, so x 10 is blocked.
            double x1 = Math.min(a.get("x1").getAsDouble(), a.get("x2").getAsDouble());
            double x2 = Math.max(a.get("x1").getAsDouble(), a.get("x2").getAsDouble());
            double z1 = Math.min(a.get("z1").getAsDouble(), a.get("z2").getAsDouble());
            double z2 = Math.max(a.get("z1").getAsDouble(), a.get("z2").getAsDouble());
            if (x >= x1 && x <= x2 && z >= z1 && z <= z2) return false;
        }
        return true;
    }

    public static boolean notesImages() {
        JsonObject p = notesPolicy;
        // Images are allowed unless a policy explicitly sets images to false.
        return p == null || !p.has("images") || p.get("images").getAsBoolean();
    }

    /** Whiteboard rooms allowed here? No policy message counts as allowed. */
    public static boolean notesWhiteboards() {
        JsonObject p = notesPolicy;
        return p == null || !p.has("whiteboards") || p.get("whiteboards").getAsBoolean();
    }

    /** Per-client note cap the connected server declares, or 0 for no limit. */
    public static int notesLimit() {
        JsonObject p = notesPolicy;
        // Also 0 when a policy exists but has no maxPerPlayer field.
        return p != null && p.has("maxPerPlayer") ? p.get("maxPerPlayer").getAsInt() : 0;
    }

    // --- helpers ---

    static JsonObject message(String type) { JsonObject o = new JsonObject(); o.addProperty("t", type); return o; }
    private static JsonArray array(Set<String> values) { JsonArray a = new JsonArray(); values.forEach(a::add); return a; }
    /**
     * A missing key or a non-array value yields an empty array, so loops over it simply do
     * nothing.
     */
    static JsonArray arr(JsonObject m, String key) { return m.has(key) && m.get(key).isJsonArray() ? m.getAsJsonArray(key) : new JsonArray(); }
    static String str(JsonObject m, String key, String fallback) {
        // Objects, arrays and missing keys all yield the fallback.
        return m.has(key) && m.get(key).isJsonPrimitive() ? m.get(key).getAsString() : fallback;
    }
    /**
     * Returns an opaque ARGB int; a value longer than six hex digits keeps only the last six, so
     * "#80FF0000" gives 0xFFFF0000, and unparseable text gives 0xFF5AA9FF.
     */
    static int color(String hex) {
        try {
            String h = hex.strip().replace("#", "");
            return 0xFF000000 | Integer.parseInt(h.length() > 6 ? h.substring(h.length() - 6) : h, 16);
        } catch (RuntimeException ignored) { return 0xFF5AA9FF; }
    }

    /**
     * Builds the mod list for hello, limited to 300 top-level mods with id, name and version
     * truncated to 48, 40 and 24 characters.
     */
    private static JsonArray modList() {
        JsonArray a = new JsonArray();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            // Mods contained in another mod are skipped, and once 300 entries exist the rest are
            // skipped too.
            if (mod.getContainingMod().isPresent() || a.size() >= 300) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", cut(mod.getMetadata().getId(), 48));
            o.addProperty("name", cut(mod.getMetadata().getName(), 40));
            o.addProperty("version", cut(mod.getMetadata().getVersion().getFriendlyString(), 24));
            a.add(o);
        }
        // Drop names first, then the tail entirely.
        if (a.toString().length() > 24000) {
            a.forEach(e -> e.getAsJsonObject().remove("name"));
        }
        // Entries are removed from the end until the serialised array fits in 24,000 characters or
        // is empty.
        while (a.toString().length() > 24000 && !a.isEmpty()) {
            a.remove(a.size() - 1);
        }
        return a;
    }

    /**
     * Null becomes an empty string rather than failing the whole list.
     */
    private static String cut(String s, int max) { return s == null ? "" : s.length() > max ? s.substring(0, max) : s; }

    /** One-time transparency notice: this server (if running the bridge) sees
        your mod list. */
    private static void modListNotice() {
        // Shown only when sharing is on and the flag file is absent; the flag is written before
        // the notice, so it appears at most once.
        if (!ServerHudModule.shareMods()) return;
        java.nio.file.Path flag = net.bravovan.velo.config.VeloPaths.config().resolve("velo-bridge-modlist-notice");
        if (java.nio.file.Files.exists(flag)) return;
        // If the flag cannot be written the notice still shows now and may show again on a later
        // welcome.
        try { java.nio.file.Files.createDirectories(flag.getParent()); java.nio.file.Files.writeString(flag, "shown"); }
        catch (java.io.IOException ignored) {}
        net.minecraft.class_310.method_1551().execute(() ->
                net.bravovan.velo.client.social.NotificationOverlay.show(new net.bravovan.velo.client.social.NotificationOverlay.Toast(
                        null, null,
                        "This server sees your mod list",
                        "Vayxo Bridge servers get it for their mod rules. Switch it off: Server HUD settings.",
                        9000L, null, null, null)));
    }

    /** Installed mods: {id, name, jar filename}; id and file name lowercase. */
    static java.util.List<String[]> installedMods() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            // The file name comes from the first path of a PATH-origin mod; any other origin gives
            // an empty string.
            String file = mod.getOrigin().getKind() == net.fabricmc.loader.api.metadata.ModOrigin.Kind.PATH
                    && !mod.getOrigin().getPaths().isEmpty()
                    ? mod.getOrigin().getPaths().get(0).getFileName().toString() : "";
            out.add(new String[]{mod.getMetadata().getId().toLowerCase(java.util.Locale.ROOT),
                    mod.getMetadata().getName(), file.toLowerCase(java.util.Locale.ROOT)});
        }
        return out;
    }

    /**
     * Snapshot of connection state as an ordered map of server name and bridge flag.
     */
    static java.util.Map<String, Object> debug() {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("server", serverName);
        m.put("bridge", connectedToBridge);
        return m;
    }
}
