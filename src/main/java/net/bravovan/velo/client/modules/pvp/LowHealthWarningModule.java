package net.bravovan.velo.client.modules.pvp;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Low Health Warning: a red glow creeping in from the screen edges - and a
 * heartbeat - when your health drops to a threshold you choose. The closer to
 * zero, the stronger and faster it pulses.
 */
@Environment(EnvType.CLIENT)
public final class LowHealthWarningModule extends AbstractModule implements Configurable {

    private static LowHealthWarningModule instance;

    private double threshold = 6.0;      // health in points; 6 = 3 hearts
    private double intensity = 0.55;     // peak strength at zero health
    private boolean heartbeat = true;
    /**
     * Only the RGB bits are used; the alpha is rebuilt from the pulse every frame.
     */
    private int color = 0xFFFF2020;      // ARGB warning tint (alpha ignored, set by the pulse)

    private long lastBeat;

    public LowHealthWarningModule() {
        super("low-health-warning", "Low Health Warning",
                "Red glow around the screen (and a heartbeat) when your health is low.",
                ModuleCategory.PVP, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
        // drawn after the hotbar
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                class_2960.method_60655("velo-client", "low_health_warning"),
                (context, tickCounter) -> render(context));
    }

    private static void render(class_332 context) {
        LowHealthWarningModule m = instance;
        class_1309 player = PvpCompat.localPlayer();
        // A dead player (health 0 or below) gets no warning.
        if (m == null || !m.isEnabled() || player == null || player.method_6032() <= 0) return;
        float health = player.method_6032();
        if (health > m.threshold) return;

        // danger: 0 = at the threshold, 1 = at zero health
        float danger = 1f - (float) (health / m.threshold);
        // pulse: the faster the lower you are
        double speed = 2.5 + danger * 5.0f;
        // The pulse varies between 0.3 and 1.0 of full strength.
        float pulse = 0.65f + 0.35f * (float) Math.sin(System.currentTimeMillis() / 1000.0 * speed);
        // With intensity 0.55, danger 0.5 and pulse 1, alpha is about 255 x 0.55 x 0.7, which is
        // 98.
        int alpha = Math.round(255f * (float) m.intensity * (0.4f + 0.6f * danger) * pulse);
        int edge = (Math.min(255, alpha) << 24) | (m.color & 0xFFFFFF);
        int clear = m.color & 0xFFFFFF;

        int w = context.method_51421();
        int h = context.method_51443();
        // edge depth scales with the screen size
        int depth = Math.max(24, Math.min(w, h) / 6);
        VeloDraw.fillGradient(context, 0, 0, w, depth, edge, clear);                    // top
        VeloDraw.fillGradient(context, 0, h - depth, w, depth, clear, edge);            // bottom
        // side edges: fading 2-pixel strips
        for (int i = 0; i < depth; i += 2) {
            // Strip alpha fades linearly from full at the screen edge to near zero at the full
            // depth.
            int a = Math.round(Math.min(255, alpha) * (1f - (float) i / depth));
            context.method_25294(i, 0, i + 2, h, (a << 24) | clear);
            context.method_25294(w - i - 2, 0, w - i, h, (a << 24) | clear);
        }

        // heartbeat: a thump, more frequent the lower you are
        if (m.heartbeat) {
            long now = System.currentTimeMillis();
            // The beat gap runs from 1100 ms at the threshold down to 500 ms near zero health.
            long interval = Math.round(1100 - danger * 600);
            // Beats only advance while rendering, so the timing depends on frames being drawn.
            if (now - m.lastBeat > interval) {
                m.lastBeat = now;
                PvpCompat.playUiSound("minecraft:block.note_block.basedrum", 0.6f, 0.5f + danger * 0.4f);
            }
        }
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.SliderField("Warn At Or Below", 1.0, 16.0, () -> threshold,
                        v -> threshold = Math.round(v), v -> String.format(Locale.ROOT, "%.1f hearts", Math.round(v) / 2.0)),
                new ConfigField.SliderField("Intensity", 0.1, 1.0, () -> intensity,
                        v -> intensity = Math.round(v * 20) / 20.0, v -> Math.round(v * 100) + "%"),
                new ConfigField.ColorField("Color", () -> color, v -> color = v, false),
                new ConfigField.ToggleField("Heartbeat Sound", () -> heartbeat, v -> heartbeat = v));
    }
}
