package net.bravovan.velo.client.report;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.bravovan.velo.BravoVan;

/**
 * Catches the game freezing without a crash. A background thread watches a counter that is bumped at the
 * end of every client tick; a counter that stops moving for {@link #STALL_SECONDS} means the game froze,
 * and every thread's stack is dumped to the log.
 *
 * <p>Disable with {@code -Dvelo.noFreezeWatchdog=true}.</p>
 */
@Environment(EnvType.CLIENT)
public final class FreezeWatchdog {
    private static final int STALL_SECONDS = 10;

    /**
     * Written only from the client tick thread and read by the watchdog thread; volatile so the
     * watchdog sees each bump without locking.
     */
    private static volatile int beats;
    private static Thread renderThread;

    private FreezeWatchdog() {
    }

    /** Called at the end of every client tick — the liveness proof. */
    public static void beat() {
        // Not atomic, but only one thread writes it, so no increment is lost; wraparound still
        // changes the value and reads as progress.
        beats++;
    }

    public static void register() {
        if (Boolean.getBoolean("velo.noFreezeWatchdog")) return;
        // Must run on the render thread so the dump can list that thread first.
        renderThread = Thread.currentThread(); // the registering thread is treated as the render thread
        ClientTickEvents.END_CLIENT_TICK.register(client -> beat());
        Thread t = new Thread(FreezeWatchdog::watch, "velo-freeze-watchdog");
        // Daemon so the watchdog never keeps the JVM alive at shutdown.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void watch() {
        int seen = 0;
        int stalled = 0;
        boolean dumped = false;
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            int now = beats;
            // Stays 0 until the first tick, so a slow startup is never reported as a freeze.
            if (now == 0) continue; // no tick yet; the counter hasn't armed
            if (now != seen) {
                seen = now;
                stalled = 0;
                // Progress re-arms the dump, so each later stall is reported once more.
                dumped = false;
                continue;
            }
            stalled++;
            // Checked once a second, so with STALL_SECONDS = 10 a dump fires after about 10 s
            // without a tick.
            if (stalled >= STALL_SECONDS && !dumped) {
                dumped = true; // once per stall
                try {
                    dump(stalled);
                } catch (Throwable ignored) {
                    // best-effort diagnostics; never break the watchdog
                }
            }
        }
    }

    private static void dump(int stalled) {
        var b = new StringBuilder();
        b.append("Velo freeze watchdog: the game hasn't drawn a frame or ticked for ")
                .append(stalled).append(" s - where every thread is (render thread first):\n");
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        if (renderThread != null && all.containsKey(renderThread)) {
            append(b, renderThread, all.get(renderThread), 80);
        }
        for (var e : all.entrySet()) {
            Thread t = e.getKey();
            // Skips the render thread, already printed, and the watchdog itself, which is only
            // sleeping.
            if (t == renderThread || t == Thread.currentThread()) continue;
            if (e.getValue().length == 0) continue;
            // Idle pool threads parked waiting for work are noise, not evidence.
            StackTraceElement top = e.getValue()[0];
            boolean idle = t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING;
            // Drops a thread only when it waits, its top frame is a park or Object wait, and frame
            // 2 is in java.util.concurrent, the shape of an idle pool worker.
            if (idle && (top.getClassName().startsWith("jdk.internal.misc.Unsafe")
                    || top.getClassName().equals("java.lang.Object"))
                            && e.getValue().length > 2
                            && e.getValue()[2].getClassName().startsWith("java.util.concurrent")) {
                continue;
            }
            append(b, t, e.getValue(), 25);
        }
        BravoVan.LOGGER.warn(b.toString());
    }

    private static void append(StringBuilder b, Thread t, StackTraceElement[] stack, int max) {
        b.append("\"").append(t.getName()).append("\" ").append(t.getState()).append('\n');
        // Prints at most max frames; e.g. 100 frames with max 25 prints 25 plus "... 75 more".
        for (int i = 0; i < Math.min(max, stack.length); i++) {
            b.append("\tat ").append(stack[i]).append('\n');
        }
        if (stack.length > max) {
            b.append("\t... ").append(stack.length - max).append(" more\n");
        }
    }
}
