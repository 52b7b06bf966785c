package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.performance.LowLatencyModule;

/**
 * The frame rate limit in one place: the parked-game cap while parked, at most 15
 * while the window is covered, otherwise the low-latency module's limit.
 */
@Environment(EnvType.CLIENT)
public final class FrameCaps {

    private FrameCaps() {
    }

    public static int apply(int vanilla) {
        // The parked-game cap takes priority over both other limits.
        if (ParkedGame.waiting()) return ParkedGame.frameCap(vanilla);
        // A covered window is capped at 15 but never raised above the vanilla value.
        if (WindowOcclusion.covered()) return Math.min(vanilla, 15);
        return LowLatencyModule.vanillaLimit(vanilla);
    }
}
