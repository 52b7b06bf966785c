package net.bravovan.velo.client.gui.glass;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.VeloPaths;

/** User appearance choices for the glass UI: accent colour, glass
 *  darkness, blur intensity and corner radius. */
@Environment(EnvType.CLIENT)
public final class GlassPrefs {
    /**
     * Preset defaults are kept in the 0-100 range that clamp enforces, so a reset never needs
     * clamping.
     */
    public static final int DEFAULT_ACCENT = 0xFFFFFFFF;
    public static final int DEFAULT_GLASS = 55;
    public static final int DEFAULT_BLUR = 70;
    public static final int DEFAULT_CORNERS = 60;

    public static final int[] SWATCHES = {
            0xFFFFFFFF, 0xFFE5373E, 0xFFFF8A3D, 0xFFFFC93D,
            0xFF4CD07D, 0xFF3DD6D0, 0xFF4C9AFF, 0xFF7C6BFF,
            0xFFC266FF, 0xFFFF5FA8
    };

    /**
     * Parallel to SWATCHES: index i names SWATCHES[i], so both arrays must keep the same length
     * and order.
     */
    public static final String[] SWATCH_NAMES = {
            "White", "Red", "Orange", "Yellow", "Green",
            "Teal", "Blue", "Indigo", "Purple", "Pink"
    };

    private static boolean loaded;
    private static int accent = DEFAULT_ACCENT;
    private static int glass = DEFAULT_GLASS;
    private static int blur = DEFAULT_BLUR;
    private static int corners = DEFAULT_CORNERS;
    /** Throttle for the file-modification check. */
    private static long checkedAt;

    private GlassPrefs() {}

    private static Path file() {
        return VeloPaths.config().resolve("glass.json");
    }

    /**
     * Modification time of the file at the last load or save; -1 means no file was seen.
     */
    private static long fileTime = -1;

    /** Re-reads the file when its modification time changed. Checked at
     * most twice a second with one mtime stat. */
    private static void load() {
        if (loaded) {
            long now = System.currentTimeMillis();
            // Throttle: within 500 ms of the last check the cached values are returned without
            // touching the disk.
            if (now - checkedAt < 500) return;
            checkedAt = now;
            long t;
            try {
                t = Files.exists(file())
                        ? Files.getLastModifiedTime(file()).toMillis() : -1;
            } catch (Exception ignored) {
                // A failed stat keeps the current values; the next check retries after another 500
                // ms.
                return;
            }
            // Same mtime as the last load or save, so nothing to re-read.
            if (t == fileTime) return;
        }
        loaded = true;
        checkedAt = System.currentTimeMillis();
        try {
            // The mtime is recorded before reading, so a write landing during the read changes the
            // mtime and is picked up by the next check.
            fileTime = Files.exists(file())
                    ? Files.getLastModifiedTime(file()).toMillis() : -1;
        } catch (Exception ignored) { fileTime = -1; }
        try {
            if (Files.exists(file())) {
                JsonObject o = new Gson().fromJson(
                        Files.readString(file(), StandardCharsets.UTF_8),
                        JsonObject.class);
                if (o != null) {
                    // A stored accent is forced opaque, so alpha 0 in the file still yields a
                    // visible colour.
                    accent = o.has("accent")
                            ? o.get("accent").getAsInt() | 0xFF000000
                            : DEFAULT_ACCENT;
                    // A missing key falls back to its default, while out-of-range numbers are
                    // pulled into 0-100 rather than rejected.
                    glass = clamp(o.has("glass") ? o.get("glass").getAsInt() : DEFAULT_GLASS);
                    blur = clamp(o.has("blur") ? o.get("blur").getAsInt() : DEFAULT_BLUR);
                    corners = clamp(o.has("corners")
                            ? o.get("corners").getAsInt() : DEFAULT_CORNERS);
                }
            }
        } catch (Exception ignored) {
            // Unreadable prefs keep the current values.
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(100, v));
    }

