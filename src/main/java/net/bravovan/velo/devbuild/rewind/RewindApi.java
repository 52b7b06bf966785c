package net.bravovan.velo.devbuild.rewind;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** No-op stand-in for the Rewind API. */
@Environment(EnvType.CLIENT)
public final class RewindApi {
    private RewindApi() {
    }

    public static void init() {
    }

    public static void setEnabled(boolean on) {
    }

    /** Always -1: no port is bound. */
    public static int port() {
        // Callers should treat a negative port as no server running.
        return -1;
    }

    public static boolean windowHidden() {
        // Returns false, so the game window is never hidden.
        return false;
    }
}
