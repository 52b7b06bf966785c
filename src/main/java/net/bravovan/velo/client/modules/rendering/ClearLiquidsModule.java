package net.bravovan.velo.client.modules.rendering;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Water, lava and powder-snow fog can each be cleared, independently of the
 * normal fog setting. Off by default.
 */
@Environment(EnvType.CLIENT)
public final class ClearLiquidsModule extends AbstractModule implements Configurable {

    private static ClearLiquidsModule instance;

    private boolean water = true;
    private boolean lava = true;
    private boolean powderSnow = true;
    private double clearness = 100; // % of the way from vanilla fog to the render distance

    public ClearLiquidsModule() {
        super("clear-liquids", "Clear Water & Lava", "No fog under water, in lava or in powder snow - "
            + "see as far as on land. Separate from the normal fog setting.",
            ModuleCategory.RENDERING, SafetyTag.CHECK_SERVER_RULES, false);
        instance = this;
    }

    /**
     * The new underwater/lava/powder-snow fog end distance, or NaN to keep
     * vanilla fog. Blended toward the render distance by {@link #clearness}:
     * 100% draws to the render distance, 0% would keep the vanilla fog.
     */
    public static float end(String medium, float vanillaEnd, float renderEnd) {
        ClearLiquidsModule m = instance;
        // NaN tells the caller to keep vanilla fog.
        if (m == null || !m.isEnabled()) return Float.NaN;
        // Any medium other than "water" or "lava" uses the powder-snow toggle.
        boolean on = switch (medium) {
            case "water" -> m.water;
            case "lava" -> m.lava;
            default -> m.powderSnow;
        };
        if (!on) return Float.NaN;
        // The slider's 10–100 range gives k from 0.1 to 1.
        float k = (float) (m.clearness / 100.0);
        // max() keeps the result from going below vanilla. For example, vanilla 8, render 192 and
        // k 0.5 give 8 + 184 × 0.5 = 100.
        return vanillaEnd + (Math.max(vanillaEnd, renderEnd) - vanillaEnd) * k;
    }

    @Override
    public java.util.List<net.bravovan.velo.module.ConfigField> configFields() {
        return java.util.List.of(
            new net.bravovan.velo.module.ConfigField.ToggleField("Water", () -> water, v -> water = v),
            new net.bravovan.velo.module.ConfigField.ToggleField("Lava", () -> lava, v -> lava = v),
            new net.bravovan.velo.module.ConfigField.ToggleField("Powder Snow", () -> powderSnow, v -> powderSnow = v),
            new net.bravovan.velo.module.ConfigField.SliderField("Clearness", 10, 100,
                () -> clearness, v -> clearness = Math.round(v), v -> Math.round(v) + "%")
        );
    }
}
