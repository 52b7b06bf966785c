package net.bravovan.velo.client.modules.redstone;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Everything that grows speeds up in singleplayer. {@link #scale} is the hook:
 * growth call sites pass their vanilla value and get it multiplied by the chosen
 * speed, capped so it stays bounded. The multiplier only applies while the
 * module is on and the game is singleplayer. OFF by default.
 */
@Environment(EnvType.CLIENT)
public final class FastGrowModule extends AbstractModule implements Configurable {

    public static final class_304 TOGGLE_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
        "key.velo-client.fast_grow", class_3675.class_307.field_1668, -1, VeloKeybinds.CATEGORY));

    /**
     * Written once per client tick and read by scale from wherever growth is computed, so it is
     * volatile. A value of 1 means no scaling.
     */
    private static volatile int multiplier = 1;

    private double speed = 10;

    public FastGrowModule() {
        super("fast-grow", "Fast Grow", "Singleplayer: crops, amethyst, saplings and other growing "
            + "blocks grow up to 100x faster.", ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each queued press toggles the module once, so two presses in one tick cancel out.
            while (TOGGLE_KEY.method_1436()) {
                setEnabled(!isEnabled());
                NotificationOverlay.show(new NotificationOverlay.Toast(null, null,
                    "Fast Grow " + (isEnabled() ? "on" : "off"),
                    isEnabled() ? Math.round(speed) + "x growth speed" : "Back to normal growth",
                    2000L, null, null, null));
            }
            // This is recomputed every tick, so leaving singleplayer drops the multiplier back to
            // 1 within a tick. The max(1, …) keeps it from ever reaching 0.
            multiplier = isEnabled() && ClientCompat.isSingleplayer()
                ? (int) Math.max(1, Math.round(speed)) : 1;
        });
    }

    /** Multiplies a positive vanilla growth value by the current multiplier, capped at 4096. */
    public static int scale(int vanilla) {
        // The volatile is read once so that the check and the multiply use the same value.
        int m = multiplier;
        // The long multiply avoids int overflow. For example, 100 × 100 = 10000, which is capped
        // to 4096. Zero or negative vanilla values pass through unchanged.
        return m > 1 && vanilla > 0 ? (int) Math.min(4096L, (long) vanilla * m) : vanilla;
    }

    @Override
    public void onDisable() {
        // Resets right away instead of waiting for the next tick's recompute.
        multiplier = 1;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
            new ConfigField.SliderField("Growth Speed", 2, 100, () -> speed, v -> speed = Math.round(v), v -> Math.round(v) + "x"),
            KeybindConfig.field("Toggle Key", TOGGLE_KEY));
    }
}
