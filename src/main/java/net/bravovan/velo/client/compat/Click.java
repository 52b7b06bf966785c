package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A mouse click — position and button — plus timing-based double-click
 * detection.
 */
@Environment(EnvType.CLIENT)
public record Click(double x, double y, int button) {
    private static long lastTime;
    /**
     * -1 matches no real button, so the very first click is never reported as doubled.
     */
    private static int lastButton = -1;
    private static double lastX, lastY;

    /** True if this click lands close in time and place to the previous one. */
    public static boolean doubled(double x, double y, int button) {
        // State is updated on every call, so a third quick click pairs with the second and also
        // counts as doubled.
        long now = System.currentTimeMillis();
        boolean doubled = button == lastButton && now - lastTime < 250L
                && Math.abs(x - lastX) < 4.0 && Math.abs(y - lastY) < 4.0;
        lastTime = now;
        lastButton = button;
        lastX = x;
        lastY = y;
        return doubled;
    }
}
