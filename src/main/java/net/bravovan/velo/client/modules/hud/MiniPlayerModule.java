/*
 * Draws a live 3D figure of the client player on the HUD through EntityPreviewWidget.drawDoll,
 * scaled by the size setting, with a hand-drawn placeholder figure while HudSample is active. In
 * "When Moving" mode, render compares the player's position and yaw with the previous frame's
 * values, records when movement last happened, and fades the doll out after a short idle. Settings
 * come from configFields and take effect on the next frame.
 */
package net.bravovan.velo.client.modules.hud;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.EntityPreviewWidget;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * A small live player doll on the HUD, in the manner of Bedrock's paper doll.
 * Needs the client player; draws nothing without one.
 */
@Environment(EnvType.CLIENT)
public final class MiniPlayerModule extends AbstractModule implements HudModule, Configurable {

    /**
     * The chooser's setter stores any string as given; render tests only for "When Moving", so any
     * other value behaves like Always.
     */
    private static final List<String> SHOW = List.of("Always", "When Moving");

    private final HudPosition position = new HudPosition(0.015F, 0.14F);
    private String show = "Always";
    /**
     * turn is in degrees and reaches drawDoll negated; headTilt is a percentage passed as a 0..1
     * fraction.
     */
    private double turn = 25;
    private double headTilt = 100;
    private double size = 1;
    private boolean showBackground = false;

    // Movement tracking for "When Moving".
    private double lastX = Double.NaN, lastY, lastZ;
    private float lastYaw;
    private long lastActive;

    public MiniPlayerModule() {
        super("mini-player", "Mini Player",
                "A small live 3D you on the HUD with your skin, armour and cosmetics - like Bedrock's paper doll.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public HudPosition position() {
        return position;
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        class_310 client = class_310.method_1551();
        int w = width();
        int h = height();

        // HUD editor: a placeholder silhouette.
        class_437 screen = ClientCompat.currentScreen();
        // Checked before the player null check, so the editor shows the placeholder even without a
        // player.
        if (HudSample.active()) {
            placeholder(context, x, y, w, h);
            return;
        }
        if (client.field_1724 == null) return;
        // Only draw over screens the doll is allowed on.
        if (screen != null && !dollAllowedOver(screen)) return;

        float alpha = 1f;
        // The last samples update only in this mode, so switching into it compares against
        // whatever sample was last stored.
        if (show.equals("When Moving")) {
            long now = System.currentTimeMillis();
            double dx = client.field_1724.method_23317(), dy = client.field_1724.method_23318(), dz = client.field_1724.method_23321();
            float yaw = client.field_1724.method_36454();
            // Movement means a summed axis change above 0.01 blocks or a yaw change above 0.5
            // degrees since the previous frame.
            boolean moving = Double.isNaN(lastX)
                    || Math.abs(dx - lastX) + Math.abs(dy - lastY) + Math.abs(dz - lastZ) > 0.01
                    || Math.abs(yaw - lastYaw) > 0.5f;
            lastX = dx; lastY = dy; lastZ = dz; lastYaw = yaw;
            if (moving) lastActive = now;
            long idle = now - lastActive;
            if (idle > 1600) return;
            // Hold for 1.2 s after the last movement, then fade out.
            alpha = idle < 1200 ? 1f : 1f - (idle - 1200) / 400f;
            if (alpha < 0.35f) return;
        }

        if (showBackground) {
            VeloDraw.fillRounded(context, x, y, w, h, 6, VeloUi.withAlpha(0x90101014, Math.round(144 * alpha)));
        }
        // Box size scales with size, e.g. 1.5 gives 45.
        int box = (int) Math.round(30 * size);
        EntityPreviewWidget.drawDoll(
                context, x, y, x + w, y + h, box, (float) (-turn), (float) (headTilt / 100.0));
    }

    /** Whether the doll may draw over the given screen; currently every screen. */
    private static boolean dollAllowedOver(Object screen) {
        return true;
    }

    private void placeholder(class_332 context, int x, int y, int w, int h) {
        VeloDraw.fillRounded(context, x, y, w, h, 6, 0x60101014);
        // unit is w/12 but at least 2; at the default width of 56 it is 4, and the rectangles
        // stack head, torso, arms and legs from y + h/8.
        int cx = x + w / 2, unit = Math.max(2, w / 12);
        context.method_25294(cx - unit * 2, y + h / 8, cx + unit * 2, y + h / 8 + unit * 4, 0xC0D8B48A);
        context.method_25294(cx - unit * 2, y + h / 8 + unit * 4, cx + unit * 2, y + h / 8 + unit * 10, 0xC04A7BD0);
        context.method_25294(cx - unit * 4, y + h / 8 + unit * 4, cx - unit * 2, y + h / 8 + unit * 10, 0xC0D8B48A);
        context.method_25294(cx + unit * 2, y + h / 8 + unit * 4, cx + unit * 4, y + h / 8 + unit * 10, 0xC0D8B48A);
        context.method_25294(cx - unit * 2, y + h / 8 + unit * 10, cx + unit * 2, y + h / 8 + unit * 16, 0xC0303A6A);
        HudLook.draw(context, "Mini Player", x + (w - HudLook.measure("Mini Player")) / 2, y + h - 11, 0xFFEDE6E6);
    }

    @Override
    public int width() {
        // 56 by 84 at size 1; size 2 gives 112 by 168, and the placeholder and doll both fill this
        // box.
        return (int) Math.round(56 * size);
    }

    @Override
    public int height() {
        return (int) Math.round(84 * size);
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Show", SHOW, () -> show, v -> show = v),
                new ConfigField.SliderField("Turn", -180, 180, () -> turn, v -> turn = Math.round(v), v -> Math.round(v) + "°"),
                new ConfigField.SliderField("Head Tilt", 0, 100, () -> headTilt, v -> headTilt = Math.round(v), v -> Math.round(v) + "%"),
                new ConfigField.SliderField("Size", 0.6, 2.0, () -> size, v -> size = Math.round(v * 20.0) / 20.0, v -> Math.round(v * 100) + "%"),
                new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
    }
}
