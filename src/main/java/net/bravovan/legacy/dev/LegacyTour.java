package net.bravovan.legacy.dev;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.ornithemc.osl.lifecycle.api.client.MinecraftClientEvents;
import net.bravovan.legacy.VeloLegacy;

/**
 * Scripted visual check: from the title screen it creates a world, takes a
 * third-person screenshot showing the cape, then one with the Tab cosmetics
 * panel forced open, and quits. Inert unless VELO_LEGACY_TOUR=1 or the
 * velo.legacyTour system property is set.
 */
public final class LegacyTour {
    /** Set true to force the in-tab Cosmetics panel open. */
    public static volatile boolean forceTab;

    private static int ticks;
    private static boolean started;

    private LegacyTour() {}

    /**
     * The environment variable must be exactly "1"; the system property is read with
     * Boolean.getBoolean, so it must be "true".
     */
    public static boolean enabled() {
        return "1".equals(System.getenv("VELO_LEGACY_TOUR"))
                || Boolean.getBoolean("velo.legacyTour");
    }

    public static void install() {
        if (!enabled()) return;
        // The tick handler is registered only when the tour is enabled, so a normal run pays
        // nothing per tick.
        MinecraftClientEvents.TICK_END.register((Consumer<Minecraft>) LegacyTour::tick);
    }

    private static void tick(Minecraft mc) {
        if (!started) {
            // The world is created once, the first time the title screen is seen; started keeps it
            // from being created again on later ticks.
            if (mc.f_70816363 instanceof net.minecraft.unmapped.C_95462098) {
                started = true;
                mc.m_16362034("velotour", "velotour",
                        new net.minecraft.unmapped.C_06007608(4242L,
                                net.minecraft.unmapped.C_06007608.C_36868821.f_11202516,
                                false, false, net.minecraft.unmapped.C_61837504.f_74160535));
            }
            return;
        }
        // Ticks count only once both the player and the world exist, so the timings below are
        // measured from the world being loaded.
        if (mc.f_28396371 == null || mc.f_26407825 == null) return;
        // Schedule at 20 ticks per second: third person at 3 s, cape shot at 7 s, first person and
        // Tab panel at 7.5 s, Tab shot at 8.5 s, quit at 9 s.
        ticks++;

        // Drop to third person and set the player's facing so the cape is
        // visible while the player model is onscreen.
        if (ticks == 60) {
            mc.f_58088711.f_33865429 = 1;
            mc.f_28396371.f_80130373 = 0.0F;        // face south
            mc.f_28396371.f_03549461 = 10.0F;
        }
        // Taken 80 ticks after the camera change so the view has time to settle.
        if (ticks == 140) shot(mc, "cape");

        // Back to first person and force the Tab panel open so the screenshot
        // is deterministic.
        if (ticks == 150) {
            mc.f_58088711.f_33865429 = 0;
            forceTab = true;
        }
        // Taken 20 ticks after forceTab is set, which gives the panel time to render.
        if (ticks == 170) shot(mc, "tab");
        if (ticks == 180) {
            VeloLegacy.LOGGER.info("Velo tour done");
            mc.m_12353564();
        }
    }

    private static void shot(Minecraft mc, String name) {
        net.minecraft.unmapped.C_51413985.m_82944719(mc.f_25803373, "velo-tour-" + name + ".png",
                mc.f_31800787, mc.f_74192110, mc.m_17688331());
        VeloLegacy.LOGGER.info("Velo tour screenshot {}", name);
    }
}
