package net.bravovan.velo.client.modules.hud;

import java.util.ArrayDeque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWMouseButtonCallbackI;

/**
 * Left clicks per second over the last second, fed by a mouse-button callback chained in front of
 * the game's own (the game still gets every click).
 */
@Environment(EnvType.CLIENT)
public final class CpsTracker {
    private static final long WINDOW_MS = 1000L;
    private static final ArrayDeque<Long> LEFT = new ArrayDeque<>();
    /**
     * Guarded by the class lock, like the click deque.
     */
    private static boolean registered;

    private CpsTracker() {}

    /** Chains the callback once the game window exists; later calls do nothing. */
    public static synchronized void ensureRegistered() {
        if (registered) return;
        class_310 client = class_310.method_1551();
        // Returns without marking registered, so a later call tries again once the window exists.
        if (client == null || client.method_22683() == null) return;
        long window = client.method_22683().method_4490();
        // A handle of 0 means there is no window yet.
        if (window == 0L) return;
        registered = true;
        // The array lets the lambda reach the callback that glfwSetMouseButtonCallback returns,
        // which is only known after the lambda is built.
        GLFWMouseButtonCallbackI[] previous = new GLFWMouseButtonCallbackI[1];
        previous[0] = GLFW.glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
            // Only left presses count; releases and other buttons are ignored.
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) click(System.currentTimeMillis());
            // Every event is forwarded, counted or not, so the game keeps its own handling.
            if (previous[0] != null) previous[0].invoke(w, button, action, mods);
        });
    }

    public static synchronized int leftCps() {
        // Pruning on read lets the count fall back to 0 once clicking stops.
        prune(System.currentTimeMillis());
        return LEFT.size();
    }

    static synchronized void click(long nowMs) {
        LEFT.addLast(nowMs);
        // Pruning assumes timestamps only grow; an earlier nowMs would keep stale clicks.
        prune(nowMs);
    }

    /** Drops clicks older than the window: a click exactly one second old no longer counts. */
    private static void prune(long nowMs) {
        while (!LEFT.isEmpty() && nowMs - LEFT.peekFirst() >= WINDOW_MS) LEFT.removeFirst();
    }
}
