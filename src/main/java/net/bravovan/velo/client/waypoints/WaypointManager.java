package net.bravovan.velo.client.waypoints;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.config.ConfigManager;

/**
 * Waypoints per world, saved in {@code config/waypoints-v2.json}. A world is keyed by the server
 * address, or by "sp:" and the world's name in singleplayer.
 */
@Environment(EnvType.CLIENT)
public final class WaypointManager {
    private static final String ID = "waypoints-v2";
    /**
     * Opaque ARGB colours; add cycles through them by list size.
     */
    private static final int[] COLORS = {0xFF5AA9FF, 0xFF3DDC97, 0xFFF7C04A, 0xFFFF7A7E, 0xFFB98CFF, 0xFFFFFFFF};

    /** What is saved: waypoints by world key, and the names the worlds were last seen under. */
    private static final class Data {
        Map<String, List<Waypoint>> worlds = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
    }

    private static Data data;

    private WaypointManager() {}

    /**
     * Loaded once on first use. A file can leave either map null, so both are replaced with empty
     * maps before anything reads them.
     */
    private static synchronized Data data() {
        if (data == null) {
            data = ConfigManager.load(ID, Data.class, new Data());
            if (data.worlds == null) data.worlds = new LinkedHashMap<>();
            if (data.names == null) data.names = new LinkedHashMap<>();
        }
        return data;
    }

    private static synchronized void save() {
        ConfigManager.save(ID, data());
    }

    /** The key of the world you are in, or null outside a world. */
    public static String currentWorldKey() {
        String address = ClientCompat.currentServerAddress();
        // Lower-cased so addresses that differ only in case share one world key.
        if (address != null) return "mp:" + address.toLowerCase(Locale.ROOT);
        String world = ClientCompat.singleplayerWorldName();
        return world != null ? "sp:" + world : null;
    }

    /** A world key's display name: the server's listed name or the singleplayer world's name. */
    public static String worldName(String key) {
        if (key == null) return "";
        String known = data().names.get(key);
        if (known != null) return known;
        // Both prefixes are three characters long, so substring(3) drops exactly "sp:" or "mp:".
        return key.startsWith("sp:") || key.startsWith("mp:") ? key.substring(3) : key;
    }

    /** The world's waypoints, in the order they were added. */
    public static synchronized List<Waypoint> inWorld(String key) {
        // A copy, so callers may loop over it while add or remove change the stored list.
        return new ArrayList<>(data().worlds.getOrDefault(key, List.of()));
    }

    /** Adds a waypoint to the world you are in; false outside a world. */
    public static synchronized boolean add(Waypoint waypoint) {
        String key = currentWorldKey();
        if (key == null) return false;
        String name = ClientCompat.currentServerName();
        if (name != null) data().names.put(key, name);
        List<Waypoint> list = data().worlds.computeIfAbsent(key, k -> new ArrayList<>());
        // The palette is picked by position: the seventh waypoint (size 6) wraps back to the first
        // colour.
        if (waypoint.color == 0) waypoint.color = COLORS[list.size() % COLORS.length];
        list.add(waypoint);
        save();
        return true;
    }

    public static synchronized void rename(Waypoint waypoint, String name) {
        waypoint.name = name;
        save();
    }

    public static synchronized void remove(String key, Waypoint waypoint) {
        List<Waypoint> list = data().worlds.get(key);
        // Waypoint has no equals, so only that same object is removed. Nothing is written when it
        // was not in the list.
        if (list != null && list.remove(waypoint)) save();
    }

    /** Sends the waypoint to the chat of the world you are in as "name: x y z (dimension)". */
    public static void shareInChat(Waypoint waypoint) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) return;
        String dim = waypoint.dimension == null ? "" : " (" + waypoint.dimension.replace("minecraft:", "") + ")";
        handler.method_45729(waypoint.name + ": " + waypoint.x + " " + waypoint.y + " " + waypoint.z + dim);
    }

    /**
     * Saves a waypoint a party member shared ({name, x, y, z, dimension} from the party event)
     * into the world you are in, its name marked with who sent it.
     */
    public static void importShared(Map<String, Object> shared, String from) {
        Object name = shared.get("name");
        // All three coordinates must be numbers, or the share is dropped. A missing name becomes
        // "Waypoint".
        if (!(shared.get("x") instanceof Number x) || !(shared.get("y") instanceof Number y)
                || !(shared.get("z") instanceof Number z)) return;
        String label = (name == null ? "Waypoint" : name.toString()) + (from == null ? "" : " (" + from + ")");
        Object dim = shared.get("dimension");
        // floor, not a cast, so -0.5 lands on block -1 rather than 0. Colour 0 lets add pick one,
        // and add drops the share outside a world.
        add(new Waypoint(label, (int) Math.floor(x.doubleValue()), (int) Math.floor(y.doubleValue()),
                (int) Math.floor(z.doubleValue()), dim == null ? ClientCompat.dimensionId() : dim.toString(), 0));
    }
}
