package net.bravovan.velo.client.modules.rendering;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Stretched resolution — render the world as if the window were a different shape, and stretch that
 * image across the whole screen.
 *
 * <p>The user picks the shape the renderer believes it's drawing for. "Strength" blends between
 * your real aspect ratio and that target — 0% looks exactly like stretch off, 100% is the full
 * fake shape, and anything in between lets you tune the amount of stretch by eye.
 */
@Environment(EnvType.CLIENT)
public final class ScreenStretchModule extends AbstractModule implements Configurable {

    /**
     * The key is registered with no default key (-1), so it does nothing until the user binds it.
     */
    public static final class_304 TOGGLE_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.screen-stretch-toggle",
            class_3675.class_307.field_1668,
            -1,
            VeloKeybinds.CATEGORY));

    private static final List<String> SHAPES = List.of("4:3", "5:4", "3:2", "16:10", "1:1", "Custom");

    private static ScreenStretchModule instance;

    private String shape = "4:3";
    /**
     * Only read when the shape is "Custom"; the slider keeps it in 0.80..2.40 in steps of 0.01.
     */
    private double customAspect = 1.5D; // width/height, used only when shape == "Custom"
    /**
     * Percent in 0..100, kept a whole number by the slider.
     */
    private double strength = 100.0D;

    public ScreenStretchModule() {
        super("screen-stretch", "Screen Stretch",
                "Stretched resolution: draw the world as 4:3, 5:4, 16:10 or your own shape and stretch it across your monitor - the HUD stays sharp.",
                ModuleCategory.RENDERING, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
        // Runs on every client tick; the loop uses up every queued press, so two presses in one
        // tick toggle twice.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (TOGGLE_KEY.method_1436()) setEnabled(!isEnabled());
        });
    }

    private float targetAspect() {
        return switch (shape) {
            case "5:4" -> 5f / 4f;
            case "3:2" -> 3f / 2f;
            case "16:10" -> 16f / 10f;
            case "1:1" -> 1f;
            case "Custom" -> (float) customAspect;
            // Any unknown shape name falls back to 4:3.
            default -> 4f / 3f; // "4:3"
        };
    }

    /**
     * Returns {@code nativeAspect} unchanged when stretching is off, outside a world, or the value
     * isn't a usable aspect ratio; otherwise blends it toward the chosen shape by the strength.
     */
    public static float aspect(float nativeAspect) {
        ScreenStretchModule m = instance;
        // The !(x > 0) form also rejects NaN, which a plain x <= 0 check would let through.
        if (m == null || !m.isEnabled() || !(nativeAspect > 0f) || class_310.method_1551().field_1724 == null) return nativeAspect;
        float t = (float) (m.strength / 100.0);
        // Linear blend: 16:9 (1.778) toward 4:3 at 50% gives about 1.556.
        return nativeAspect + (m.targetAspect() - nativeAspect) * t;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                KeybindConfig.field("Toggle On/Off", TOGGLE_KEY),
                new ConfigField.ChoiceField("Shape", SHAPES, () -> shape, v -> shape = v),
                new ConfigField.SliderField("Custom Shape (width : height)", 0.80, 2.40,
                        () -> customAspect, v -> customAspect = Math.round(v * 100) / 100.0,
                        v -> String.format(Locale.ROOT, "%.2f : 1", v)),
                new ConfigField.SliderField("Strength", 0, 100, () -> strength, v -> strength = Math.round(v),
                        v -> String.format(Locale.ROOT, "%.0f%%", v)));
    }
}
