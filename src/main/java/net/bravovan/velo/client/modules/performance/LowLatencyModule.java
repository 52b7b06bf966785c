package net.bravovan.velo.client.modules.performance;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.client.util.Keys;
import net.bravovan.velo.client.util.MenuFps;
import net.bravovan.velo.client.util.WindowOcclusion;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL32C;

/**
 * Two independent levers against input lag.
 *
 * <p><b>Reduce render queue</b>: at the end of each frame a GPU fence is waited on, so frames are
 * not queued up ahead of the GPU.
 *
 * <p><b>Frame cap</b>: frames are paced to a fixed grid at the monitor refresh rate, three below
 * it for G-Sync/FreeSync, or a custom rate. Pacing pauses while the window is covered.
 */
@Environment(EnvType.CLIENT)
public final class LowLatencyModule extends AbstractModule implements Configurable {
    private static final List<String> CAPS = List.of("Off", "Monitor Refresh", "Refresh - 3 (G-Sync/FreeSync)", "Custom");
    private static volatile LowLatencyModule instance;

    private String cap = "Monitor Refresh";
    private int customFps = 240;
    private boolean reduceQueue = true;
    private static long nextFrameNanos;

    public LowLatencyModule() {
        super("low-latency", "Low Latency Mode", "Shows a fresher picture: frames wait for the GPU instead of " +
                "queueing, and an optional precise frame cap stops drawing frames your screen never shows. " +
                "Lowers the FPS number, lowers input lag.",
                ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, false);
        // The static accessors read whichever instance was constructed last.
        instance = this;
    }

    @Override
    public void onDisable() { nextFrameNanos = 0; }

    public static boolean queueReduction() {
        LowLatencyModule m = instance;
        return m != null && m.isEnabled() && m.reduceQueue;
    }

    /**
     * The target frame rate, 0 meaning uncapped. "Custom" is taken verbatim.
     */
    public static int capFps() {
        LowLatencyModule m = instance;
        if (m == null || !m.isEnabled()) return 0;
        return switch (m.cap) {
            case "Monitor Refresh" -> Math.max(30, MenuFps.refreshRate());
            case "Refresh - 3 (G-Sync/FreeSync)" -> Math.max(30, MenuFps.refreshRate() - 3);
            case "Custom" -> m.customFps;
            default -> 0;
        };
    }

    /**
     * While a cap is active, the configured max FPS limit is replaced with 260, the game's
     * "unlimited" value, so the pacing here does the limiting. Any other limit is passed through.
     */
    public static int vanillaLimit(int limit) {
        // Only a limit equal to the user's configured max FPS is replaced, so other callers'
        // limits still apply.
        return (capFps() > 0 && limit == configuredMaxFps()) ? 260 : limit;
    }

    private static int configuredMaxFps() {
        return class_310.method_1551().field_1690.method_42524().method_41753();
    }

    /**
     * Frame tail: a fence so the next frame is not queued while this one is still on the GPU,
     * then pacing. Input events are polled after any wait.
     */
    public static void frameEnd() {
        LowLatencyModule m = instance;
        if (m == null || !m.isEnabled()) return;
        boolean waited = false;
        if (m.reduceQueue) waited = waitForGpu();
        int fps = capFps();
        if (fps > 0 && !WindowOcclusion.covered()) {
            pace(fps);
            waited = true;
        } else nextFrameNanos = 0;
        // Input is polled only after a wait, so the events come from after the stall.
        if (waited) Keys.pollEvents();
    }

    /**
     * Pace to a fixed grid. The next deadline derives from the previous one, not from "now", so
     * sleep inaccuracy does not slide the frames around. The last millisecond is spun instead of
     * parked, since parkNanos oversleeps. A deadline missed by more than one frame is recalculated
     * from now, otherwise a long spike would be followed by a run of uncapped frames.
     */
    private static void pace(int fps) {
        long period = 1_000_000_000L / fps;
        long now = System.nanoTime();
        // At 144 FPS the period is 6,944,444 ns. The first frame, or one that is late by more than
        // a period, only sets the next deadline and does not wait.
        if (nextFrameNanos == 0 || now - nextFrameNanos > period) {
            nextFrameNanos = now + period;
            return;
        }
        long target = nextFrameNanos;
        for (long remaining; (remaining = target - System.nanoTime()) > 0; ) {
            // Parks while more than 1.5 ms remain, waking 1 ms early. The rest is spun.
            if (remaining > 1_500_000) LockSupport.parkNanos(remaining - 1_000_000);
            else Thread.onSpinWait();
        }
        nextFrameNanos = target + period;
    }

    private static boolean waitForGpu() {
        try {
            // Without GL capabilities on this thread no fence can be made, so no wait is reported.
            if (GL.getCapabilities() == null) return false;
            long sync = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (sync == 0) return false;
            // The wait is capped at 100 ms. Its result is ignored, and the sync is deleted either
            // way.
            GL32C.glClientWaitSync(sync, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, 100_000_000L);
            GL32C.glDeleteSync(sync);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Reduce Render Queue", () -> reduceQueue, v -> reduceQueue = v),
                new ConfigField.ChoiceField("Frame Cap", CAPS, () -> cap, v -> { cap = CAPS.contains(v) ? v : "Monitor Refresh"; nextFrameNanos = 0; }),
                new ConfigField.SliderField("Custom Cap", 30, 1000, () -> customFps, v -> customFps = (int) v, v -> (int) v + " FPS")
        );
    }
}
