/*
 * Starts a lag recording of fixed length, then shows the last recording's spike count, summary and
 * report file, with buttons to clear it or send it. Send builds a bug report on the render thread
 * and uploads it on a background thread: first the report, then the recording file attached to the
 * returned id. The outcome is handed back to the client thread, which clears the sending flag and
 * shows the status line. The screen rebuilds its buttons on every frame from SpikeRecorder's
 * current state.
 */
package net.bravovan.velo.client.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.report.SpikeRecorder;
import net.bravovan.velo.client.tester.TesterScreen;

/**
 * Report lag: records the next seconds of play (frame times and what the game was doing) and
 * shows what the last recording found and where its report file is; Send uploads it as a bug report
 * (the summary, with the recording attached) through the tester report upload.
 */
@Environment(EnvType.CLIENT)
public final class BugReportScreen extends VeloWindow {
    /**
     * Used for the help text, the button label and the recording length alike, so changing it
     * keeps all three in step.
     */
    private static final int SECONDS = 60;

    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private String status = "";
    /**
     * Set while an upload is running. It blocks a second Send and changes the button label to
     * "Sending...".
     */
    private boolean sending;

    public BugReportScreen(class_437 parent) {
        super(class_2561.method_43470("Report lag"), 460, 260);
        returnTo(parent);
    }

    @Override
    protected void layoutContent() {
        // No widgets are added. The pills are drawn and hit-tested by hand on each frame.
        method_37067();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        for (String line : VeloUi.wrap("Lagging? Start a recording, then keep playing the way you do when it lags. "
                + "After " + SECONDS + " seconds Velo tells you what held the game up and saves a report.", w)) {
            context.method_25303(field_22793, line, x, y, VeloUi.muted());
            y += 11;
        }
        y += 8;
        // While busy, a non-negative secondsLeft means the recording is still running. A negative
        // value means it has stopped and is being analysed, and during both phases the Record
        // button is hidden.
        if (SpikeRecorder.busy()) {
            int left = SpikeRecorder.secondsLeft();
            context.method_25303(field_22793, left >= 0 ? "Recording... " + left + " s left" : "Looking at the recording...",
                    x, y, 0xFFFFFFFF);
        } else {
            hits.add(VeloUi.pill(context, x, y, 150, 18, "Record " + SECONDS + " seconds", 1, mouseX, mouseY, () -> {
                SpikeRecorder.start(SECONDS);
                // The window closes back to the game so the recording captures normal play rather
                // than this menu.
                closeToGame();
            }));
        }
        SpikeRecorder.Result last = SpikeRecorder.last();
        if (last != null) {
            y += 30;
            context.method_25303(field_22793, "Last recording: " + last.spikes() + " spikes", x, y, 0xFFFFFFFF);
            for (String line : VeloUi.wrap(last.summary(), w)) {
                y += 11;
                // Summary lines stop 24 px above the bottom, which keeps them clear of the status
                // line at −24 and the buttons and file path below it.
                if (y > contentBottom() - 24) break;
                context.method_25303(field_22793, line, x, y, VeloUi.muted());
            }
            if (last.file() != null) {
                context.method_25303(field_22793, VeloUi.trim(last.file().toString(), w - 70), x, contentBottom() - 10, VeloUi.muted());
            }
            hits.add(VeloUi.pill(context, x + w - 60, contentBottom() - 14, 60, 16, "Clear", 0, mouseX, mouseY, SpikeRecorder::clear));
            hits.add(VeloUi.pill(context, x + w - 136, contentBottom() - 14, 70, 16, sending ? "Sending..." : "Send", 1,
                    mouseX, mouseY, () -> send(last)));
        }
        if (!status.isEmpty()) context.method_25303(field_22793, VeloUi.trim(status, w), x, contentBottom() - 24, 0xFFFFFFFF);
    }

    /** The report first, then the recording file as its attachment, as the tester window sends a report. */
    private void send(SpikeRecorder.Result result) {
        // This guard stops a double click, or a click made before the previous upload has
        // finished, from sending the report twice.
        if (sending) return;
        sending = true;
        status = "Sending...";
        JsonObject report = new JsonObject();
        // If the mod container is not found, the version is sent as "?".
        report.addProperty("version", FabricLoader.getInstance().getModContainer("velo-client")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?"));
        report.addProperty("type", "bug");
        report.addProperty("title", "Lag spikes (" + result.spikes() + ")");
        report.addProperty("text", result.summary());
        // The upload runs off the render thread so the window stays responsive while waiting on
        // the network. If the report is accepted but attaching the file throws, the status still
        // reads as a failure.
        CompletableFuture.runAsync(() -> {
            String done = "Report sent - thank you!";
            try {
                String id = TesterScreen.submit(report);
                if (result.file() != null) TesterScreen.attach(id, result.file());
            } catch (Exception e) {
                done = "Couldn't send it: " + e.getMessage();
            }
            // This is an effectively final copy of done, which the lambda below needs because done
            // is reassigned in the catch.
            String shown = done;
            // The fields are written back on the client thread, the same thread that reads them
            // while rendering.
            class_310.method_1551().execute(() -> {
                sending = false;
                status = shown;
            });
        });
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The first pill that contains the click runs its action, and the click stops there.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
