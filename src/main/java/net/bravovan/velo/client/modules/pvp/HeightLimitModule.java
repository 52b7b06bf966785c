/*
 * Draws a HUD panel showing how many blocks lie between the local player's feet and the top build
 * limit and, if enabled, the void floor. Each render reads the player and the world's height pair
 * from PvpCompat, applies any overrides set on the sliders, and colors each number by how close it
 * is. The panel's height depends on whether the void row is shown, so height() and the rows drawn
 * in render must stay in step.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

@Environment(EnvType.CLIENT)
public final class HeightLimitModule extends AbstractModule implements HudModule, Configurable {

    private final HudPosition position = new HudPosition(0.5f, 0.6f);

    /**
     * Zero means use the world's own top; any value above zero replaces it (slider 0 to 320,
     * stored rounded).
     */
    private double customLimit = 0;
    /**
     * Zero means use the world's bottom; any nonzero value, including negatives down to -64,
     * replaces it.
     */
    private double customVoid = 0;
    private boolean showVoid = true;
    private boolean onlyWhenClose = false;
    private double closeBlocks = 10;

    public HeightLimitModule() {
        super("height-limit", "Height Limit",
                "Blocks left until the build height limit and the void - for Bed Wars and SkyWars.",
                ModuleCategory.PVP, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public HudPosition position() { return position; }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        class_310.method_1551();
        class_1309 player = PvpCompat.localPlayer();
        int[] world = PvpCompat.worldHeight();
        // Nothing is drawn until both a local player and the world height pair exist.
        if (player == null || world == null) return;

        // Floors the position so a player at 70.9 counts as block 70; with a limit of 320 that
        // gives up = 250.
        int feet = (int) Math.floor(player.method_23318());
        int limit = customLimit > 0 ? (int) customLimit : world[1];
        // world[0] is used as the bottom and world[1] as the top, matching the fallbacks of the
        // two overrides.
        int voidY = customVoid != 0 ? (int) customVoid : world[0];
        int up = limit - feet;
        int down = feet - voidY;

        boolean editing = HudSample.active();
        // While HudSample reports active the panel always draws; otherwise, with closeBlocks at
        // 10, up = 12 hides it and up = 10 shows it.
        if (onlyWhenClose && up > closeBlocks && !editing) return;

        HudLook.panel(context, x, y, width(), height());
        // Red at 3 or fewer blocks left, amber from 4 to 8, white above that.
        int upColor = up <= 3 ? 0xFFFF5555 : up <= 8 ? 0xFFFFC53D : 0xFFFFFFFF;
        HudLook.draw(context, "Limit", x + 6, y + 6, 0xFF9A9AA6);
        // At or past the limit the count is zero or negative, so MAX is shown instead.
        String upText = up <= 0 ? "MAX" : "↑ " + up;
        // Right-aligns the value six pixels from the panel edge by subtracting its measured width.
        HudLook.draw(context, upText, x + width() - 6 - HudLook.measure(upText), y + 6, upColor);
        if (showVoid) {
            // Void distance turns red at 5 blocks or fewer, and a negative distance is printed as
            // is.
            int downColor = down <= 5 ? 0xFFFF5555 : 0xFFB8B8C8;
            HudLook.draw(context, "Void", x + 6, y + 18, 0xFF9A9AA6);
            String downText = "↓ " + down;
            HudLook.draw(context, downText, x + width() - 6 - HudLook.measure(downText), y + 18, downColor);
        }
    }

    @Override
    public int width() { return 70; }

    /**
     * 30 leaves room for the second row drawn at y + 18; 19 fits the first row alone.
     */
    @Override
    public int height() { return showVoid ? 30 : 19; }

    @Override
    public List<ConfigField> configFields() {
        // Each slider setter rounds to a whole number, and each label shows the zero setting as
        // the world default.
        return List.of(
                new ConfigField.SliderField("Build Limit Y (0 = world top)", 0, 320,
                        () -> customLimit, v -> customLimit = Math.round(v),
                        v -> Math.round(v) == 0 ? "World top" : "Y " + Math.round(v)),
                new ConfigField.ToggleField("Show Distance To Void", () -> showVoid, v -> showVoid = v),
                new ConfigField.SliderField("Void Y (0 = world bottom)", -64, 64,
                        () -> customVoid, v -> customVoid = Math.round(v),
                        v -> Math.round(v) == 0 ? "World bottom" : "Y " + Math.round(v)),
                new ConfigField.ToggleField("Only When Close To The Limit", () -> onlyWhenClose, v -> onlyWhenClose = v),
                new ConfigField.SliderField("Close Means", 3, 40, () -> closeBlocks,
                        v -> closeBlocks = Math.round(v), v -> Math.round(v) + " blocks")
        );
    }
}
