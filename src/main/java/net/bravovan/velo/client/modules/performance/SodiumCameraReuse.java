package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Switch for reusing one tree for the whole pass. Currently always off.
 */
@Environment(EnvType.CLIENT)
public final class SodiumCameraReuse {
    private SodiumCameraReuse() {}

    /**
     * Callers can branch on this, but it always returns false, so the reuse path is never taken.
     */
    public static boolean active() {
        return false;
    }
}
