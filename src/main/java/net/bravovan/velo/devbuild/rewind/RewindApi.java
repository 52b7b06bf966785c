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

    /** The text "Copy prompt" puts on the clipboard for an AI: where the API answers, or that it is off. */
    public static String prompt() {
        int port = port();
        return port > 0 ? "Velo Rewind: a local API at 127.0.0.1:" + port + " lets you edit and export replays."
                : "Velo Rewind: AI access is off, no API port is bound.";
    }

    public static boolean windowHidden() {
        // Returns false, so the game window is never hidden.
        return false;
    }
}
