/*
 * Supplies a particle size multiplier through the static factor call. It returns the configured
 * scale while the module is enabled, and 1 otherwise. The constructor records the instance that
 * factor reads.
 */
package net.bravovan.velo.client.modules.rendering;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Shrinks (or grows) particles — smoke, fire sparks, crit stars and the rest.
 */
@Environment(EnvType.CLIENT)
public final class ParticleSizeModule extends AbstractModule implements Configurable {
    private static ParticleSizeModule instance;
    private double scale = 0.6;

    public ParticleSizeModule() {
        super("particle-size", "Particle Size", "Makes particles smaller (less clutter in fights) or bigger.",
                ModuleCategory.RENDERING, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    public static float factor() {
        ParticleSizeModule m = instance;
        // Returning 1 when there is no instance or the module is disabled keeps the multiplier
        // neutral.
        return m != null && m.isEnabled() ? (float) m.scale : 1f;
    }

    @Override
    public List<ConfigField> configFields() {
        // The slider covers 0.1–3.0 in 0.05 steps, so 0.62 becomes 0.6, shown as "60%".
        return List.of(new ConfigField.SliderField("Particle Size", 0.1, 3.0, () -> scale, v -> scale = Math.round(v * 20) / 20.0, v -> Math.round(v * 100) + "%"));
    }
}
