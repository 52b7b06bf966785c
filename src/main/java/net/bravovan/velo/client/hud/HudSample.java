package net.bravovan.velo.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.gui.HudEditScreen;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Shared "preview mode" flag: active while the HUD editor screen is open or while a preview
 * has been started with {@link #begin()} and not yet ended with {@link #end()}.
 */
@Environment(EnvType.CLIENT)
public final class HudSample {

    private static int previewing;

    private HudSample() {}

    public static boolean active() {
        // Preview is on while any begin() is unmatched or the HUD editor is the current screen.
        return previewing > 0 || ClientCompat.currentScreen() instanceof HudEditScreen;
    }

    public static void begin() {
        // Calls nest, so two begin() calls need two end() calls.
        previewing++;
    }

    public static void end() {
        // Clamped at zero so an extra end() cannot cancel a later begin().
        previewing = Math.max(0, previewing - 1);
    }
}
