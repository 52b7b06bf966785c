/*
 * Wires the rewind feature into the client through register. It hands the pause menu a status
 * supplier, sets up the editor HUD and gizmo, runs viewport selection at the start of every client
 * tick, and adds a callback run after each screen's init. That callback shows a one-time toast
 * about crash-recovered recordings on the title screen, and, only when the module reports it is
 * available, adds an Open Replays button to the title screen and recording controls to the pause
 * screen.
 */
package net.bravovan.velo.devbuild.rewind;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_442;
import net.bravovan.velo.client.gui.title.PauseMenu;

/**
 * Registers the rewind hooks: the pause menu's recording status line, the
 * editor HUD, the gizmo, viewport selection on each client tick, and the
 * title and pause screen buttons, which are added through Fabric's screen
 * events.
 */
@Environment(EnvType.CLIENT)
public final class RewindScreens {
    private RewindScreens() {
    }

    public static void register() {
        // The supplier returns null while no recording is active.
        PauseMenu.recordingStatus =
                () -> RewindRecorder.active() ? RewindRecorder.status() : null;
        RewindEditorScreen.registerHud();
        RewindApply.registerGizmo();
        ClientTickEvents
                .START_CLIENT_TICK.register(client -> RewindEditorScreen.viewportSelect());

        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Tell the user once, on the title screen, about recordings
            // recovered after a crash.
            if (screen instanceof class_442 && RewindModule.recovered > 0) {
                // Zeroing the count after reading it makes the toast appear only on the first
                // title-screen init after recovery; a count of one gets the singular message.
                int n = RewindModule.recovered;
                RewindModule.recovered = 0;
                class_370.method_27024(client.method_1566(),
                        class_370.class_9037.field_47588,
                        class_2561.method_43470("Velo Rewind"),
                        class_2561.method_43470(n == 1
                                ? "Recovered a recording the last crash interrupted"
                                : "Recovered " + n + " recordings a crash interrupted"));
            }
            // The recovery toast above runs even when rewind is unavailable; the buttons below do
            // not.
            if (!RewindModule.available()) {
                return;
            }
            // x = w/2 - 100 centers a 200-wide button; the title button sits at h/4 + 168, which
            // is 228 on a 240-high screen.
            int x = w / 2 - 100;
            if (screen instanceof class_442) {
                Screens.getButtons(screen).add(class_4185.method_46430(
                                class_2561.method_43470("Velo Rewind - Open Replays"),
                                b -> client.method_1507(new RewindLibraryScreen(screen)))
                        .method_46434(x, h / 4 + 48 + 120, 200, 20).method_46431());
            } else if (screen instanceof class_433 pause && pause.method_53558()) {
                // The controls sit at h/4 + 152, with Stop 24px lower while recording; which
                // buttons appear follows the recorder's state when the pause screen is built.
                int y = h / 4 + 8 + 144;
                if (!RewindRecorder.active()) {
                    Screens.getButtons(screen).add(class_4185.method_46430(
                                    class_2561.method_43470("Start Recording"),
                                    b -> {
                                        // The screen is cleared before toggling, so the recorder
                                        // starts or stops with no screen open, whereas
                                        // Pause/Resume toggles first and then closes.
                                        client.method_1507(null);
                                        RewindRecorder.toggle();
                                    })
                            .method_46434(x, y, 200, 20).method_46431());
                } else {
                    String label = RewindRecorder.paused()
                            ? "Resume Recording" : "Pause Recording";
                    Screens.getButtons(screen).add(class_4185.method_46430(
                                    class_2561.method_43470(label),
                                    b -> {
                                        RewindRecorder.togglePause();
                                        client.method_1507(null);
                                    })
                            .method_46434(x, y, 200, 20).method_46431());
                    Screens.getButtons(screen).add(class_4185.method_46430(
                                    class_2561.method_43470("Stop Recording"),
                                    b -> {
                                        client.method_1507(null);
                                        RewindRecorder.toggle();
                                    })
                            .method_46434(x, y + 24, 200, 20).method_46431());
                }
            }
        });
    }
}
