/*
 * Supplies a menu frame-rate cap from the display refresh rate, recomputed at most every 2
 * seconds, plus a pause-menu check.
 */
package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_433;

@Environment(EnvType.CLIENT)
public final class MenuFps {

    private static long checkedAt;
    private static int cap = 120;

    private MenuFps() {}

    public static int cap() {
        long now = System.currentTimeMillis();
        if (now - checkedAt > 2000) {
            checkedAt = now;
            try {
                int refresh = refreshRate();
                // Rates of 30 and up are clamped to 60..120, so 144 gives 120, 75 gives 75 and 50
                // gives 60; lower or failing reads give 120.
                cap = refresh >= 30 ? Math.max(60, Math.min(120, refresh)) : 120;
            } catch (Throwable ignored) {
                cap = 120;
            }
        }
        return cap;
    }

    public static boolean pauseMenuOpen() {
        class_310 client = class_310.method_1551();
        return client.field_1687 != null && client.field_1755 instanceof class_433;
    }

    public static int refreshRate() {
        return class_310.method_1551().method_22683().method_22092();
    }
}
