package net.bravovan.velo.client.modules.qol;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_5498;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Free look: while the key is held (or toggled) the camera orbits the player and mouse movement
 * turns the camera only; the player keeps facing where they were. The camera mixin places the
 * camera; mouse deltas arrive through {@link ZoomModule#look}.
 */
@Environment(EnvType.CLIENT)
public final class FreeLookModule extends AbstractModule implements Configurable {
    /** Left Alt by default. */
    public static final class_304 KEY = KeyBindingHelper.registerKeyBinding(
            new class_304("key.velo-client.free_look", class_3675.class_307.field_1668, 342, VeloKeybinds.CATEGORY));

    private static volatile FreeLookModule instance;

    private boolean hold = true;
    private double distance = 4.0;
    private boolean invertPitch = false;

    private boolean toggled;
    private boolean looking;
    /** Camera orientation when free look began; offsets are added to it. */
    private boolean captured;
    private float baseYaw, basePitch;
    private float yawOffset, pitchOffset;
    /** The perspective to return to once free look ends; null while none was switched. */
    private class_5498 previousPerspective;

    private boolean forced;
    private double forcedDistance = -1;

    public FreeLookModule() {
        super("free-look", "Free Look", "Hold a key to look around your player without turning - the camera orbits you, your aim stays put.",
                ModuleCategory.QOL, SafetyTag.CHECK_SERVER_RULES, false);
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick(client));
    }

    public static boolean isActive() {
        FreeLookModule m = instance;
        // A forced tour counts as active even while the module is off or the key is up.
        return m != null && (m.forced || (m.isEnabled() && m.looking));
    }

    /** Records the vanilla camera orientation the first time a free-look frame is drawn. */
    public static void captureBaseIfNeeded(float yaw, float pitch) {
        FreeLookModule m = instance;
        // Only the first call after a reset records; captured clears when free look ends or a tour
        // is forced, so the base is the vanilla camera at that moment.
        if (m == null || m.captured) return;
        m.baseYaw = yaw;
        m.basePitch = pitch;
        m.captured = true;
    }

    public static float effectiveYaw() {
        FreeLookModule m = instance;
        return m == null ? 0 : m.baseYaw + m.yawOffset;
    }

    public static float effectivePitch() {
        FreeLookModule m = instance;
        // Only the sum is clamped to straight up or down; pitchOffset itself keeps growing past
        // the limit.
        return m == null ? 0 : Math.max(-90, Math.min(90, m.basePitch + m.pitchOffset));
    }

    /** Where the camera sits relative to the eye: {@code distance} blocks behind the view direction. */
    public static double[] cameraOffset(float yaw, float pitch, double distance) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        // Unit view vector from yaw and pitch; yaw 0 and pitch 0 give (0, 0, 1), placing the
        // camera at (0, 0, -distance).
        double dx = -Math.sin(y) * Math.cos(p);
        double dy = -Math.sin(p);
        double dz = Math.cos(y) * Math.cos(p);
        return new double[] {-dx * distance, -dy * distance, -dz * distance};
    }

    public static double orbitDistance() {
        FreeLookModule m = instance;
        if (m == null) return 4.0;
        // A tour distance counts only when positive; -1 from the two-argument overload means the
        // configured distance is used.
        return m.forced && m.forcedDistance > 0 ? m.forcedDistance : m.distance;
    }

    /** Fixes the camera at a yaw offset from the player (for scripted screenshots); off returns to normal. */
    public static void forceForTour(boolean on, float yaw) {
        forceForTour(on, yaw, -1);
    }

    public static void forceForTour(boolean on, float yaw, double distance) {
        FreeLookModule m = instance;
        if (m == null) return;
        m.forced = on;
        m.forcedDistance = distance;
        // Clearing captured makes the next frame take the current camera as the base, so the tour
        // yaw is measured from where the player faces.
        m.captured = false;
        m.yawOffset = on ? yaw : 0;
        m.pitchOffset = 0;
    }

    /** Mouse movement while free looking: turns the camera (same 0.15 degrees per count as the player). */
    static void turn(int axis, double delta) {
        FreeLookModule m = instance;
        if (m == null) return;
        // Axis 0 is yaw; any other axis is pitch. At 0.15 per count, 100 counts turn 15 degrees.
        if (axis == 0) m.yawOffset += (float) (delta * 0.15);
        else m.pitchOffset += (float) (delta * 0.15 * (m.invertPitch ? -1 : 1));
    }

    private void tick(class_310 client) {
        if (hold) {
            looking = KEY.method_1434();
            // Queued presses are drained so that switching to toggle mode does not replay them.
            while (KEY.method_1436()) { /* presses only matter in toggle mode */ }
        } else {
            while (KEY.method_1436()) toggled = !toggled;
            looking = toggled;
        }
        // Without a player there is nothing to orbit.
        if (client.field_1724 == null) looking = false;
        boolean active = isActive();
        // Saves the perspective only once per session and never for tours, so the player's own
        // choice is not overwritten by the forced one.
        if (active && previousPerspective == null && !forced && client.field_1690 != null) {
            // The player's own model only draws in third person.
            previousPerspective = client.field_1690.method_31044();
            client.field_1690.method_31043(class_5498.field_26665);
        } else if (!active) {
            // Runs on every inactive tick; restoring only when something was saved leaves the
            // player's own perspective changes alone.
            if (previousPerspective != null && client.field_1690 != null) client.field_1690.method_31043(previousPerspective);
            previousPerspective = null;
            captured = false;
            yawOffset = 0;
            pitchOffset = 0;
        }
    }

    @Override
    public void onDisable() {
        // The next tick then sees free look as inactive, unless a tour is forced, and restores the
        // perspective and offsets.
        toggled = false;
        looking = false;
    }

    @Override
    public List<ConfigField> configFields() {
        // Switching mode clears toggled so free look cannot stay stuck on. Distance snaps to
        // tenths: 4.37 becomes 4.4.
        return List.of(
                new ConfigField.ToggleField("Hold Key (Off = Toggle)", () -> hold, v -> { hold = v; toggled = false; }),
                new ConfigField.SliderField("Camera Distance", 1, 12, () -> distance, v -> distance = Math.round(v * 10) / 10.0,
                        v -> String.format(java.util.Locale.ROOT, "%.1f blocks", v)),
                new ConfigField.ToggleField("Invert Up/Down", () -> invertPitch, v -> invertPitch = v));
    }
}
