package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Dev-only GPU pass timer. <b>Off:</b> its hooks stay compiled in as no-ops.
 */
@Environment(EnvType.CLIENT)
public final class GpuPassTimer {

    private GpuPassTimer() {}

    /** The timer is disabled; the hooks below do nothing. */
    public static final boolean ENABLED = false;

    /** Labels a pass (no-op while the timer is off). */
    public static void markInPass(String label) {}

    /** Called once per frame. No-op while the timer is off. */
    public static void endFrame() {}
}
