package net.bravovan.velo.dev.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.dev.bridge.VeloBridgeClient;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Shows "Playing Vayxo Client" on Discord with where the player actually is, over Discord's local
 * IPC. The Discord application ID comes from VAYXO_DISCORD_APP_ID; without it the module does
 * nothing.
 */
public final class DiscordPresenceModule extends AbstractModule implements Configurable {
    /**
     * Read once when the class loads, so a change to the variable needs a restart; null or blank
     * keeps the module from ever starting its worker.
     */
    private static final String CLIENT_ID = System.getenv("VAYXO_DISCORD_APP_ID");
    private static final String SITE_URL = "https://client-home.example";

    /**
     * Static, so every instance shares these toggles and the worker reads them on its next pass
     * without any signal.
     */
    private static boolean showServer = true;
    private static boolean showWorldName;
    private static boolean showButton = true;

    /**
     * Volatile because the worker polls it from its own thread; the loop exits as soon as this
     * stops pointing at that thread.
     */
    private volatile Thread worker;

    public DiscordPresenceModule() {
        super("discord-presence", "Discord Rich Presence",
                "Shows \"Playing Vayxo Client\" on Discord with where you are - the menus, a world or the server.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
    }

    @Override
    public void onEnable() {
        if (CLIENT_ID == null || CLIENT_ID.isBlank()) {
            return; // no application ID - enabling stays harmless
        }
        // A second enable while the worker is still alive must not start another one that would
        // compete for the same pipe.
        Thread running = worker;
        if (running != null && running.isAlive()) {
            return;
        }
        // Set before it starts: the loop runs only while this field names its own thread.
        Thread next = Thread.ofVirtual().name("velo-discord-presence").unstarted(this::loop);
        worker = next;
        next.start();
    }

    @Override
    public void onDisable() {
        // Clearing the field before interrupting ends the loop by either route: the identity check
        // fails, or the interrupt breaks a sleep.
        Thread running = worker;
        worker = null;
        if (running != null) {
            running.interrupt();
        }
    }

    /** Connects, keeps the presence fresh as the player moves between menus/worlds/servers, and
     *  survives Discord coming and going: when the pipe drops it waits, and reconnects when
     *  Discord is back. */
    private void loop() {
        DiscordIpc ipc = null;
        String sent = null;
        // Epoch seconds, the unit Discord expects for the start timestamp.
        long since = System.currentTimeMillis() / 1000L;
        String place = null;
        while (worker == Thread.currentThread()) {
            try {
                if (ipc == null) {
                    ipc = DiscordIpc.open(CLIENT_ID.strip());
                    sent = null; // a fresh connection needs the activity resent
                }
                String[] now = describe();
                // Details and state together name the place, so a change in either restarts the
                // elapsed timer.
                String where = now[0] + "|" + now[1];
                if (!where.equals(place)) { // changed place or server: reset the elapsed timer
                    place = where;
                    since = System.currentTimeMillis() / 1000L;
                }
                JsonObject activity = activity(now[0], now[1], since);
                String json = activity.toString();
                // Comparing the serialized JSON also catches toggle and mapping changes, not only
                // a change of place.
                if (!json.equals(sent)) { // Discord only needs sending when something changed
                    ipc.setActivity(activity);
                    sent = json;
                }
                Thread.sleep(5000L);
            } catch (InterruptedException stopping) {
                break;
            } catch (Exception closed) {
                if (ipc != null) {
                    ipc.close();
                    ipc = null;
                }
                BravoVan.LOGGER.debug("Discord presence: {}", closed.getMessage());
                try {
                    // An interrupt here also ends the loop, so disabling is not delayed by the
                    // retry wait.
                    Thread.sleep(20_000L); // Discord closed or not installed - wait, then try again
                } catch (InterruptedException stopping) {
                    break;
                }
            }
        }
        // Reached only on a normal exit; clearing the activity removes the presence instead of
        // leaving it stale after disable.
        if (ipc != null) {
            try {
                ipc.setActivity(null); // clear on the way out
            } catch (Exception ignored) {
            }
            ipc.close();
        }
    }

    /** { details, state }. A server mapping from the library decides the wording when there is
     *  one; otherwise a generic text is used. */
    private static String[] describe() {
        // a bridge owning presence gets to say something more specific
        if (VeloBridgeClient.presenceDetails() != null) {
            // The bridge's state is passed on as given; activity() leaves out a null or blank
            // state.
            return new String[]{VeloBridgeClient.presenceDetails(), VeloBridgeClient.presenceState()};
        }
        String server = ClientCompat.currentServerAddress();
        if (server != null && !server.isBlank()) {
            // With showServer off no lookup is made at all, so the address is never sent to the
            // library service.
            ServerMappingsClient.Mapping mapped = showServer ? ServerMappingsClient.get(server) : null;
            if (mapped != null) {
                String details = mapped.details().replace("%name%", mapped.name());
                // A mapping without a state falls back to "Multiplayer", so the second line is
                // never empty on a server.
                String state = mapped.state() != null ? mapped.state().replace("%name%", mapped.name()) : "Multiplayer";
                return new String[]{details, state};
            }
            String name = ClientCompat.currentServerName();
            return new String[]{
                    showServer ? "Playing on " + (name != null && !name.isBlank() ? name : server) : "Playing multiplayer",
                    "Multiplayer"};
        }
        if (ClientCompat.isSingleplayer()) {
            String world = ClientCompat.singleplayerWorldName();
            return new String[]{"Singleplayer",
                    showWorldName && world != null ? world : "Exploring a world"};
        }
        return new String[]{"In the menus", "Minecraft " + ClientCompat.minecraftVersion()};
    }

    private static JsonObject activity(String details, String state, long since) {
        JsonObject a = new JsonObject();
        a.addProperty("details", clip(details));
        if (state != null && !state.isBlank()) {
            a.addProperty("state", clip(state));
        }
        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", since);
        a.add("timestamps", timestamps);
        JsonObject assets = new JsonObject();
        // the server's logo with the client icon small, or just the client icon
        String server = ClientCompat.currentServerAddress();
        // Looked up a second time, which is cheap because get() only reads the cache; it may
        // differ from describe() if a fetch finished in between.
        ServerMappingsClient.Mapping mapped = showServer && server != null
                ? ServerMappingsClient.get(server) : null;
        if (mapped != null && mapped.logo() != null) {
            assets.addProperty("large_image", mapped.logo());
            assets.addProperty("large_text", clip(mapped.largeComponent()));
            assets.addProperty("small_image", SITE_URL + "/assets/icon-512.png");
            assets.addProperty("small_text", "Vayxo Client · Minecraft " + ClientCompat.minecraftVersion());
        } else {
            assets.addProperty("large_image", SITE_URL + "/assets/icon-512.png");
            assets.addProperty("large_text", "Vayxo Client · Minecraft " + ClientCompat.minecraftVersion());
        }
        a.add("assets", assets);
        // Mapped buttons win even when every entry is rejected below, which then sends an empty
        // array and no default button.
        if (mapped != null && mapped.buttons() != null && mapped.buttons().isJsonArray()
                && !mapped.buttons().getAsJsonArray().isEmpty()) {
            JsonArray buttons = new JsonArray();
            for (JsonElement b : mapped.buttons().getAsJsonArray()) {
                // At most two buttons are kept, and only https URLs; invalid entries are skipped,
                // not counted.
                if (buttons.size() < 2 && b.isJsonObject() && b.getAsJsonObject().has("label")
                        && b.getAsJsonObject().has("url")
                        && b.getAsJsonObject().get("url").isJsonPrimitive()
                        && b.getAsJsonObject().get("url").getAsString().startsWith("https://")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("label", clip(b.getAsJsonObject().get("label").getAsString()));
                    o.addProperty("url", b.getAsJsonObject().get("url").getAsString());
                    buttons.add(o);
                }
            }
            a.add("buttons", buttons);
        } else if (showButton) {
            JsonArray buttons = new JsonArray();
            JsonObject get = new JsonObject();
            get.addProperty("label", "Get Vayxo Client");
            get.addProperty("url", SITE_URL);
            buttons.add(get);
            a.add("buttons", buttons);
        }
        return a;
    }

    /** Pads a field to at least two characters and cuts it at 120. */
    private static String clip(String s) {
        // Null becomes "  "; "a" becomes "a  "; a 130-character string is cut to its first 120.
        String t = s == null ? "" : s.strip();
        if (t.length() < 2) {
            t = t + "  ";
        }
        return t.length() > 120 ? t.substring(0, 120) : t;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Show The Server You're On", () -> showServer, v -> showServer = v),
                new ConfigField.ToggleField("Show Singleplayer World Names", () -> showWorldName,
                        v -> showWorldName = v),
                new ConfigField.ToggleField("\"Get Vayxo Client\" Button", () -> showButton, v -> showButton = v));
    }
}
