package net.bravovan.velo.client.modules.qol;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_746;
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
 * Fly Speed - multiplies the flying speed, applied only in singleplayer or in
 * creative/spectator. Set with the config slider (0.5x-10x), the toggle key or
 * by command.
 */
@Environment(EnvType.CLIENT)
public final class FlySpeedModule extends AbstractModule implements Configurable {

    /**
     * Registered when the class loads and unbound by default (-1), so the user must assign a key.
     */
    public static final class_304 TOGGLE_KEY = KeyBindingHelper.registerKeyBinding(
            new class_304("key.velo-client.fly_speed",
                    class_3675.class_307.field_1668, -1, VeloKeybinds.CATEGORY));

    /** Vanilla fly speed. */
    private static final float VANILLA = 0.05F;

    /**
     * Multiplier on VANILLA. The default 3.0 gives 0.05 * 3.0 = 0.15.
     */
    private double speed = 3.0;
    /** Whether a custom fly speed was written, so it gets reset once when no longer applied. */
    private boolean applied;

    public FlySpeedModule() {
        super("fly-speed", "Fly Speed", "Fly faster in creative, spectator and singleplayer (up to 10x).",
                ModuleCategory.QOL, SafetyTag.CHECK_SERVER_RULES, false);
        // Keys are handled and speed is applied every client tick, even while disabled. This lets
        // tick() restore vanilla speed after the module is turned off.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops until no presses are left, so several presses in one tick each toggle once.
            while (TOGGLE_KEY.method_1436()) {
                setEnabled(!isEnabled());
                NotificationOverlay.show(new NotificationOverlay.Toast(null, null,
                        "Fly Speed " + (isEnabled() ? "on" : "off"), isEnabled()
                        ? String.format(Locale.ROOT, "%.1fx flying speed", speed) : "Normal flying speed",
                        2000, null, null, null));
            }
            // Runs after key handling, so a toggle in this tick is applied at once.
            tick();
        });
    }

    /**
     * Apply a speed multiplier from a command. {@code null} turns Fly Speed off.
     * A number sets it directly (clamped to 0.1-10) and turns Fly Speed on.
     */
    public void setSpeedFromCommand(Double multiplier) {
        if (multiplier == null) {
            setEnabled(false);
            return;
        }
        // Rounds to one decimal, then clamps to 0.1-10. For example, 12.34 becomes 12.3 and then
        // 10.0, and 0.04 becomes 0.0 and then 0.1. The command floor is 0.1, below the slider's
        // 0.5.
        speed = Math.max(0.1, Math.min(10.0, Math.round(multiplier * 10.0) / 10.0));
        setEnabled(true);
    }

    /** Current multiplier. */
    public double speed() {
        return speed;
    }

    private void tick() {
        class_746 player = class_310.method_1551().field_1724;
        // Without a player nothing can be reset, so the flag is cleared. A new world starts
        // without a forced reset.
        if (player == null) {
            applied = false;
            return;
        }
        // Only applied in singleplayer, or in creative/spectator.
        boolean allowedToFly = ClientCompat.isSingleplayer()
                || player.method_68878() || player.method_7325();
        // Writes the speed every tick while allowed, so any other change to fly speed is
        // overwritten.
        if (isEnabled() && allowedToFly) {
            player.method_31549().method_7248((float) (VANILLA * speed));
            applied = true;
        } else if (applied) {
            player.method_31549().method_7248(VANILLA);
            applied = false;
        }
    }

    @Override
    public void onDisable() {
        // At this point isEnabled() is presumably false, so tick() takes the reset branch if a
        // custom speed was applied.
        tick(); // restore vanilla flight speed immediately on toggle-off
    }

    @Override
    public List<ConfigField> configFields() {
        // The slider keeps one decimal, like the command path, but its range is 0.5-10.
        return List.of(
                new ConfigField.SliderField("Flying Speed", 0.5, 10.0, () -> speed,
                        v -> speed = Math.round(v * 10.0) / 10.0,
                        v -> String.format(Locale.ROOT, "%.1fx", v)),
                KeybindConfig.field("Toggle Key", TOGGLE_KEY));
    }
}
