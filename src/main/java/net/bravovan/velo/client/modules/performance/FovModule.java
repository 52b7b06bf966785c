/*
 * Keeps a field-of-view value and an effects scale in the module and writes both into the game's
 * options when the module is enabled or a slider moves. The static setter clamps a value from
 * elsewhere, stores it and writes only the field of view at once, whether or not the module is on.
 */
package net.bravovan.velo.client.modules.performance;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Field of view and how much speed and effects stretch it, written into the game's own options
 * while the module is on.
 */
@Environment(EnvType.CLIENT)
public final class FovModule extends AbstractModule implements Configurable {
    /**
     * Last module built; read by the static setter, which still writes the game option while this
     * is null.
     */
    private static volatile FovModule instance;

    private int fov = 70;
    private double effects = 1.0;

    public FovModule() {
        super("fov", "FOV", "Sets your field of view and how much sprinting and effects change it.",
                ModuleCategory.PVP, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    /** Sets the game's field of view (30-110); the module keeps it as its own value. */
    public static void setFieldOfView(int value) {
        // Clamps to the slider's 30-110 range, so 150 becomes 110 and 10 becomes 30.
        int v = Math.max(30, Math.min(110, value));
        FovModule m = instance;
        if (m != null) m.fov = v;
        class_310 client = class_310.method_1551();
        // Written even while the module is off, unlike apply, which returns early.
        if (client != null && client.field_1690 != null) client.field_1690.method_41808().method_41748(v);
    }

    @Override
    public void onEnable() {
        apply();
    }

    private void apply() {
        // While off, slider moves only change the stored values; they reach the game at the next
        // enable.
        if (!isEnabled()) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1690 == null) return;
        client.field_1690.method_41808().method_41748(fov);
        client.field_1690.method_42454().method_41748(effects);
    }

    @Override
    public List<ConfigField> configFields() {
        // Effects is rounded to hundredths, so 0.456 is stored as 0.46 and labelled 46%.
        return List.of(
                new ConfigField.SliderField("Field Of View", 30, 110, () -> fov,
                        v -> { fov = (int) Math.round(v); apply(); }, v -> String.valueOf(Math.round(v))),
                new ConfigField.SliderField("FOV Effects", 0, 1, () -> effects,
                        v -> { effects = Math.round(v * 100) / 100.0; apply(); }, v -> Math.round(v * 100) + "%"));
    }
}
