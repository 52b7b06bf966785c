package net.bravovan.velo.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_2960;
import net.bravovan.velo.client.gui.drawer.VeloDrawerScreen;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * The menu font: inside Velo menus, text in the game's default font is drawn in the Velo UI font
 * instead. HUD drawing (also HUD previews inside a menu) keeps its own font. A once-per-session
 * check turns the swap off when the Velo font didn't load (all glyphs equally wide).
 */
@Environment(EnvType.CLIENT)
public final class VeloFonts {

    private static final class_2960 DEFAULT = class_2960.method_60655("minecraft", "default");
    private static final class_11719 MENU = new class_11719.class_11721(class_2960.method_60655("velo-client", "ui"));

    /**
     * Nesting depth of HUD drawing. Above 0, the menu font swap is off.
     */
    private static int hudDepth;
    private static float hudPoseScale = 1.0F;
    private static boolean checked;
    private static boolean checking;
    private static boolean healthy = true;

    private VeloFonts() {
    }

    /** HUD drawing starts (nests). */
    public static void beginHud() {
        hudDepth++;
    }

    public static void endHud() {
        // Floored at 0, so an extra endHud can't leave the depth negative.
        hudDepth = Math.max(0, hudDepth - 1);
    }

    /** Sets the scale HUD text is drawn at; returns the previous one (to restore). */
    public static float setHudPoseScale(float scale) {
        float previous = hudPoseScale;
        hudPoseScale = scale;
        return previous;
    }

    /** Whether text drawn now belongs to a Velo menu (not the HUD). */
    public static boolean menuScope() {
        // HUD previews drawn inside a menu keep their own font.
        if (hudDepth > 0) return false;
        Object screen = ClientCompat.currentScreen();
        return screen instanceof VeloWindow || screen instanceof VeloDrawerScreen;
    }

    /** The font to draw with: the Velo UI font for default-font text in a menu (or while checking). */
    public static class_11719 remap(class_11719 source) {
        // During the check, the swap applies regardless of health or screen, so the measurement
        // uses the menu font.
        boolean swap = checking || (healthy && menuScope());
        // Only text in the default font resource is swapped. Other fonts pass through.
        if (swap && source instanceof class_11719.class_11721 resource && DEFAULT.equals(resource.comp_4590())) {
            return MENU;
        }
        return source;
    }

    public static boolean needsHealthCheck() {
        return !checked;
    }

    /** Text measured until {@link #endHealthCheck} uses the menu font. */
    public static void beginHealthCheck() {
        checking = true;
    }

    /** Widths of eight narrow and eight wide glyphs in the menu font; equal means the font is broken. */
    public static void endHealthCheck(int narrow, int wide) {
        checking = false;
        checked = true;
        // The Velo font draws narrow glyphs narrower than wide ones. Equal widths turn the swap
        // off for the rest of the session.
        healthy = narrow < wide;
    }
}
