/*
 * Opens the drawer, drives it through a fixed sequence of states on set ticks, saves a named
 * screenshot after each, then quits. A counter of in-world ticks sets the schedule, and the screen
 * instance opened at tick 80 is kept so later ticks can call its test hooks. Each state change is
 * followed about 25 ticks later by a screenshot, so the change is done before the image is taken.
 * A second mode, chosen by velo.rshiftTour, steps through tabs instead.
 */
package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.bravovan.velo.client.gui.drawer.VeloDrawerScreen;

/** One-shot drawer review tour (velo.drawerTour=true): opens the drawer, walks through its states writing a
 *  fixed-name screenshot per step, then quits the client, so a review run is one command. Off by default; visual only. */
@Environment(EnvType.CLIENT)
public final class DrawerTour {
    private DrawerTour() {}

    /**
     * -1 so the first in-world tick is 0.
     */
    private static int ticks = -1;
    /**
     * Null until tick 80; every later step calls it without a check, so the opening step must stay
     * first.
     */
    private static VeloDrawerScreen screen;

    public static void register() {
        if (!Boolean.getBoolean("velo.drawerTour")) return;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            ticks++;
            if (Boolean.getBoolean("velo.rshiftTour")) {
                // Review variant: opens the drawer, then steps to the next
                // tab every 30 ticks, taking a screenshot of each.
                if (ticks == 80) {
                    screen = new VeloDrawerScreen();
                    client.method_1507(screen);
                    screen.testExpanded(false);
                } else if (ticks >= 130 && ticks < 370) {
                    // t runs 0 to 239: shots at t = 0, 30, ..., 210 give files 1 to 8, and the
                    // next tab follows two ticks after each shot.
                    final int t = ticks - 130;
                    if (t % 30 == 0) shot(client, "rshift-tour-" + (t / 30 + 1) + ".png");
                    else if (t % 30 == 2) screen.testTourNext();
                    else if (t == 35) shot(client, "rshift-tour-glide.png");
                } else if (ticks == 390) {
                    client.method_1592();
                }
                // Returns so the standard schedule below never runs in this mode.
                return;
            }
            switch (ticks) {
                case 80 -> {
                    screen = new VeloDrawerScreen();
                    client.method_1507(screen);
                    screen.testExpanded(false);
                }
                case 110 -> shot(client, "drawer-1-home.png");
                case 115 -> screen.testCategory("HUD");
                case 140 -> shot(client, "drawer-2-hud.png");
                case 145 -> screen.testModule("fps-counter");
                case 170 -> shot(client, "drawer-3-fps.png");
                case 175 -> screen.testModule("custom-crosshair");
                case 200 -> shot(client, "drawer-4-crosshair.png");
                case 205 -> { screen.testHome(); screen.testProfileMenu(true); }
                case 230 -> shot(client, "drawer-5-profiles.png");
                case 235 -> { screen.testProfileMenu(false); screen.testExpanded(true); }
                // Taken only 4 ticks after expanding at 235, unlike the usual 25-tick gap, so it
                // shows the expansion part way through.
                case 239 -> shot(client, "drawer-6-morph.png");
                case 270 -> shot(client, "drawer-7-full.png");
                case 275 -> screen.testCategory("PvP");
                case 300 -> shot(client, "drawer-8-full-pvp.png");
                case 302 -> screen.testFeatures();
                case 325 -> shot(client, "drawer-9-full-features.png");
                case 330 -> screen.testModule("keystrokes");
                case 355 -> shot(client, "drawer-10-full-module.png");
                case 360 -> { screen.testExpanded(false); screen.testHome(); }
                case 375 -> shot(client, "drawer-11-panel-after.png");
                case 380 -> screen.testOpen(false);
                case 405 -> shot(client, "drawer-12-collapsed.png");
                case 425 -> client.method_1592();
                default -> { }
            }
        });
    }

    /**
     * Saves a screenshot under the given name; the completion callback is ignored.
     */
    private static void shot(class_310 client, String name) {
        class_318.method_22690(client.field_1697, name,
                client.method_1522(), 1, m -> {});
    }
}
