/*
 * Lets party members drop world pings and handles incoming party events. Pressing the ping key
 * ray-casts from the player, records a local ping in the shared PINGS list and sends the spot
 * through SocialClient. Remote pings arrive as party events, which are moved onto the client
 * thread and added to the same list. renderHud prunes expired pings, then draws each one matching
 * the current dimension and server as a fading dot with the sender name and distance. Other party
 * events become toasts for shared waypoints and invites, or are handed to PartyChat.
 */
package net.bravovan.velo.client.modules.qol;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_746;
import net.bravovan.velo.client.gui.FriendsScreen;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.social.PartyChat;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.waypoints.WaypointManager;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Party features: world pings (sent with the ping key, drawn on the HUD), party
 * chat, shared waypoints and party invites, all received through SocialClient's
 * party events.
 */
@Environment(EnvType.CLIENT)
public final class PartyPingModule extends AbstractModule implements Configurable {

    public static final class_304 PING_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.party_ping", class_3675.class_307.field_1668, -1, VeloKeybinds.CATEGORY));

    /** A world ping: a spot with a name, plus where/when it was dropped (so it only shows in the right place). */
    @Environment(EnvType.CLIENT)
    private record Ping(String from, double x, double y, double z,
                        String dimension, String server, long at, boolean mine) {}

    /**
     * Shared by the tick, event and HUD paths; every read and write takes a lock on the list
     * itself.
     */
    private static final List<Ping> PINGS = new ArrayList<>();

    /**
     * Read by the static renderHud, which draws nothing until a module exists and is enabled.
     */
    private static PartyPingModule instance;

    /** Settings. */
    private double seconds = 8.0;
    private boolean sound = true;
    /**
     * ARGB, but only the RGB part is used when drawing; each ping's alpha comes from its age.
     */
    private int color = 0xFFFFC53D;
    /**
     * Time of the last accepted ping in epoch milliseconds, used for the 700 ms cooldown.
     */
    private long lastPing;
    private String command = "party";

