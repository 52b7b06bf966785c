package net.bravovan.velo.preview.tweaks;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** Rideable Opacity: the mount you ride goes translucent so its body
 *  doesn't block your view. */
@Environment(EnvType.CLIENT)
public final class RideableOpacityModule extends AbstractModule implements Configurable {
    /**
     * Last constructed module, so the static alphaFor and preview methods can reach its settings
     * without a reference.
     */
    private static RideableOpacityModule instance;

    private double opacity = 0.35;
    /** When true (default) the effect only applies in first person. */
    private boolean firstPersonOnly = true;

    public RideableOpacityModule() {
        super("rideable-opacity", "Rideable Opacity",
                "Makes the horse, pig or camel you ride see-through, so it doesn't block your view.",
                ModuleCategory.QOL, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    /** Alpha for a mount entity: the module's opacity for the vehicle the
     *  local player rides, fully opaque for anything else. */
    public static float alphaFor(class_1297 entity) {
        RideableOpacityModule m = instance;
        if (m == null || !m.isEnabled()) return 1F;
        class_310 client = class_310.method_1551();
        // Only the vehicle of the local player fades; with no player, or any other entity, the
        // result is opaque.
        if (client.field_1724 == null || entity != client.field_1724.method_5854()) return 1F;
        // Optionally fade only while the camera is in first person.
        if (m.firstPersonOnly && !client.field_1690.method_31044().method_31034()) return 1F;
        // Settings clamp to [0.05, 1.0], so a ridden mount never becomes fully invisible.
        return (float) m.opacity;
    }

    public static float previewOpacity() {
        RideableOpacityModule m = instance;
        // Before the module exists, the preview shows the same 0.35 default the field starts with.
        return m == null ? 0.35F : (float) m.opacity;
    }

    /** Sets the opacity, clamped to [0.05, 1.0]. */
    public static void setPreviewOpacity(double value) {
        if (instance != null) instance.opacity = Math.max(0.05, Math.min(1.0, value));
    }

    @Override
    public List<ConfigField> configFields() {
        // The slider rounds to two decimals, so 0.347 is stored as 0.35 and shown as "35%".
        return List.of(
                new ConfigField.SliderField("Opacity", 0.05, 1.0, () -> opacity,
                        v -> opacity = Math.round(v * 100.0) / 100.0,
                        v -> Math.round(v * 100.0) + "%"),
                new ConfigField.ToggleField("Only In First Person",
                        () -> firstPersonOnly, v -> firstPersonOnly = v));
    }
}
