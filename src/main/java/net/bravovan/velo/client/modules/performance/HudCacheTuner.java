/*
 * Measures whether Gnetum's HUD cache pays off and switches it on or off through reflection.
 * gnetum() looks up Gnetum's config flag and its ON/OFF constants once, and set() writes that
 * flag. Each call to tick advances one static state machine. It first waits 200 ticks with the
 * same set of enabled HUD modules, then runs six 60-tick phases that alternate cache on and off.
 * It then keeps the faster setting. The decision stays in decidedOff and is restored whenever a
 * run is aborted.
 */
package net.bravovan.velo.client.modules.performance;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.util.GpuInfo;
import net.bravovan.velo.module.ModuleRegistry;

import org.slf4j.LoggerFactory;

/**
 * Decides by measurement whether Gnetum's HUD framebuffer cache stays on. Once the set of enabled
 * HUD modules has stayed the same for a while in game, the cache is switched on and off over six
 * phases; the first two are warm-up, the other four are averaged. The cache is turned off only if
 * running without it is more than 1.5 % faster. On Windows with Intel HD/UHD graphics the cache is
 * turned off without measuring.
 */
@Environment(EnvType.CLIENT)
public final class HudCacheTuner {
    /**
     * Boolean.getBoolean is true only when the property is the string "true", ignoring case.
     */
    private static final boolean DISABLED = Boolean.getBoolean("velo.noHudCacheTuner");
    /**
     * The counter is incremented before the check, so each phase samples at ticks 30, 40, 50 and
     * 60. That gives four samples per phase and 360 ticks for a whole run.
     */
    private static final int PHASE_TICKS = 60;
    private static final int PHASES = 6;
    /**
     * For example, on-phase averages of 100 and 100 give 200 × 1.015 = 203. Off-phase averages of
     * 102 and 102 sum to 204, which exceeds 203, so the cache goes off.
     */
    private static final double MARGIN = 1.015;
    /**
     * A null value means Gnetum is absent, was not ON at lookup, or a reflective write failed.
     */
    private static Object enabledFlag;
    private static Object on;
    private static Object off;
    private static boolean lookedUp;
    /**
     * A value of -1 means no countdown is armed. It is reset this way when the player leaves the
     * world.
     */
    private static int waitTicks = -1;
    /**
     * A value of -1 means idle; 0 to 5 is the running phase.
     */
    private static int phase = -1;
    private static int phaseTick;
    private static final double[] fpsSum = new double[PHASES];
    private static final int[] fpsCount = new int[PHASES];
    private static int hudKey;
    private static boolean decidedOff;
    /**
     * A null value means not yet determined.
     */
    private static Boolean blitUnsafe;
    private static Field valueField;

    private HudCacheTuner() {}

    /**
     * Windows on Intel HD/UHD graphics: Gnetum's framebuffer cache is kept off there. Not cached
     * while the GPU description is still unknown.
     */
    private static boolean blitUnsafe() {
        if (blitUnsafe == null) {
            String gpu = GpuInfo.describe();
            // The field stays null here, so the check is retried on the next call.
            if (gpu == null) return false;
            String g = gpu.toLowerCase(Locale.ROOT);
            boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
            blitUnsafe = windows && g.contains("intel") && (g.contains("hd graphics") || g.contains("uhd graphics"));
            if (blitUnsafe) {
                LoggerFactory.getLogger("velo-client").info("HUD cache: {} - Gnetum's framebuffer cache stays off, Velo's own HUD cache instead", gpu);
            }
        }
        return blitUnsafe;
    }

