package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Low Fire: when you're on fire the fire overlay is drawn lower on the screen so
 * it doesn't cover your view, and fire on burning players and mobs is shrunk.
 * Purely local rendering - it changes nothing but what you see.
 */
@Environment(EnvType.CLIENT)
public final class LowFireModule extends AbstractModule implements Configurable {

    /**
     * Static accessors read this last-constructed instance and return vanilla values while it is
     * null.
     */
    private static LowFireModule instance;

    private double lower = 0.25;        // how far down the flames are pushed
    private boolean hideWithFireRes = false;
    private double entityFireHeight = 0.5; // 1 = vanilla, 0.5 = half on players & mobs
    private double opacity = 1.0;         // 1 = vanilla

    public LowFireModule() {
        super("low-fire", "Low Fire",
                "Lowers the fire overlay while you burn and shrinks the flames on burning players and mobs"
                        + " - or hides it with Fire Resistance.",
                ModuleCategory.PVP, SafetyTag.CHECK_SERVER_RULES, false);
        instance = this;
    }

    /** How far to push the fire overlay down (0 when off). */
    public static float offset() {
        LowFireModule m = instance;
        // Returning 0 when off means callers can apply the offset unconditionally.
        return m != null && m.isEnabled() ? (float) m.lower : 0f;
    }

    /** Height factor for fire rendered on burning players/mobs (1 = vanilla size). */
    public static float entityFireScale() {
        LowFireModule m = instance;
        return m != null && m.isEnabled() ? (float) m.entityFireHeight : 1f;
    }

    /** Transparency of the on-screen flames: 1 = vanilla, lower = more see-through. */
    public static float alpha() {
        LowFireModule m = instance;
        return m != null && m.isEnabled() ? (float) m.opacity : 1f;
    }

    public static double opacitySetting() { return instance == null ? 1.0 : instance.opacity; }

    public static void setOpacitySetting(double value) {
        // Clamped to the same 0.1 to 1.0 range as the slider, so external callers cannot fully
        // hide the flames through opacity.
        if (instance != null) instance.opacity = Math.max(0.1, Math.min(1.0, value));
    }

    public static double lowerSetting() { return instance == null ? 0.25 : instance.lower; }

    public static void setLowerSetting(double value) {
        // Clamped to the slider's 0 to 0.6 range.
        if (instance != null) instance.lower = Math.max(0.0, Math.min(0.6, value));
    }

    /** True when the flames should be hidden entirely (wearing Fire Resistance). */
    public static boolean hide() {
        LowFireModule m = instance;
        class_1309 player = PvpCompat.localPlayer();
        // Checking the player last means the local player is fetched even when the module is off.
        return m != null && m.isEnabled() && m.hideWithFireRes && player != null
                && PvpCompat.hasFireResistance(player);
    }

    @Override
    public List<ConfigField> configFields() {
        List<ConfigField> fields = new ArrayList<>(List.of(
                new ConfigField.SliderField("Lower By", 0.0, 0.6, () -> lower,
                        v -> lower = Math.round(v * 100) / 100.0,
                        v -> Math.round(v / 0.6 * 100) + "%")));
        fields.add(new ConfigField.SliderField("Opacity", 0.1, 1.0, () -> opacity,
                v -> opacity = Math.round(v * 100) / 100.0, v -> Math.round(v * 100) + "%"));
        fields.add(new ConfigField.ToggleField("Hide Fire Completely With Fire Resistance",
                () -> hideWithFireRes, v -> hideWithFireRes = v));
        fields.add(new ConfigField.SliderField("Fire Height On Players & Mobs", 0.1, 1.0,
                () -> entityFireHeight, v -> entityFireHeight = Math.round(v * 20) / 20.0,
                v -> v >= 0.999 ? "Vanilla" : (Math.round(v * 100) + "%")));
        return fields;
    }
}
