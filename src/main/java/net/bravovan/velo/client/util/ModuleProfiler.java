package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Module timing switch: while it is on, frame caches that would hide per-module costs
 * (HudFrameCache, GuiFrameCache) stand aside.
 */
@Environment(EnvType.CLIENT)
public final class ModuleProfiler {

    /**
     * Volatile so a change made on one thread is seen by the other threads that check it.
     */
    public static volatile boolean enabled;

    private ModuleProfiler() {}
}
