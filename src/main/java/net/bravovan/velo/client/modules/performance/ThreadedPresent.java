package net.bravovan.velo.client.modules.performance;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;

/** Runs the present on its own worker thread. */
@Environment(EnvType.CLIENT)
public final class ThreadedPresent {
    private ThreadedPresent() {
    }

    private static final String MODE = System.getProperty("velo.threadedPresent", "auto");

    /**
     * "auto" and any other value besides "false" leave it on; only "true" bypasses the measured
     * gate.
     */
    private static final boolean ON = !"false".equals(MODE);

    private static final boolean FORCE = "true".equals(MODE);

    private static final boolean STATS = Boolean.getBoolean("velo.presentStats");

    /**
     * Set from outside; the worker is only eligible while it is true.
     */
    public static volatile boolean immediate;

    private static boolean frameOn;

    private static boolean gateOn;

    private static long lastFrame;

    private static long winFrame, winWait, winAcquire;

    private static int winFrames;

    private static int offHold;

    private static final int SPINS = Integer.getInteger("velo.presentSpins", 200);

    // ─── the worker ─────────────────────────────────────────────────────

    private static final ConcurrentLinkedQueue<Runnable> JOBS = new ConcurrentLinkedQueue<>();

    private static final AtomicInteger PENDING = new AtomicInteger();

    private static volatile Thread worker;

    private static volatile boolean parked;

    private static volatile Throwable failure;

    // ─── frame-submit depth ─────────────────────────────────────────────

    /**
     * True while executing a frame submission subtree.
     */
    public static boolean frameSubmit;

    // The present's result handed back from the worker; NO_RESULT when none is waiting.
    private static volatile int presentResult = Integer.MIN_VALUE;

    public static final int NO_RESULT = Integer.MIN_VALUE;

    /**
     * Checked live, so changes take effect from the next frame.
     */
    public static boolean eligible() {
        return immediate && PerformanceBoostModule.turbo && DecoupledPresent.active();
    }

    public static boolean enabled() {
        return frameOn;
    }

    public static void beginFrame() {
        // Evaluated once per frame, so the decision holds for the whole frame even if inputs
        // change mid-frame.
        frameOn = ON && eligible() && (FORCE || gateOn) && !LowLatencyModule.queueReduction();
    }

    public static void recordGpuWait(long ns) {
        winWait += ns;
    }

    public static void recordAcquire(long ns) {
        winAcquire += ns;
    }

    public static void frameSubmitted() {
        long now = System.nanoTime();
        long dt = lastFrame == 0 ? 0 : now - lastFrame;
        lastFrame = now;
        // The first frame, a non-positive gap or a gap over 250 ms (a stall) discards the window
        // instead of skewing the ratios.
        if (dt <= 0 || dt > 250_000_000 || !eligible()) {
            resetWindow();
            return;
        }
        winFrame += dt;
        // A window closes only after both 128 frames and 0.5 s of frame time.
        if (++winFrames < 128 || winFrame < 500_000_000) return;

        // Two thresholds: the gate turns on when GPU wait is under 10% of the window's frame time, and stays on
        // while GPU wait plus acquire is at most 20%.
        boolean was = gateOn;
        if (offHold > 0) --offHold;
        else {
            // For example, in a 500 ms window the gate turns on below 50 ms of GPU wait and stays
            // on up to 100 ms of wait plus acquire.
            gateOn = gateOn ? winAcquire + winWait <= winFrame * 0.20 : winWait < winFrame * 0.10;
            // After switching off, hold off for 6 windows to avoid flapping.
            if (was && !gateOn) offHold = 6;
        }
        if (STATS || was != gateOn)
            BravoVan.LOGGER.info(String.format(Locale.ROOT,
                    "[ThreadedPresent] %.0f us/frame, gpu wait %.1f%%, acquire %.1f%% -> worker %s",
                    winFrame / 1e3 / winFrames, 100.0 * winWait / winFrame, 100.0 * winAcquire / winFrame,
                    gateOn ? "on" : "off"));
        resetWindow();
    }

