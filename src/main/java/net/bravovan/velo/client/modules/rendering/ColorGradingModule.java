package net.bravovan.velo.client.modules.rendering;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9920;
import net.minecraft.class_9960;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Color grading post effect driven by the config sliders. The slider values
 * are written into a small parameter texture that the grading post-chain
 * reads; the chain runs only while this module is enabled and some value
 * differs from neutral.
 */
@Environment(EnvType.CLIENT)
public final class ColorGradingModule extends AbstractModule implements Configurable {
    private static final class_2960 EFFECT = class_2960.method_60655("velo-client", "color_grade");
    private static final class_2960 PARAMS_ID = class_2960.method_60655("velo-client", "textures/effect/grade_params.png");
    /** The presets the dropdown offers; picking one fills the sliders below. */
    private static final List<String> PRESETS = List.of("Custom", "Vivid", "Cinematic", "Warm", "Cold", "Black & White", "Crisp PvP");

    private static final class_9920 POOL = new class_9920(3);

    private static ColorGradingModule instance;
    private static class_279 processor;
    /** The 8x1 parameter texture; the eight values are packed into its first two pixels. */
    private static class_1043 texture;
    /** Set once the chain fails; stops the per-frame retrying. */
    private static volatile boolean broken;

    private String preset = "Vivid";
    private double saturation = 1.25;
    private double vibrance = 0.20;
    private double contrast = 1.05;
    private double brightness = 0.0;
    private double gamma = 1.0;
    private double warmth = 0.0;
    private double vignette = 0.0;
    private double sharpen = 0.0;

