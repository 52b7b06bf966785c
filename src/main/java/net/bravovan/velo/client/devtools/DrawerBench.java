/*
 * Samples FPS for four drawer phases on a fixed tick schedule, logs each phase's average, then
 * ends the run. Each tick bumps a shared counter; every 20th tick adds the current FPS to the
 * sample list while a phase name is set. The switch opens and changes the drawer between phases.
 * start() names a phase and clears the list, and report() logs it and clears the name, so the gaps
 * between them are never sampled.
 */
package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_437;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.drawer.VeloDrawerScreen;

/** Off-by-default perf bench for drawer review runs ({@code -Dvelo.drawerBench=true}): samples FPS at drawer phases.
 *  Uses the client's current FPS counter, the number Minecraft's own F3 shows. */
@Environment(EnvType.CLIENT)
public final class DrawerBench {

    private DrawerBench() {}

    /**
     * Starts at -1 so the first in-world tick is 0, and all phase ticks count from joining.
     */
    private static int ticks = -1;
    private static final java.util.List<Integer> samples = new java.util.ArrayList<>();
    private static String phase = "";

    public static void register() {
        if (!Boolean.getBoolean("velo.drawerBench")) return;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            final int fps = client.method_47599();
            ticks++;
            // The sample is taken before the switch, so tick 200 is not sampled (phase is still
            // empty) but tick 300 is. That gives five samples per phase: 220 to 300 for "none".
            if (ticks % 20 == 0 && !phase.isEmpty()) samples.add(fps);
            switch (ticks) {
                case 200 -> start("none");
                case 300 -> { report(); client.method_1507(new VeloDrawerScreen()); }
                case 330 -> start("panel");
                // The blur switch is set in the gap before the next phase starts, so no sample
                // mixes the two states.
                case 430 -> { report(); VeloDrawerScreen.benchNoBlur = true; }
                case 450 -> start("panel-noblur");
                case 550 -> {
                    report();
                    VeloDrawerScreen.benchNoBlur = false;
                    class_437 current = net.bravovan.velo.client.util.ClientCompat.currentScreen();
                    if (current instanceof VeloDrawerScreen drawer) drawer.testExpanded(true);
                }
                case 580 -> start("full");
                case 680 -> { report(); client.method_1507(null); }
                case 720 -> client.method_1592();
                default -> { }
            }
        });
    }

    private static void start(String name) {
        phase = name;
        samples.clear();
    }

    private static void report() {
        // An empty sample list averages to 0 instead of failing.
        final double avg = samples.stream().mapToInt(Integer::intValue).average().orElse(0);
        BravoVan.LOGGER.info("[drawerBench] {}: {} fps (samples {})", phase, Math.round(avg), samples);
        phase = "";
    }
}
