/*
 * Keeps the most recent server entry and the screen to return to in volatile statics, so any
 * thread can read them.
 */
package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_437;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
public final class LastConnectTarget {
    private static volatile class_642 server;
    private static volatile class_437 parent;

    private LastConnectTarget() {}

    /**
     * A null info is ignored, so the previous pair survives; returnTo itself may be null.
     */
    public static void remember(class_642 info, class_437 returnTo) {
        if (info != null) {
            server = info;
            parent = returnTo;
        }
    }

    public static class_642 server() {
        return server;
    }

    public static class_437 parent() {
        return parent;
    }
}
