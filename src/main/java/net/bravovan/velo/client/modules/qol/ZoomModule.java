package net.bravovan.velo.client.modules.qol;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Zoom: while the key is held the field of view narrows by the zoom level (down to the game's
 * lowest, 30) and mouse sensitivity drops by the same factor. The player's own FOV comes back on
 * release. Mouse deltas of the local player pass through {@link #look}, which also hands them to
 * free look while that is active.
 */
@Environment(EnvType.CLIENT)
public final class ZoomModule extends AbstractModule implements Configurable {
    /** C by default. */
    public static final class_304 KEY = KeyBindingHelper.registerKeyBinding(
            new class_304("key.velo-client.zoom", class_3675.class_307.field_1668, 67, VeloKeybinds.CATEGORY));

    /**
     * Gson's lowest FOV. A zoomed FOV is never set below this, whatever the base or level.
     */
    private static final int MIN_FOV = 30;
    private static volatile ZoomModule instance;

    private double level = 4.0;
    private boolean slowerMouse = true;
    private boolean hold = true;

    private boolean toggled;
    private boolean zooming;
    /** The player's FOV while zoomed in; -1 while not zooming. */
    private int savedFov = -1;

    public ZoomModule() {
        super("zoom", "Zoom", "Hold C to zoom in, with the mouse slowed to match.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    /**
     * The look delta for an axis (0 = yaw, 1 = pitch): swallowed and given to free look while that
     * is active, divided by the zoom level while zooming, else unchanged.
     */
    public static double look(int axis, double delta) {
        if (FreeLookModule.isActive()) {
            FreeLookModule.turn(axis, delta);
            return 0;
        }
        ZoomModule m = instance;
        // The mouse is left alone before any instance exists, while not zooming, and when slowing
        // is turned off.
        if (m == null || !m.zooming || !m.slowerMouse) return delta;
        // level is 4.0 by default, or a slider value from 1.5 to 10, so this never divides by
        // zero.
        return delta / m.level;
    }

    /** The narrowed FOV for a base FOV; never below the game's minimum. */
    static int zoomedFov(int base, double level) {
        // Example: base 70 at level 4 gives round(17.5) = 18, raised to 30. Base 110 at level 1.5
        // gives 73.
        return Math.max(MIN_FOV, (int) Math.round(base / level));
    }

    private void tick(class_310 client) {
        boolean want;
        if (hold) {
            want = KEY.method_1434();
            // Presses are drained here too, so those made in hold mode don't flip toggled after a
            // switch to toggle mode.
            while (KEY.method_1436()) { /* presses only matter in toggle mode */ }
        } else {
            while (KEY.method_1436()) toggled = !toggled;
            want = toggled;
        }
        // A disabled module or a missing player drops the zoom even while the key is held.
        want &= isEnabled() && client.field_1724 != null;
        // Act only on a change, so savedFov is taken once per zoom and not from the already
        // narrowed FOV.
        if (want != zooming) setZooming(client, want);
    }

    private void setZooming(class_310 client, boolean on) {
        zooming = on;
        // zooming is already updated at this point. Without options nothing is saved, so the
        // release that follows restores nothing.
        if (client.field_1690 == null) return;
        var fov = client.field_1690.method_41808();
        if (on) {
            // Save before overwriting so that release can put the player's own value back.
            savedFov = fov.method_41753();
            fov.method_41748(zoomedFov(savedFov, level));
        } else if (savedFov >= 0) {
            fov.method_41748(savedFov);
            savedFov = -1;
        }
    }

    @Override
    public void onDisable() {
        // Clearing toggled keeps a toggle-mode zoom from coming back when the module is
        // re-enabled.
        toggled = false;
        if (zooming) setZooming(class_310.method_1551(), false);
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.SliderField("Zoom Level", 1.5, 10, () -> level, v -> level = Math.round(v * 10) / 10.0,
                        v -> String.format(java.util.Locale.ROOT, "%.1fx", v)),
                new ConfigField.ToggleField("Slower Mouse While Zoomed", () -> slowerMouse, v -> slowerMouse = v),
                new ConfigField.ToggleField("Hold Key (Off = Toggle)", () -> hold, v -> { hold = v; toggled = false; }));
    }
}
