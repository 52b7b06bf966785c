package net.bravovan.velo.client.modules.performance;

import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.joml.Matrix4f;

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

    /**
     * The viewport the terrain setup runs against: with reuse off, the one Sodium passed. The camera
     * is taken as Object so this class names no game type.
     */
    public static Viewport prepare(Object camera, Viewport viewport, float cullDistance, Matrix4f cullMatrix) {
        return viewport;
    }

    /** Closes out a pass begun with {@link #prepare}; nothing is held while reuse is off. */
    public static void done() {
    }

    /** Whether Sodium's camera-change notification is held back; never while reuse is off. */
    public static boolean suppressed() {
        return false;
    }
}