    public PartyPingModule() {
        super("party-ping", "Party", "Party chat (/party), pings (V), invites and shared waypoints - parties live in the Friends menu.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press in the tick; presses made while the module is disabled are
            // consumed and dropped.
            while (PING_KEY.method_1436()) {
                if (isEnabled()) pingNow();
            }
        });
        // Party events are re-posted onto the client thread, so onPartyEvent and the toasts it
        // opens run there rather than on the network callback.
        SocialClient.addPartyListener((type, data) -> class_310.method_1551().execute(() -> onPartyEvent(type, data)));
    }

    // ---- pinging ----

    private void pingNow() {
        if (!SocialClient.inParty()) {
            NotificationOverlay.show(new NotificationOverlay.Toast(null, null,
                    "Not in a party", "Start one in the launcher's Party page to ping for friends.", 3000, null, null, null));
            return;
        }
        long now = System.currentTimeMillis();
        // The cooldown is checked after the party check, so the "Not in a party" toast shows on
        // every press. lastPing is set before the ray-cast, so a press that hits nothing still
        // starts the 700 ms cooldown.
        if (now - lastPing < 700) return;
        lastPing = now;

        double[] target = lookTarget();
        if (target == null) return;
        String dimension = ClientCompat.dimensionId();
        String server = ClientCompat.currentServerAddress();
        // The local ping is stored with mine = true so it draws in white rather than the party
        // colour.
        synchronized (PINGS) {
            PINGS.add(new Ping("You", target[0], target[1], target[2], dimension, server, now, true));
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("x", target[0]);
        payload.put("y", target[1]);
        payload.put("z", target[2]);
        payload.put("dimension", dimension);
        // With no server address, the key is left out, and receivers store a null server that
        // passes the server filter everywhere.
        if (server != null) payload.put("server", server);
        SocialClient.partyPing(payload);
        if (sound) PvpCompat.playUiSound("minecraft:block.note_block.pling", 1.6f, 0.6f);
    }

    /**
     * What you're looking at, up to 160 blocks away; null when nothing is hit.
     */
    private static double[] lookTarget() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) return null;
        class_239 hit = player.method_5745(160.0, 1.0f, false);
        // A null result and a result of type field_1333 both give null. Any other hit returns its
        // position, whose array order becomes x, y, z in pingNow.
        if (hit != null && hit.method_17783() != class_239.class_240.field_1333) {
            class_243 pos = hit.method_17784();
            return new double[]{pos.field_1352, pos.field_1351, pos.field_1350};
        }
        return null;
    }

    // ---- events ----

    private void onPartyEvent(String type, JsonObject data) {
        // Events received while disabled are dropped, not queued, including invites and shared
        // waypoints.
        if (!isEnabled()) return;
        if (type.equals("party_ping") && data.has("x")) {
            synchronized (PINGS) {
                // The timestamp is the local arrival time, so a remote ping's lifetime counts from
                // when it was received.
                PINGS.add(new Ping(str(data, "fromName"), data.get("x").getAsDouble(), data.get("y").getAsDouble(),
                        data.get("z").getAsDouble(), str(data, "dimension"), str(data, "server"), System.currentTimeMillis(), false));
            }
            if (sound) PvpCompat.playUiSound("minecraft:block.note_block.bell", 1.4f, 0.7f);
        } else if (type.equals("party_waypoint") && data.has("name")) {
            String from = str(data, "fromName");
            // The whole event object is converted to a map when it arrives. The Save action
            // imports this map, not a later reparse.
            Map<String, Object> shared = new Gson().fromJson(
                    data, new TypeToken<Map<String, Object>>() {}.getType());
            // Save imports the waypoint and confirms with a short toast; Ignore runs an empty
            // action. The toast stays for 12 seconds.
            NotificationOverlay.show(new NotificationOverlay.Toast(str(data, "from"), from,
                    from + " shared a waypoint", str(data, "name"), 12000, null, () -> {
                WaypointManager.importShared(shared, from);
                NotificationOverlay.show(new NotificationOverlay.Toast(null, null,
                        "Waypoint saved", str(data, "name"), 2500, null, null, null));
            }, () -> {
            }).labels("Save", "Ignore"));
        } else if (type.equals("party_chat")) {
            PartyChat.show(data);
        } else if (type.equals("party_invite") && data.has("party")) {
            String from = str(data, "fromName");
            String partyId = str(data, "party");
            // The key is "party:" plus the party id, so a later invite for the same party goes
            // through the same key. The two actions answer the invite as accept and decline.
            NotificationOverlay.replaceKeyed("party:" + partyId,
                    new NotificationOverlay.Toast(str(data, "from"), from,
                    from + " invited you to a party", str(data, "leaderName") + "'s party - chat, pings & shared waypoints",
                    30000, FriendsScreen::openParty,
                    () -> SocialClient.partyRespond(partyId, true), () -> SocialClient.partyRespond(partyId, false))
                    .labels("Join", "Decline"));
        }
    }

    // ---- HUD: the ping markers ----

    public static void renderHud(class_332 context, int screenWidth, int screenHeight) {
        PartyPingModule module = instance;
        if (module == null || !module.isEnabled()) return;
        class_310 client = class_310.method_1551();
        class_1309 self = PvpCompat.localPlayer();
        if (self == null) return;
        long now = System.currentTimeMillis();
        // The slider stores whole seconds, so 8.0 gives a life of 8000 ms.
        long life = Math.round(module.seconds * 1000);
        String dimension = ClientCompat.dimensionId();
        String server = ClientCompat.currentServerAddress();
        List<Ping> pings;
        synchronized (PINGS) {
            // Expired pings are pruned only here, so nothing is removed while the HUD is not drawn
            // or the module is off.
            PINGS.removeIf(p -> now - p.at() > life);
            // A snapshot lets the drawing loop run without holding the lock.
            pings = List.copyOf(PINGS);
        }
        for (Ping ping : pings) {
            // Only pings for the world you're in (dimension + server); a ping with no
            // server still shows anywhere.
            if (!Objects.equals(ping.dimension(), dimension)) continue;
            // The server filter skips a ping only when both addresses are known and differ,
            // ignoring case. The dimension check above needs an exact match, so two null
            // dimensions also match.
            if (ping.server() != null && server != null && !ping.server().equalsIgnoreCase(server)) continue;
            // Project into screen space; skip pings that can't be projected.
            float[] view = ClientCompat.cameraView(ping.x(), ping.y() + 0.5, ping.z());
            float[] screen = ClientCompat.project(view, screenWidth, screenHeight);
            if (screen == null) continue;
            // Fraction of the life used, from 0 to just over 1. A ping 6000 ms into an 8000 ms
            // life gives 0.75.
            float age = (now - ping.at()) / (float) life;
            // Stays fully opaque until two thirds of the life, then fades linearly. At age 0.75,
            // (1 - 0.75) * 3 = 0.75 gives alpha 191.
            int alpha = (int) (255 * Math.min(1.0f, (1.0f - age) * 3.0f));
            int base = ping.mine() ? 0xFFFFFFFF : module.color;
            // Replaces the base colour's alpha with the fade alpha.
            int col = (alpha << 24) | (base & 0x00FFFFFF);

            int sx = Math.round(screen[0]), sy = Math.round(screen[1]);
            // Pulse that fades out early in the ping's life; drawn as a circle dot.
            float pulse = 1.0f + 0.25f * (float) Math.sin(((now - ping.at()) / 120.0)) * (1.0f - Math.min(1.0f, age * 4.0f));
            int r = Math.round(6 * pulse);
            // A black halo 2 px wider than the dot, at half the dot's alpha.
            VeloDraw.fillCircle(context, sx, sy, r + 2, (alpha / 2) << 24);
            VeloDraw.fillCircle(context, sx, sy, r, col);
            // Straight-line distance from the local player to the ping, rounded to whole metres
            // for the label.
            double dx = ping.x() - PvpCompat.x(self), dy = ping.y() - PvpCompat.y(self), dz = ping.z() - PvpCompat.z(self);
            String label = ping.from() + "  " + Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz)) + "m";
            int w = client.field_1772.method_1727(label);
            // Background pill 4 px wider than the label on each side, centred under the dot, with
            // its alpha capped at 160.
            VeloDraw.fillRounded(context, sx - w / 2 - 4, sy + r + 3, w + 8, 12, 3, (Math.min(alpha, 160)) << 24);
            context.method_25303(client.field_1772, label, sx - w / 2, sy + r + 5, (alpha << 24) | 0x00FFFFFF);
        }
    }

    /**
     * Returns null for both a missing key and a JSON null value.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    @Override
    public List<ConfigField> configFields() {
        // A blank or null command falls back to "party"; any other value is stripped and passed to
        // PartyChat each time it is set.
        return List.of(
                new ConfigField.TextField("Party Chat Command", "party", () -> command,
                        v -> { command = v == null || v.isBlank() ? "party" : v.strip(); PartyChat.setCommandName(command); }),
                KeybindConfig.field("Ping Key", PING_KEY),
                new ConfigField.SliderField("Ping Lasts (s)", 3.0, 30.0, () -> seconds, v -> seconds = Math.round(v),
                        v -> String.format(Locale.ROOT, "%ds", Math.round(v))),
                new ConfigField.ColorField("Party Ping Color", () -> color, v -> color = v, false),
                new ConfigField.ToggleField("Ping Sound", () -> sound, v -> sound = v));
    }
}
