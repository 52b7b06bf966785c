package net.bravovan.velo.client.modules.performance;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Lights up caves and nights: either a fake night-vision effect on the local player (read by the
 * full-bright mixin) or the brightness option pushed to its top while the module is on.
 */
@Environment(EnvType.CLIENT)
public final class FullBrightModule extends AbstractModule implements Configurable {
    private static final String NIGHT_VISION = "Night Vision";
    private static final String GAMMA = "Gamma";

    private static volatile FullBrightModule instance;

    private String method = NIGHT_VISION;
    private boolean noFlash = true;
    /** The player's brightness before Gamma mode raised it; NaN while nothing is raised. */
    private double savedGamma = Double.NaN;

    public FullBrightModule() {
        super("full-bright", "Full Bright", "See in the dark: caves and nights at full brightness, optionally without lightning flashes.",
                ModuleCategory.RENDERING, SafetyTag.CHECK_SERVER_RULES, false);
        instance = this;
        // Runs every tick, not only on enable, so switching the method to or from Gamma while on
        // takes effect on the next tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> applyGamma());
    }

    public static boolean isActive() {
        FullBrightModule m = instance;
        return m != null && m.isEnabled();
    }

    /** Night vision is faked only in that mode. */
    public static boolean fakeNightVision() {
        FullBrightModule m = instance;
        // Checks only the method, not whether the module is on, so this is true while the module
        // is off too.
        return m != null && NIGHT_VISION.equals(m.method);
    }

    /** Lightning's sky flash is skipped while the module is on and the option is set. */
    public static boolean hideFlash() {
        FullBrightModule m = instance;
        return m != null && m.isEnabled() && m.noFlash;
    }

    @Override
    public void onDisable() {
        // Restores the saved brightness at once rather than waiting for the next tick.
        applyGamma();
    }

    /** Raises brightness in Gamma mode, and puts the player's own value back once that ends. */
    private void applyGamma() {
        class_310 client = class_310.method_1551();
        // With no client or options nothing is saved or restored; a later tick tries again.
        if (client == null || client.field_1690 == null) return;
        var gamma = client.field_1690.method_42473();
        boolean want = isEnabled() && GAMMA.equals(method);
        // NaN doubles as the "nothing raised" flag, so the player's value is saved once and later
        // ticks never overwrite it with 1.0.
        if (want && Double.isNaN(savedGamma)) {
            savedGamma = gamma.method_41753();
            gamma.method_41748(1.0);
        } else if (!want && !Double.isNaN(savedGamma)) {
            gamma.method_41748(savedGamma);
            savedGamma = Double.NaN;
        }
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Method", List.of(NIGHT_VISION, GAMMA), () -> method, v -> method = v),
                new ConfigField.ToggleField("Hide Lightning Flashes", () -> noFlash, v -> noFlash = v));
    }
}
