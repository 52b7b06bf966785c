/*
 * Keeps drawer preferences in static fields that are loaded lazily from drawer.json and written
 * back after a change. Every public accessor calls load() first, which reads the file once because
 * mode is non-null afterwards. The three mode labels double as the stored values, and startFull
 * combines mode with lastFull to decide how the drawer opens. Read and write failures are
 * swallowed, leaving defaults or in-memory values in place.
 */
package net.bravovan.velo.client.gui.drawer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.VeloPaths;

/** Drawer settings, persisted in {@code drawer.json} in the Velo config folder. */
@Environment(EnvType.CLIENT)
public final class DrawerPrefs {

    public static final String LAST = "Last used";
    public static final String PANEL = "Panel";
    public static final String FULL = "Full menu";

    /**
     * Null means not loaded yet; load() uses it as its run-once flag.
     */
    private static String mode;
    private static boolean lastFull;
    private static boolean toured;
    private static float size = 1.0F;

    private DrawerPrefs() {
    }

    private static Path file() {
        return VeloPaths.config().resolve("drawer.json");
    }

    private static void load() {
        if (mode != null) return;
        // Defaults are set before reading, so a missing or unreadable file leaves LAST with
        // lastFull true.
        mode = LAST;
        lastFull = true;
        try {
            if (Files.exists(file())) {
                JsonObject json = new Gson().fromJson(
                        Files.readString(file(), StandardCharsets.UTF_8),
                        JsonObject.class);
                if (json != null && json.has("mode")) {
                    String saved = json.get("mode").getAsString();
                    // Any unrecognised stored string falls back to LAST.
                    mode = saved.equals(PANEL) || saved.equals(FULL) ? saved : LAST;
                }
                // Once the file exists, an absent key reads as false, unlike the true default used
                // when there is no file.
                lastFull = json != null && json.has("lastFull") && json.get("lastFull").getAsBoolean();
                toured = json != null && json.has("toured") && json.get("toured").getAsBoolean();
                // Clamped to 1.0 to 1.4; a stored 2.0 becomes 1.4.
                size = json != null && json.has("size") ? Math.max(1.0F, Math.min(1.4F, json.get("size").getAsFloat())) : 1.0F;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rewrites all four fields each time, creating the config folder if needed.
     */
    private static void save() {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("mode", mode);
            json.addProperty("lastFull", lastFull);
            json.addProperty("toured", toured);
            json.addProperty("size", size);
            Files.createDirectories(file().getParent());
            Files.writeString(file(), json.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    public static String mode() {
        load();
        return mode;
    }

    public static void cycleMode() {
        load();
        // Cycles LAST, then PANEL, then FULL, then back to LAST.
        mode = mode.equals(LAST) ? PANEL : mode.equals(PANEL) ? FULL : LAST;
        save();
    }

    /** Drawer size multiplier (1.0 default, up to 1.4). */
    public static float size() {
        load();
        return size;
    }

    public static void setSize(float value) {
        load();
        float clamped = Math.max(1.0F, Math.min(1.4F, value));
        // Skips the write when nothing changes, e.g. setSize(1.6) while size is already 1.4.
        if (clamped != size) {
            size = clamped;
            save();
        }
    }

    /** Whether the drawer should open as the full menu. */
    public static boolean startFull() {
        load();
        // In LAST mode the remembered lastFull decides; e.g. LAST with lastFull false opens the
        // panel.
        return mode.equals(FULL) || (mode.equals(LAST) && lastFull);
    }

    /** Whether the drawer tour has been marked as done. */
    public static boolean toured() {
        load();
        return toured;
    }

    public static void setToured(boolean value) {
        load();
        if (toured != value) {
            toured = value;
            save();
        }
    }

    /** Remembers whether the full menu was last used, for {@value #LAST} mode. */
    public static void rememberFull(boolean full) {
        load();
        if (lastFull != full) {
            lastFull = full;
            save();
        }
    }
}
