package net.bravovan.velo.client.gui.window;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.client.util.ClientCompat;

// Velo screens use a lower GUI scale than the user's when the window has room for it

@Environment(EnvType.CLIENT)
public final class DenseGui {
    private static final int MIN_WIDTH = 1000;
    private static final int MIN_HEIGHT = 560;
    private static final int FLOOR_WIDTH = 640;
    private static final int FLOOR_HEIGHT = 360;

    // System property that turns the lower scale off
    private static final boolean NO_DENSE = System.getProperty("velo.tourNoDense") != null;

    private DenseGui() {
    }

    /**
     * Returns the user's scale unchanged below 3 or when the property is set. Otherwise picks the
     * largest smaller scale, down to 2, that keeps at least 1000x560 scaled pixels.
     */
    public static int effectiveScale() {
        int user = ClientCompat.guiScale();
        if (user < 3 || NO_DENSE) {
            return user;
        }

        // Scaled width times scale gives the framebuffer size in pixels, e.g. 640 wide at scale 3
        // is 1920, which fits 1000 at scale 1 but only 960 at scale 2.
        int pixelsW = class_310.method_1551().method_22683().method_4486() * user;
        int pixelsH = class_310.method_1551().method_22683().method_4502() * user;
        for (int scale = user - 1; scale >= 2; scale--) {
            if (pixelsW / scale >= MIN_WIDTH && pixelsH / scale >= MIN_HEIGHT) {
                return scale;
            }
        }

        // If not enough space, squeeze further but not below the floor
        if (pixelsW / 2 >= FLOOR_WIDTH && pixelsH / 2 >= FLOOR_HEIGHT) {
            return 2;
        }

        return user;
    }

    public static float factor() {
        // Ratio of the user's scale to the one in use, e.g. 4 over 2 gives 2.0; always at least 1.
        return (float) ClientCompat.guiScale() / effectiveScale();
    }

    public static boolean active() {
        // True only for a Velo window on screen while a lower scale is in effect.
        return ClientCompat.currentScreen() instanceof VeloWindow
                && effectiveScale() < ClientCompat.guiScale();
    }

    public static boolean appliesTo(Object screen) {
        return screen instanceof VeloWindow
                && effectiveScale() < ClientCompat.guiScale();
    }
}