    public ColorGradingModule() {
        super("color-grading",
                "Color Grading",
                "Post effects on the picture: saturation, vibrance, contrast,"
                        + " brightness, warmth, vignette and sharpening.",
                ModuleCategory.RENDERING, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    /** Runs the grading post-chain over the frame. */
    public static void applyIfActive() {
        ColorGradingModule m = instance;
        if (m == null || !m.isEnabled() || broken) return;
        class_310 client = class_310.method_1551();
        // When every slider is within 0.005 of neutral, the pass is skipped and the frame stays
        // untouched.
        if (client.field_1687 == null || m.neutral()) return;

        try {
            // The parameters are uploaded before the reload check, so the texture exists and is
            // current once the chain can load again.
            m.uploadParams(client);
            // Skip while resources are reloading.
            if (ClientCompat.reloadingResources()) return;
            // The chain is fetched every frame. It is stored in a static field only so later code
            // can reach it.
            processor = load(client, EFFECT);
            if (processor == null) return;
            processor.method_1258(client.method_1522(), POOL);
            // The pooled render targets are released after each frame. POOL is constructed with
            // the argument 3.
            POOL.method_61947();
        } catch (Throwable t) {
            // Disable for the session rather than retry a broken pipeline
            // every frame.
            broken = true;
            BravoVan.LOGGER.error("Color Grading failed to render - disabling it for this session", t);
        }
    }

    private static class_279 load(class_310 client, class_2960 id) {
        return client.method_62887().method_62941(id, class_9960.field_53902);
    }

    /**
     * Vignette and sharpen range from 0 to 1, so only their upper side is tested.
     */
    private boolean neutral() {
        return Math.abs(saturation - 1.0) < 0.005
                && Math.abs(contrast - 1.0) < 0.005
                && Math.abs(brightness) < 0.005
                && Math.abs(vibrance) < 0.005
                && Math.abs(warmth) < 0.005
                && vignette < 0.005
                && sharpen < 0.005
                && Math.abs(gamma - 1.0) < 0.005;
    }

    /**
     * Writes the sliders into the parameter texture, each mapped onto 0..255:
     * saturation and contrast halved, brightness shifted by 0.5, vibrance and
     * warmth mapped from -1..1, gamma shifted down by 0.5.
     */
    private void uploadParams(class_310 client) {
        // Each value is clamped into one byte. For example saturation 1.25 gives 1.25 / 2 = 0.625,
        // times 255 rounds to 159. Gamma 1.0 gives 0.5, which rounds to 128.
        int[] b = {
                byteOf(saturation / 2.0),
                byteOf(contrast / 2.0),
                byteOf(brightness + 0.5),
                byteOf((vibrance + 1.0) / 2.0),
                byteOf((warmth + 1.0) / 2.0),
                byteOf(vignette),
                byteOf(sharpen),
                byteOf(gamma - 0.5)
        };
        // Re-upload only when a value changed since the last upload.
        long hash = 0;
        // Each entry is at most 255, so multiplying by 257 keeps the eight entries distinct within
        // a long. The sentinel Long.MIN_VALUE cannot be produced from non-negative bytes.
        for (int v : b) hash = hash * 257 + v;
        if (texture == null) {
            texture = new class_1043(() -> "velo-color-grading", new class_1011(8, 1, false));
            client.method_1531().method_4616(PARAMS_ID, texture);
            // A freshly registered texture has no content yet, so the stored hash is reset to
            // force a write.
            uploadedHash = Long.MIN_VALUE;
        }
        if (hash == uploadedHash) return;
        class_1011 image = texture.method_4525();
        // Pixel 0 holds saturation, contrast and brightness in the three color bytes and vibrance
        // in the top byte. The shader must unpack the values in this same order.
        image.method_61941(0, 0, (b[3] << 24) | (b[0] << 16) | (b[1] << 8) | b[2]);
        // Pixel 1 holds warmth, vignette and sharpen in the color bytes and gamma in the top byte.
        image.method_61941(1, 0, (b[7] << 24) | (b[4] << 16) | (b[5] << 8) | b[6]);
        // The image is only pushed to the GPU here, so any edit to the image before this line
        // would not be seen until the next upload.
        texture.method_4524();
        uploadedHash = hash;
    }

    /**
     * Last parameter hash uploaded; sentinel-initialized so the first frame
     * always uploads. Read and written only from {@link #uploadParams}.
     */
    private static long uploadedHash = Long.MIN_VALUE;

    /**
     * The result is clamped to 0..255, so slider values outside the mapped range saturate instead
     * of wrapping.
     */
    private static int byteOf(double v) {
        return Math.max(0, Math.min(255, (int) Math.round(v * 255.0)));
    }

    /** Fills the sliders from a preset; "Custom" keeps the current values. */
    private void applyPreset(String name) {
        // The preset name is stored even when it is unknown; the default branch leaves the sliders
        // untouched.
        this.preset = name;
        switch (name) {
            case "Vivid" -> set(1.30, 0.25, 1.06, 0.0, 1.0, 0.0, 0.0, 0.15);
            case "Cinematic" -> set(0.90, 0.10, 1.15, -0.03, 1.0, 0.25, 0.45, 0.0);
            case "Warm" -> set(1.10, 0.10, 1.04, 0.02, 1.0, 0.45, 0.15, 0.0);
            case "Cold" -> set(1.00, 0.05, 1.06, 0.0, 1.0, -0.45, 0.15, 0.0);
            case "Black & White" -> set(0.0, 0.0, 1.15, 0.0, 1.0, 0.0, 0.30, 0.10);
            case "Crisp PvP" -> set(1.15, 0.30, 1.08, 0.03, 1.10, 0.0, 0.0, 0.45);
            default -> { }
        }
    }

    /**
     * The argument order differs from the field order: vibrance comes second and gamma fifth.
     */
    private void set(double sat, double vib, double con, double bri, double gam, double warm, double vig, double sharp) {
        this.saturation = sat;
        this.vibrance = vib;
        this.contrast = con;
        this.brightness = bri;
        this.gamma = gam;
        this.warmth = warm;
        this.vignette = vig;
        this.sharpen = sharp;
    }

    /** Slider that also flips the preset back to "Custom". */
    private ConfigField slider(String label, double min, double max,
                               DoubleSupplier get,
                               DoubleConsumer set,
                               DoubleFunction<String> format) {
        return new ConfigField.SliderField(label, min, max, get,
                v -> {
                    // Round to two decimals before storing.
                    set.accept(Math.round(v * 100.0) / 100.0);
                    // Any manual slider move means the values no longer match a named preset.
                    this.preset = "Custom";
                }, format);
    }

    @Override
    public List<ConfigField> configFields() {
        // As an example, 1.25 displays as "125%" and -0.2 displays as "-20".
        DoubleFunction<String> pct = v -> Math.round(v * 100) + "%";
        DoubleFunction<String> signed = v -> (v > 0 ? "+" : "") + Math.round(v * 100);
        return List.of(
                new ConfigField.ChoiceField("Preset", PRESETS,
                        () -> preset, this::applyPreset),
                slider("Saturation", 0.0, 2.0, () -> saturation, v -> saturation = v, pct),
                slider("Vibrance", -1.0, 1.0, () -> vibrance, v -> vibrance = v, signed),
                slider("Contrast", 0.5, 1.6, () -> contrast, v -> contrast = v, pct),
                slider("Brightness", -0.4, 0.4, () -> brightness, v -> brightness = v, signed),
                slider("Gamma", 0.6, 1.5, () -> gamma, v -> gamma = v, v -> String.format(Locale.ROOT, "%.2f", v)),
                slider("Warmth", -1.0, 1.0, () -> warmth, v -> warmth = v, signed),
                slider("Vignette", 0.0, 1.0, () -> vignette, v -> vignette = v, pct),
                slider("Sharpen", 0.0, 1.0, () -> sharpen, v -> sharpen = v, pct)
        );
    }
}
