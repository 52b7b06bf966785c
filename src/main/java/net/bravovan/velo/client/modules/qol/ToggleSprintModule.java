package net.bravovan.velo.client.modules.qol;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_7172;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

@Environment(EnvType.CLIENT)
public final class ToggleSprintModule extends AbstractModule implements Configurable {

    private static final List<String> MODES = List.of("Always", "Toggle");

    // Mode for the Always-run tick; Toggle defers to the game's own option.
    private String mode = "Always";

    // The sprint-toggle option's value before we overrode it, restored on disable.
    private Boolean previousToggle;

    public ToggleSprintModule() {
        super("toggle-sprint", "Toggle Sprint",
                "Sprint without holding the key: Always (just walk forward) or Toggle (press once).",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);
        // Each construction replaces the instance the shared tick listener reads.
        instance = this;
        // The tick listener is registered once and always acts on the latest instance.
        if (!registered) {
            // The flag is set before registering, so later constructions never add a second
            // listener.
            registered = true;
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                ToggleSprintModule m = instance;
                if (m != null && m.isEnabled() && "Always".equals(m.mode)) {
                    holdSprint(client);
                }
            });
        }
    }

    private static ToggleSprintModule instance;
    private static boolean registered;

    // "Always": hold the real sprint key (which the game's own sprint logic already reads) every
    // tick while enabled; it is released again on disable.
    private static void holdSprint(net.minecraft.class_310 client) {
        // Does nothing when either field is null, so the listener can run every tick without a
        // null check of its own.
        if (client.field_1724 == null || client.field_1690 == null) return;
        client.field_1690.field_1867.method_23481(true);
    }

    @Override
    public void onEnable() { apply(); }

    @Override
    public void onDisable() {
        restoreToggle();
        // Release the sprint key held by Always mode.
        if ("Always".equals(mode)) {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            if (client.field_1690 != null) client.field_1690.field_1867.method_23481(false);
        }
    }

    /** Apply the current mode: Toggle turns the game's sprint-toggle option on; Always turns it off. */
    private void apply() {
        class_7172<Boolean> option = class_310.method_1551().field_1690.method_42450();
        // Only the first apply saves the option's value, so switching modes while enabled keeps
        // the original value for restore.
        if (previousToggle == null) previousToggle = option.method_41753();
        // Always writes false and Toggle writes true.
        option.method_41748(!"Always".equals(mode));
    }

    private void restoreToggle() {
        if (previousToggle != null) {
            class_310.method_1551().field_1690.method_42450().method_41748(previousToggle);
            // Cleared so the next enable saves the option's value as it is then.
            previousToggle = null;
        }
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Mode", MODES, () -> mode, v -> {
                    // Leaving Always while enabled releases the sprint key it held.
                    if (isEnabled() && "Always".equals(mode)) class_310.method_1551().field_1690.field_1867.method_23481(false);
                    // Any value not in MODES falls back to "Always".
                    mode = MODES.contains(v) ? v : "Always";
                    // Changing mode while enabled re-applies at once; while disabled, the new mode
                    // takes effect on the next enable.
                    if (isEnabled()) apply();
                })
        );
    }
}