    public static void tick(class_310 client) {
        if (DISABLED || !PerformanceBoostModule.turbo || !gnetum()) return;

        if (blitUnsafe()) {
            // The flag is written only the first time, or when a run is in progress, not on every
            // tick.
            if (!decidedOff || phase >= 0) {
                decidedOff = true;
                phase = -1;
                set(false);
            }
            return;
        }

        boolean playing = client.field_1724 != null && ClientCompat.currentScreen() == null;
        if (!playing || !uncapped(client)) {
            if (phase >= 0) abort();
            if (client.field_1724 == null) waitTicks = -1;
            return;
        }

        int key = enabledHudModules();
        // Any change to the enabled HUD modules aborts a run and restarts the 200-tick settle
        // wait.
        if (waitTicks < 0 || key != hudKey) {
            hudKey = key;
            if (phase >= 0) abort();
            waitTicks = 200;
            return;
        }

        if (waitTicks > 0) {
            // After finish, waitTicks stays 0 and phase stays -1. No new run starts until the HUD
            // set changes or the world is left.
            if (--waitTicks == 0) start();
            return;
        }
        if (phase < 0) return;

        if (++phaseTick > 20 && phaseTick % 10 == 0) {
            fpsSum[phase] += client.method_47599();
            fpsCount[phase]++;
        }
        if (phaseTick >= PHASE_TICKS) {
            phase++;
            phaseTick = 0;
            if (phase >= PHASES) finish();
            else set(phase % 2 == 0);
        }
    }

    private static void start() {
        Arrays.fill(fpsSum, 0.0);
        Arrays.fill(fpsCount, 0);
        phase = 0;
        phaseTick = 0;
        set(true);
    }

    private static void abort() {
        phase = -1;
        set(!decidedOff);
    }

    private static void finish() {
        double on1 = avg(2);
        double off1 = avg(3);
        double on2 = avg(4);
        double off2 = avg(5);
        decidedOff = off1 + off2 > (on1 + on2) * MARGIN;
        phase = -1;
        set(!decidedOff);
        LoggerFactory.getLogger("velo-client").info(
                "HUD cache tuner: with Gnetum {} / {} FPS, without {} / {} FPS -> {}",
                Math.round(on1), Math.round(on2), Math.round(off1), Math.round(off2),
                decidedOff ? "off (light HUD)" : "on");
    }

    private static double avg(int i) {
        // A phase with no samples yields 0, which avoids a division by zero.
        return fpsCount[i] == 0 ? 0 : fpsSum[i] / fpsCount[i];
    }

    private static boolean uncapped(class_310 client) {
        return false;
    }

    private static int enabledHudModules() {
        int h = 1;
        for (net.bravovan.velo.module.Module module : ModuleRegistry.all()) {
            // The hash depends on the order from ModuleRegistry.all().
            if (module instanceof HudModule && module.isEnabled()) h = h * 31 + module.id().hashCode();
        }
        return h;
    }

    public static boolean gnetumCaching() {
        if (!gnetum()) return false;
        try {
            if (valueField == null) valueField = enabledFlag.getClass().getField("value");
            // Enum constants are singletons, so an identity comparison with ON is enough. A
            // reflection failure reports caching as on.
            return valueField.get(enabledFlag) == on;
        } catch (Throwable t) {
            return true;
        }
    }

    private static boolean gnetum() {
        // lookedUp is never reset, so the lookup happens only once per session.
        if (!lookedUp) {
            lookedUp = true;
            try {
                if (!FabricLoader.getInstance().isModLoaded("gnetum")) return false;
                Class<?> gnetum = Class.forName("me.decce.gnetum.Gnetum");
                Object config = gnetum.getField("config").get(null);
                Object flag = config.getClass().getField("enabled").get(config);
                Field value = flag.getClass().getField("value");
                var values = (Class<? extends Enum>) value.getType();
                Object onValue = Enum.valueOf(values, "ON");
                // Control is taken only when Gnetum's flag is ON at lookup. A user who turned it
                // off is left alone.
                if (value.get(flag) != onValue) return false;
                enabledFlag = flag;
                on = onValue;
                off = Enum.valueOf(values, "OFF");
            } catch (Throwable t) {
                LoggerFactory.getLogger("velo-client").info("HUD cache tuner: Gnetum not usable ({})", t.toString());
                enabledFlag = null;
            }
        }
        return enabledFlag != null;
    }

    private static void set(boolean cache) {
        try {
            enabledFlag.getClass().getField("value").set(enabledFlag, cache ? on : off);
        } catch (Throwable t) {
            // Clearing the flag makes gnetum() return false, so tick stops touching Gnetum from
            // then on.
            enabledFlag = null;
        }
    }
}
