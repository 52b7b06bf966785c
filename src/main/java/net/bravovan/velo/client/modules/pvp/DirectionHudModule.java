/*
 * Draws a 160-pixel compass strip for the local player, and draws nothing when there is no local
 * player. Each of the eight direction letters and each 15-degree minor tick is placed by wrapping
 * its angle, relative to the current yaw, into [-180, 180) and scaling that offset into pixels
 * from the strip's center. Below the letters sit a fixed accent marker at the center and,
 * optionally, the heading in degrees. The reported height grows to fit that reading.
 */
package net.bravovan.velo.client.modules.pvp;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.util.WorldInfo;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * A horizontal compass strip: cardinal/ordinal letters scroll past a fixed
 * center marker as you turn, with minor ticks and the live degree reading.
 */
@Environment(EnvType.CLIENT)
public final class DirectionHudModule extends AbstractModule implements HudModule, Configurable {

    /**
     * Entry i sits at yaw i*45, so "S" is yaw 0, "W" is yaw 90 and "N" is yaw 180, and the order
     * must follow yaw in 45-degree steps.
     */
    private static final String[] MARKS = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    private static final int WIDTH = 160;

    private final HudPosition position = new HudPosition(0.5f, 0.01f);
    private boolean showDegrees = true;
    private boolean showBackground = false;
    private int accent = 0xFFFF5C5C;

    public DirectionHudModule() {
        super(
            "direction-hud",
            "Direction",
            "A compass strip showing which way you're facing.",
            ModuleCategory.PVP,
            SafetyTag.ALWAYS_SAFE,
            false
        );
    }

    @Override
    public HudPosition position() {
        return this.position;
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        class_310.method_1551();
        class_1309 viewer = PvpCompat.localPlayer();
        if (viewer == null) {
            return;
        }

        float yaw = WorldInfo.rotation()[0];

        if (this.showBackground) {
            VeloDraw.fillRounded(context, x, y, WIDTH, this.height(), 6, 0x90101014);
        }

        // Half the strip's width covers 90 degrees on each side of the center.
        float pixelsPerDegree = (WIDTH / 2f) / 90f;
        // Every offset is measured from this x. 80/90 is about 0.89 pixels per degree, so a mark
        // 15 degrees off sits about 13 pixels away.
        int center = x + WIDTH / 2;

        for (int i = 0; i < MARKS.length; i++) {
            float markYaw = i * 45f;
            // Example: facing yaw 30, "SW" (45) lands at +15 and is drawn right of center, while
            // "N" (180) gives +150 and is skipped.
            float relative = wrap(markYaw - yaw);
            // 85 degrees maps to about 76 pixels, which keeps the letters inside the 80-pixel
            // half-width.
            if (Math.abs(relative) > 85) {
                continue;
            }
            int mx = Math.round(center + relative * pixelsPerDegree);
            String mark = MARKS[i];
            int color = mark.equals("N") ? this.accent : (mark.length() == 1 ? 0xFFFFFFFF : 0xFFB8B8C8);
            HudLook.draw(context, mark, mx - HudLook.measure(mark) / 2, y + 4, color);
        }

        for (int tick = 0; tick < 360; tick += 15) {
            float relative = wrap(tick - yaw);
            // Ticks may go out to 88 degrees, about 78 pixels, since they are only one pixel wide.
            if (Math.abs(relative) > 88) {
                continue;
            }
            // Multiples of 45 already carry a letter, so only the 15- and 30-degree steps between
            // them get a tick.
            if (tick % 45 == 0) {
                continue;
            }
            int tx = Math.round(center + relative * pixelsPerDegree);
            context.method_25294(tx, y + 6, tx + 1, y + 10, 0x80FFFFFF);
        }

        // One-pixel marker under the center, in the accent color.
        context.method_25294(center, y + 13, center + 1, y + 16, this.accent);

        if (this.showDegrees) {
            // Shifting the wrapped yaw by 180 makes north read 0 and south (yaw 0) read 180. A
            // rounded 359.6 gives 360, which the modulo turns into 0.
            int heading = Math.round(wrap(yaw) + 180f) % 360;
            String text = heading + "\u00B0";
            HudLook.draw(context, text, center - HudLook.measure(text) / 2, y + 17, 0xFFFFFFFF);
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so the value first lies in (-360, 360) and is then
     * folded into [-180, 180). For example, 270 becomes -90 and -190 becomes 170.
     */
    private static float wrap(float degrees) {
        degrees = degrees % 360f;
        if (degrees >= 180f) degrees -= 360f;
        if (degrees < -180f) degrees += 360f;
        return degrees;
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        // 17 ends just past the center marker, and the larger height fits the degree text drawn at
        // y + 17.
        return this.showDegrees ? 28 : 17;
    }

    @Override
    public java.util.List<ConfigField> configFields() {
        return java.util.List.of(
            new ConfigField.ToggleField("Show Degrees",        () -> this.showDegrees,        value -> this.showDegrees = value),
            new ConfigField.ColorField("North / Marker Color", () -> this.accent,             value -> this.accent = value, false),
            new ConfigField.ToggleField("Show Background",     () -> this.showBackground,     value -> this.showBackground = value)
        );
    }
}
