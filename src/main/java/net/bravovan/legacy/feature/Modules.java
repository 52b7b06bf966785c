package net.bravovan.legacy.feature;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_43718703;
import net.bravovan.legacy.Json;
import net.bravovan.legacy.VeloLegacy;
import net.bravovan.legacy.VeloPaths;
import net.bravovan.legacy.menu.HudEditScreen;

/**
 * Catalog + persistence for 1.8.9 modules. Modules register here in the order
 * given; the per-tick/per-frame hooks just walk this list — adding a module is
 * adding one line in {@link #register()}.
 */
public final class Modules {

    /**
     * Registration order here is also the order of ticking, drawing and the saved file.
     */
    private static final List<LegacyModule> ALL = new ArrayList<>();

    private Modules() {}

    /** Every registered module, in registration order. */
    public static List<LegacyModule> all() { return ALL; }

    /** Register the catalog and restore saved on/off + layout + settings. Call once at start-up. */
    public static void register() {
        ALL.add(new LegacyFeatures.ToggleSprint());
        ALL.add(new LegacyFeatures.Fullbright());
        ALL.add(new LegacyFeatures.Zoom());
        ALL.add(new PvpFeatures.Freelook());
        ALL.add(new PvpFeatures.HitColor());
        ALL.add(new PvpFeatures.OldAnimations());
        ALL.add(new LegacyFeatures.FpsDisplay());
        ALL.add(new LegacyFeatures.CpsDisplay());
        ALL.add(new LegacyFeatures.Keystrokes());
        ALL.add(new LegacyFeatures.Coordinates());
        ALL.add(new LegacyFeatures.PingDisplay());
        ALL.add(new LegacyFeatures.ArmorStatus());
        ALL.add(new LegacyFeatures.PotionStatus());
        ALL.add(new LegacyFeatures.Clock());
        ALL.add(new LegacyFeatures.ReachDisplay());
        ALL.add(new LegacyFeatures.DynamicFps());
        ALL.add(new LegacyFeatures.FpsBoost());
        // Must run after every module is added, because only modules already in the list get their
        // state restored.
        load();
    }

    // --- persistence (whole catalog in one file under the client root) ----

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static long saveAt;
    /**
     * Stays false until load has run, so an early saveNow cannot overwrite the file with defaults.
     */
    private static boolean loaded;

    private static Path file() { return VeloPaths.root().resolve("legacy-modules.json"); }

    /** Restore each module's on/off, HUD position and settings (objects keyed by id). */
    private static void load() {
        loaded = true;
        var root = Json.read(file());
        // With no file or an unreadable one, every module keeps its constructor defaults.
        if (root == null) return;
        for (var m : ALL) {
            var e = root.get(m.id);
            if (e == null || !e.isJsonObject()) continue;
            var o = e.getAsJsonObject();
            // Only hx is checked, so an object holding hx without hy fails on getAsFloat of null.
            if (o.has("hx")) { m.hx = o.get("hx").getAsFloat(); m.hy = o.get("hy").getAsFloat(); }
            for (Setting s : m.settings) {
                var v = o.get(s.name);
                if (v == null) continue;
                if (s instanceof Setting.Toggle t) t.value = v.getAsBoolean();
                else if (s instanceof Setting.Slider sl) sl.set(v.getAsDouble());
            }
            // A missing "enabled" key counts as off, not as the module's default.
            boolean on = o.has("enabled") && o.get("enabled").getAsBoolean();
            // Turning on at load runs onToggle(true) without the save that setEnabled would
            // schedule; turning off runs no hook.
            if (on != m.enabled) { m.enabled = on; if (on) m.onToggle(true); }
            else if (on) m.onToggle(true);   // restored on at launch — re-apply
        }
    }

    /** Write soon (debounced) so a burst of slider drags is one disk write. */
    public static void saveSoon() { saveAt = System.currentTimeMillis() + 1000L; }

    /** Write now, regardless of the debounce. */
    public static void saveNow() {
        if (!loaded) return;
        var root = new JsonObject();
        for (var m : ALL) {
            var o = new JsonObject();
            o.addProperty("enabled", m.enabled);
            o.addProperty("hx", m.hx); o.addProperty("hy", m.hy);
            for (Setting s : m.settings) {
                if (s instanceof Setting.Toggle t) o.addProperty(s.name, t.value);
                else if (s instanceof Setting.Slider sl) o.addProperty(s.name, sl.value);
            }
            root.add(m.id, o);
        }
        try {
            Files.createDirectories(file().getParent());
            // The whole catalog is rewritten each time, so modules missing from the file are added
            // with their current values.
            Files.writeString(file(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception e) {
            VeloLegacy.LOGGER.warn("Velo: couldn't save the 1.8.9 module settings", e);
        }
    }

    // --- driving --------------------------------------------------------

    /** Call once per game tick to run each active module's logic (and persist debounced moves). */
    public static void tick(Minecraft mc) {
        for (var m : ALL) {
            if (!m.enabled) continue;
            // A module that throws is switched off, so it cannot fail again every tick.
            try { m.tick(mc); }
            catch (RuntimeException e) {
                VeloLegacy.LOGGER.warn("Velo module {} failed - turned off", m.id, e);
                m.setEnabled(false);
            }
        }
        // Resetting saveAt before saving means a failed write is not retried until the next
        // change.
        if (saveAt != 0L && System.currentTimeMillis() >= saveAt) { saveAt = 0L; saveNow(); }
    }

    /** Run every enabled module's frame hook and draw each HUD element at its stored
     *  position. Skipped while either of the two game-settings flags below is set;
     *  HUD elements are not drawn inside the editor (which draws them itself). */
    public static void renderHud(Minecraft mc) {
        // Nothing runs, frame hooks included, while either flag is set.
        if (mc.f_58088711.f_06955029 || mc.f_58088711.f_63869242) return;
        boolean editing = mc.f_70816363 instanceof HudEditScreen;
        C_43718703 sr = new C_43718703(mc);
        for (var m : ALL) {
            if (!m.enabled) continue;
            try {
                // Frame hooks still run in the editor; only drawing is skipped.
                m.frame(mc);   // live effects run every frame
                if (!m.hud || editing) continue;
                drawAt(mc, m, sr.m_39119333(), sr.m_16103615(), false);
            } catch (RuntimeException e) {
                VeloLegacy.LOGGER.warn("Velo module {} failed while drawing - turned off", m.id, e);
                m.setEnabled(false);
            }
        }
    }

    /**
     * Draw one HUD module at its fractional position ({@code hx},{@code hy} of the
     * {@code sw x sh} screen) and return its top-left pixel + size, for the live game
     * and the HUD editor to agree on where it lies. The GL colour is reset first so
     * an earlier draw can't tint this one.
     */
    public static int[] drawAt(Minecraft mc, LegacyModule m, int sw, int sh, boolean preview) {
        // Example: hx 0.25 on a 854-wide screen gives x = round(213.5) = 214.
        int x = Math.round(m.hx * sw);
        int y = Math.round(m.hy * sh);
        C_37925375.m_94088189();
        C_37925375.m_64365553(1f, 1f, 1f, 1f);
        int[] size = m.render(mc, x, y, preview);
        // Returns {x, y, width, height} so callers get both the position and the hit box from one
        // call.
        return new int[] {x, y, size[0], size[1]};
    }
}
