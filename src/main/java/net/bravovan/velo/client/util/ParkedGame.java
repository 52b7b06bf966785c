/*
 * Lets the game start with its window held back until an outside signal file appears, then shows
 * it. PARKED holds when velo.parked is true and velo.parkSignal names a non-blank path. Until the
 * reveal, waiting is true, monitor switches are stored instead of applied, and the frame cap drops
 * to 5 once the title screen is open. init starts a daemon thread that polls for the file. reveal
 * deletes it and waits for the handle from windowCreated, then on the client's thread applies any
 * stored switch and shows and focuses the window.
 */
package net.bravovan.velo.client.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class ParkedGame {

    private static final String SIGNAL = System.getProperty("velo.parkSignal");

    public static final boolean PARKED =
            Boolean.getBoolean("velo.parked") && SIGNAL != null && !SIGNAL.isBlank();

    private static final int WAITING_FPS = 5;

    private static long[] pendingMonitor;
    private static volatile boolean revealed;

    private static volatile boolean atTitle;
    private static volatile long window;
    private static boolean started;

    private ParkedGame() {}

    public static boolean waiting() {
        return PARKED && !revealed;
    }

    public static void windowCreated(long handle) {
        window = handle;
        if (PARKED) System.out.println("[Velo] Instant Play: window created" + visibility(handle));
    }

    // Holds back a fullscreen/monitor switch until the window is revealed
    public static boolean deferMonitor(long handle, long monitor, int x, int y, int w, int h, int refresh) {
        if (!waiting()) return false;
        // Layout is handle, monitor, x, y, width, height, refresh; the ints widen to long and are
        // narrowed back unchanged in reveal, and only the latest request is kept.
        pendingMonitor = new long[] { handle, monitor, x, y, w, h, refresh };
        System.out.println("[Velo] Instant Play: window mode kept for the reveal");
        return true;
    }

    private static String visibility(long handle) {
        if (!PARKED || handle == 0L) return "";
        return GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE
                ? " (hidden)" : " (VISIBLE)";
    }

    public static int frameCap(int limit) {
        if (!waiting()) return limit;
        if (!atTitle && titleOpen()) {
            atTitle = true;
            System.out.println("[Velo] Instant Play: waiting at the title screen" + visibility(window));
        }
        // atTitle latches, so the cap stays at 5 even if the title screen closes before the
        // reveal.
        return atTitle ? Math.min(limit, WAITING_FPS) : limit;
    }

    public static void init() {
        if (!PARKED || started) return;
        started = true;
        Path signal = Path.of(SIGNAL);
        Optional<ProcessHandle> parent = ProcessHandle.current().parent();
        long parentPid = parent.map(ProcessHandle::pid).orElse(-1L);

        // Polls for the signal file that tells the parked game to show its window
        Thread watcher = new Thread(() -> {
            int ticks = 0;
            // Polls every 50 ms; an interrupt ends the thread without revealing.
            while (!revealed) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                if (Files.exists(signal)) {
                    reveal(signal);
                    return;
                }
            }
        }, "Velo Instant Play");
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void reveal(Path signal) {
        try {
            Files.deleteIfExists(signal);
        } catch (Exception ignored) {
        }
        long give = System.currentTimeMillis() + 120_000;
        // Waits up to 120 s for windowCreated; if no handle arrives, revealed is still set so
        // waiting ends, but nothing is shown.
        while (window == 0L && System.currentTimeMillis() < give) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        long handle = window;
        // Set before queuing, so deferMonitor stops storing switches while the show task is
        // pending.
        revealed = true;
        runOnRenderThread(() -> {
            if (handle != 0L) {
                long[] m = pendingMonitor;
                pendingMonitor = null;
                if (m != null) {
                    // The stored switch runs before the window is shown, so it appears in its
                    // final mode.
                    GLFW.glfwSetWindowMonitor(m[0], m[1], (int) m[2], (int) m[3], (int) m[4], (int) m[5], (int) m[6]);
                }
                GLFW.glfwShowWindow(handle);
                GLFW.glfwFocusWindow(handle);
            }
            System.out.println("[Velo] Instant Play: window shown");
        });
    }

    private static void runOnRenderThread(Runnable task) {
        class_310 client = class_310.method_1551();
        if (client != null) {
            client.execute(task);
        } else {
            task.run();
        }
    }

    private static boolean titleOpen() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1755 instanceof class_442;
    }
}
