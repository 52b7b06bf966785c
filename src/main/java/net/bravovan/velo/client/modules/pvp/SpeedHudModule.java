/*
 * Samples the local player's position at the end of every client tick while enabled. The distance
 * moved since the previous tick is multiplied by 20 to give blocks per second, at the game's 20
 * ticks per second, and stored in a ring of ten slots. render() averages all ten slots into a
 * label. The sampler and renderer share only the samples array.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Current speed in blocks per second, averaged over a small ring of per-tick
 * samples.
 */
@Environment(EnvType.CLIENT)
public final class SpeedHudModule extends AbstractModule implements HudModule, Configurable {

    private final HudPosition position = new HudPosition(0.02f, 0.5f);
    /**
     * Ten ticks of history; the average always divides by ten. Example: right after enabling, a
     * single sample of 5.0 reads as 0.50 until the ring fills.
     */
    private final double[] samples = new double[10];
    private int index;
    /**
     * NaN marks that there is no previous position. It is reset whenever the module is off or
     * there is no player, so the first tick afterwards records a position without adding a sample
     * that would span the gap.
     */
    private double lastX = Double.NaN;
    private double lastY;
    private double lastZ;
    private boolean includeVertical = false;
    private boolean showBackground = false;

    public SpeedHudModule() {
        super("speed-hud", "Speed", "Shows how fast you're moving in blocks per second.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);
        ClientTickEvents.END_CLIENT_TICK.register(client -> sample());
    }

    private void sample() {
        class_1309 player = PvpCompat.localPlayer();
        if (!isEnabled() || player == null) {
            lastX = Double.NaN;
            return;
        }
        if (!Double.isNaN(lastX)) {
            double dx = player.method_23317() - lastX;
            // Vertical movement counts only when the option is on; lastY is still updated every
            // tick so turning it on gives a correct delta.
            double dy = includeVertical ? player.method_23318() - lastY : 0;
            double dz = player.method_23321() - lastZ;
            // The running index wraps through the ten slots. Example: moving 0.2 blocks in one
            // tick stores 0.2 × 20 = 4.0.
            samples[index++ % samples.length] = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
        }
        lastX = player.method_23317();
        lastY = player.method_23318();
        lastZ = player.method_23321();
    }

    @Override
    public HudPosition position() {
        return position;
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        class_310.method_1551();
        double sum = 0;
        for (double s : samples) {
            sum += s;
        }
        String label = String.format(Locale.ROOT, "%.2f b/s", sum / samples.length);
        if (showBackground) {
            VeloDraw.fillRounded(context, x, y, width(), height(), 6, 0x90101014);
        }
        // Centres the label horizontally inside the fixed 64 px width.
        HudLook.draw(context, label, x + (width() - HudLook.measure(label)) / 2, y + 6, -1);
    }

    @Override
    public int width() {
        return 64;
    }

    @Override
    public int height() {
        return 20;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Include Up / Down", () -> includeVertical, v -> includeVertical = v),
                new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
    }
}
