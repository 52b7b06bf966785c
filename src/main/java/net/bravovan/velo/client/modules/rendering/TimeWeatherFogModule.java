package net.bravovan.velo.client.modules.rendering;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Client-side time, weather and fog: a fixed time of day (the clock mixin reads it), clear or
 * rainy skies, and fog colour and distance overrides (the fog mixin reads them). Only what you see
 * changes; the server's world does not.
 */
@Environment(EnvType.CLIENT)
public final class TimeWeatherFogModule extends AbstractModule implements Configurable {
    private static final long DAY = 24000L;
    /**
     * Every preset lies within one day, 0-23999.
     */
    private static final Map<String, Long> TIMES = Map.of("Day", 1000L, "Noon", 6000L, "Sunset", 12000L,
            "Night", 13000L, "Midnight", 18000L);

    /** A fog thickness set from outside (the replay editor); wins over the module while set. */
    public static volatile Double externalFogThickness;

    private static volatile TimeWeatherFogModule instance;

    private String time = "Server";
    private double customTime = 6000;
    private String weather = "Server";
    private boolean fogColor = false;
    private int fogColorValue = 0xC0D8FF;
    private boolean fogDistance = false;
    private double thickness = 1.0;

    public TimeWeatherFogModule() {
        super("time-weather-fog", "Time, Weather & Fog", "Pick your own time of day, weather and fog - only on your screen.",
                ModuleCategory.RENDERING, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register(client -> applyWeather(client));
    }

    private static TimeWeatherFogModule on() {
        TimeWeatherFogModule m = instance;
        // Null both when no instance exists and when disabled, so callers treat those two cases
        // alike.
        return m != null && m.isEnabled() ? m : null;
    }

    /** The locked time of day (0-23999), or -1 when the server's clock runs. */
    public static long fixedTimeOfDay() {
        TimeWeatherFogModule m = on();
        if (m == null || m.time.equals("Server")) return -1;
        // floorMod wraps any value into one day. For example, 24500 becomes 500 and -100 becomes
        // 23900.
        if (m.time.equals("Custom")) return Math.floorMod(Math.round(m.customTime), DAY);
        // An unknown choice name falls back to the server clock.
        return TIMES.getOrDefault(m.time, -1L);
    }

    /** The clock's total ticks moved to the same day at the locked time of day. */
    public static long lockClock(long totalTicks) {
        long fixed = fixedTimeOfDay();
        if (fixed < 0) return totalTicks;
        // Example: totalTicks 50000 and fixed 6000 give 50000 - 2000 + 6000 = 54000, the same day
        // at 6000. floorMod keeps negative totals in their own day.
        return totalTicks - Math.floorMod(totalTicks, DAY) + fixed;
    }

    public static boolean isFogColorOverrideActive() {
        TimeWeatherFogModule m = on();
        return m != null && m.fogColor;
    }

    public static int fogColorOverrideValue() {
        TimeWeatherFogModule m = instance;
        // Alpha is forced opaque. This reads the value even when the module is off, so callers
        // check isFogColorOverrideActive first.
        return 0xFF000000 | (m == null ? 0 : m.fogColorValue);
    }

    public static boolean isFogDistanceOverrideActive() {
        // An external thickness turns the override on even while the module is disabled.
        if (externalFogThickness != null) return true;
        TimeWeatherFogModule m = on();
        return m != null && m.fogDistance;
    }

    /** Fog distances are divided by this: 2 halves them, below 1 pushes fog out. */
    public static double fogThicknessValue() {
        Double external = externalFogThickness;
        // The 0.05 floor keeps the divisor positive. External values are not held to the slider's
        // 0.25-4 range.
        if (external != null) return Math.max(0.05, external);
        TimeWeatherFogModule m = instance;
        return m == null ? 1.0 : Math.max(0.05, m.thickness);
    }

    /** Holds the rain and thunder levels the weather choice asks for; the server's come back when off. */
    private void applyWeather(class_310 client) {
        class_638 world = client.field_1687;
        // Disabled or "Server": nothing is written, and the world keeps the levels it already has.
        if (world == null || !isEnabled() || weather.equals("Server")) return;
        // Rain and Thunder both rain fully. Only Thunder adds thunder.
        float rain = weather.equals("Clear") ? 0f : 1f;
        float thunder = weather.equals("Thunder") ? 1f : 0f;
        // Written every tick so the chosen levels are held.
        world.method_8519(rain);
        world.method_8496(thunder);
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Time", List.of("Server", "Day", "Noon", "Sunset", "Night", "Midnight", "Custom"),
                        () -> time, v -> time = v),
                new ConfigField.SliderField("Custom Time", 0, 23999, () -> customTime, v -> customTime = Math.round(v),
                        v -> String.valueOf(Math.round(v))),
                new ConfigField.ChoiceField("Weather", List.of("Server", "Clear", "Rain", "Thunder"), () -> weather, v -> weather = v),
                new ConfigField.ToggleField("Fog Color Override", () -> fogColor, v -> fogColor = v),
                new ConfigField.ColorField("Fog Color", () -> fogColorValue, v -> fogColorValue = v & 0xFFFFFF, false),
                new ConfigField.ToggleField("Fog Distance Override", () -> fogDistance, v -> fogDistance = v),
                new ConfigField.SliderField("Fog Thickness", 0.25, 4, () -> thickness, v -> thickness = Math.round(v * 100) / 100.0,
                        v -> String.format(java.util.Locale.ROOT, "%.2fx", v)));
    }
}