    private static void resetWindow() {
        winFrame = winWait = winAcquire = 0;
        winFrames = 0;
    }

    public static boolean busy() {
        return PENDING.get() > 0;
    }

    public static boolean onWorker() {
        return Thread.currentThread() == worker;
    }

    public static void handOff(Runnable job) {
        rethrow();
        Thread w = worker;
        // Restarts the worker lazily if it never started or died.
        if (w == null || !w.isAlive()) w = start();
        // Increment BEFORE the add: drain() observing zero must mean EVERYTHING handed off has
        // run - the queue, and the job already in hand.
        PENDING.incrementAndGet();
        JOBS.add(job);
        if (parked) LockSupport.unpark(w);
    }

    /**
     * Blocks - spin first, then park - until the worker has run
     * everything handed off, then rethrows if one failed. Returns immediately
     * when the caller IS the worker or when nothing is pending; the failure
     * latch is still checked, so a failure surfaces even with nothing in flight.
     */
    public static void drain() {
        if (PENDING.get() > 0 && !onWorker()) {
            int spins = 0;
            while (PENDING.get() > 0) {
                Thread w = worker;
                if (w == null || !w.isAlive()) {
                    // The worker is gone: drop what is left rather than waiting forever.
                    JOBS.clear();
                    PENDING.set(0);
                    break;
                }
                if (++spins < 2000) Thread.onSpinWait();
                else LockSupport.parkNanos(20_000);
            }
        }
        rethrow();
    }

    /**
     * Stores the present's result for {@link #takePresentResult()}.
     */
    public static void presentDone(int result) {
        // A later result overwrites one not yet taken.
        presentResult = result;
    }

    /**
     * The stored present result, or {@link #NO_RESULT} if none is waiting. Taking it clears it.
     */
    public static int takePresentResult() {
        int r = presentResult;
        // The check-then-clear is not atomic, so only one thread should take results.
        if (r != NO_RESULT) presentResult = NO_RESULT;
        return r;
    }

    private static void rethrow() {
        Throwable t = failure;
        if (t != null) {
            failure = null;
            if (t instanceof RuntimeException re) throw re;
            if (t instanceof Error e) throw e;
            throw new IllegalStateException("Velo present thread failed", t);
        }
    }

    private static synchronized Thread start() {
        Thread w = worker;
        if (w != null && w.isAlive()) return w;
        // Daemon, so a stuck present never keeps the JVM alive at exit.
        w = new Thread(ThreadedPresent::work, "Velo Present");
        w.setDaemon(true);
        // The present paces the frame, so its thread runs at maximum priority.
        w.setPriority(Thread.MAX_PRIORITY);
        worker = w;
        w.start();
        return w;
    }

    private static void work() {
        int idle = 0;
        for (;;) {
            Runnable job = JOBS.poll();
            if (job == null) {
                if (++idle < SPINS) Thread.onSpinWait();
                else {
                    // Announce BEFORE the recheck: a handOff that added behind this
                    // point sees parked and unparks, one that added before it is seen
                    // by the poll. Nobody is stranded between the two.
                    parked = true;
                    // The timed park bounds any missed wakeup to 2 ms.
                    if (JOBS.isEmpty()) LockSupport.parkNanos(2_000_000);
                    parked = false;
                    idle = 0;
                }
                continue;
            }
            idle = 0;
            try {
                job.run();
            } catch (Throwable t) {
                // Latch, drop the backlog, release the waiters.
                failure = t;
                JOBS.clear();
                // Zeroing PENDING lets drain() return, and the latched failure is then rethrown to
                // the caller there or at the next handOff.
                PENDING.set(0);
                continue;
            }
            PENDING.decrementAndGet();
        }
    }
}
