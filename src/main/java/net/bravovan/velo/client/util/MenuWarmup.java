/*
 * Renders the Velo menu screen once, off-screen, while the loading screen is shown, and logs how
 * long it took.
 */
package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3928;
import net.minecraft.class_437;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.ModMenuScreen;
import net.bravovan.velo.client.gui.window.VeloWindow;

@Environment(EnvType.CLIENT)
public final class MenuWarmup {

    /**
     * Setting velo.noMenuWarmup makes done start true and skips the warm-up entirely.
     */
    private static boolean done = Boolean.getBoolean("velo.noMenuWarmup");
    private static int framesSeen;

    private MenuWarmup() {}

    public static void afterLoadingFrame(class_437 loading, class_332 context) {
        if (done || ++framesSeen < 10) return;
        // Marked done before the attempt, so a failing render is not retried on later frames.
        done = true;

        class_310.method_1551();
        long started = System.nanoTime();
        VeloWindow.warming = true;
        // Render the menu off-screen through an empty scissor so nothing shows
        context.method_44379(0, 0, 0, 0);
        try {
            class_437 menu = ModMenuScreen.forView(false);
            menu.method_25423(loading.field_22789, loading.field_22790);
            // The mouse sits far outside the screen and the delta is zero; method_25432 is then
            // called on the throwaway screen.
            menu.method_25394(context, -10000, -10000, 0);
            menu.method_25432();
        } catch (Throwable t) {
            BravoVan.LOGGER.debug("Velo menu warm-up skipped", t);
        } finally {
            // Pops the empty scissor and clears warming even if rendering throws, so later frames
            // are not clipped.
            context.method_44380();
            VeloWindow.warming = false;
        }
        BravoVan.LOGGER.info("Velo menu warm-up: {} ms (on the loading screen)",
                (System.nanoTime() - started) / 1_000_000L);
    }

    public static boolean isLoadingScreen(class_437 screen) {
        return screen instanceof class_3928;
    }
}