    private static void save() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("accent", accent);
            o.addProperty("glass", glass);
            o.addProperty("blur", blur);
            o.addProperty("corners", corners);
            Files.createDirectories(file().getParent());
            // Writes the whole object each time, so all four values are always persisted together.
            Files.writeString(file(), o.toString(), StandardCharsets.UTF_8);
            // Our own write must not look like someone else's change.
            fileTime = Files.getLastModifiedTime(file()).toMillis();
        } catch (Exception ignored) {
            // Appearance preferences are cosmetic; never surface errors.
        }
    }

    /** The active accent colour. */
    public static int accent() {
        load();
        return accent;
    }

    /** Legibility colour for text drawn on the accent: luminance-based,
     * so a pale accent gets the dark tone and any other gets white. */
    public static int onAccent() {
        // Luminance uses the Rec. 709 weights on 0-255 channels; e.g. white gives 1.0 and the dark
        // tone, pure blue 0xFF0000FF gives about 0.07 and white text.
        int c = accent();
        double lum = (0.2126 * ((c >> 16) & 0xFF) + 0.7152 * ((c >> 8) & 0xFF)
                + 0.0722 * (c & 0xFF)) / 255.0;
        return lum > 0.6 ? 0xFF141416 : 0xFFFFFFFF;
    }

    /** Glass darkness 0-100 (higher = darker, more opaque panels). */
    public static int glass() {
        load();
        return glass;
    }

    /** Blur intensity 0-100. */
    public static int blur() {
        load();
        return blur;
    }

    /** Corner roundness 0-100. */
    public static int corners() {
        load();
        return corners;
    }

    /**
     * Every setter loads first so an external edit isn't overwritten with stale values for the
     * other fields.
     */
    public static void setAccent(int argb) {
        load();
        // Alpha is always forced to 0xFF, so the accent is never translucent.
        accent = argb | 0xFF000000;
        save();
    }

    public static void setGlass(int v) {
        load();
        glass = clamp(v);
        save();
    }

    public static void setBlur(int v) {
        load();
        blur = clamp(v);
        save();
    }

    public static void setCorners(int v) {
        load();
        corners = clamp(v);
        save();
    }

    public static void reset() {
        load();
        accent = DEFAULT_ACCENT;
        glass = DEFAULT_GLASS;
        blur = DEFAULT_BLUR;
        corners = DEFAULT_CORNERS;
        save();
    }

    /** Applies the glass-darkness preference to a panel tint's alpha.
     *  {@link #DEFAULT_GLASS} keeps the given opacity; a 0 slider still
     *  keeps 35% of it, and the alpha never exceeds 250. */
    public static int tint(int argb) {
        int a = argb >>> 24;
        // Factor is 1.0 at the default 55, 0.35 at 0 and about 1.53 at 100; e.g. alpha 128 at 100
        // becomes 196.
        float kept = 0.35f + 0.65f * (glass() / (float) DEFAULT_GLASS);
        // The 250 cap keeps panels faintly translucent even at full darkness.
        int na = Math.round(Math.min(250f, a * kept));
        return (na << 24) | (argb & 0x00FFFFFF);
    }

    /** Backdrop blur radius scaled by the blur preference. */
    public static int blurRadius(int nominal) {
        // Full blur gives 1.25 times the nominal radius; e.g. nominal 8 at the default 70 gives 7.
        return Math.round(nominal * blur() / 100f * 1.25f);
    }

    /** Applies the corner preference to a design radius. */
    public static float radius(float designRadius) {
        // Factor runs from 0.25 at 0 to 1.5 at 100; the default 60 gives 1.0, keeping the design
        // radius.
        float factor = 0.25f + 1.25f * corners() / 100f;
        return designRadius * factor;
    }

    /** Human-readable name of the current accent (or its hex code). */
    public static String accentName() {
        int current = accent();
        for (int i = 0; i < SWATCHES.length; i++) {
            // Only an exact ARGB match names a swatch; any other colour falls through to its hex
            // code.
            if (SWATCHES[i] == current) return SWATCH_NAMES[i];
        }
        // Alpha is masked off, so the code is always six hex digits.
        return String.format("#%06X", current & 0x00FFFFFF);
    }
}
