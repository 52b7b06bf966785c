/*
 * Builds the item lists for the top-bar menus, and each method returns a new list. Toggle items
 * flip a field on the shared RmSettings data and save at once, with a supplier reading the same
 * field for the check mark. Action items open screens or call into RmOps, RmInput, RmState,
 * Timeline and related classes. The settings items also show the current value beside the label
 * and cycle through fixed steps on each click.
 */
package net.bravovan.velo.client.redstone;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.client.gui.CommunitySchematicsScreen;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.HudEditScreen;
import net.bravovan.velo.client.gui.ShareSchematicScreen;
import net.bravovan.velo.client.gui.window.ModuleConfigScreen;
import net.bravovan.velo.module.ModuleRegistry;

/** Builds the top-bar menus. */
@Environment(EnvType.CLIENT)
final class RmMenus {

    /**
     * Blank label with no shortcut, action or check state. This single instance is added wherever
     * a divider is wanted.
     */
    private static final RmHud.MenuItem SEPARATOR = new RmHud.MenuItem("", null, null, null);

    private RmMenus() {
    }

    static List<RmHud.MenuItem> file() {
        List<RmHud.MenuItem> items = new ArrayList<>();
        items.add(new RmHud.MenuItem("Load schematic...", "Ctrl+L",
                () -> class_310.method_1551().method_1507(new SchematicPickScreen(null)), null));
        items.add(new RmHud.MenuItem("Save selection as schematic...", null, RmInput::saveSelection, null));
        // Creates the folder first so there is something to open. A failure to create it is
        // ignored, and the open is still attempted.
        items.add(RmHud.MenuItem.of("Open schematics folder", () -> {
            try {
                Files.createDirectories(SchematicIO.veloFolder());
            } catch (IOException ignored) {
            }
            FileManagerOpener.open(SchematicIO.veloFolder().toFile(), RmState::info);
        }));
        items.add(SEPARATOR);
        items.add(RmHud.MenuItem.of("Community schematics...",
                () -> class_310.method_1551().method_1507(new CommunitySchematicsScreen(null))));
        items.add(RmHud.MenuItem.of("Share a schematic...",
                () -> class_310.method_1551().method_1507(new ShareSchematicScreen(null))));
        items.add(SEPARATOR);
        items.add(RmHud.MenuItem.of("Remove all schematic previews", Placements::clear));
        return items;
    }

    static List<RmHud.MenuItem> edit() {
        List<RmHud.MenuItem> items = new ArrayList<>();
        items.add(new RmHud.MenuItem("Undo", "Ctrl+Z", RmOps::undo, null));
        items.add(new RmHud.MenuItem("Redo", "Ctrl+Y", RmOps::redo, null));
        items.add(SEPARATOR);
        items.add(new RmHud.MenuItem("Copy", "Ctrl+C", () -> RmOps.copy(false), null));
        items.add(new RmHud.MenuItem("Cut", "Ctrl+X", () -> RmOps.copy(true), null));
        items.add(new RmHud.MenuItem("Paste", "Ctrl+V",
                RmInput::startPaste, null));
        items.add(new RmHud.MenuItem("Erase selection", "Delete", RmOps::erase, null));
        items.add(RmHud.MenuItem.of("Replace in selection...",
                () -> {
                    if (RmState.hasSelection()) {
                        class_310.method_1551().method_1507(new ReplaceScreen());
                    } else {
                        RmState.error("Select an area first");
                    }
                }));
        items.add(new RmHud.MenuItem("Clear selection", "Backspace", RmState::clearSelection, null));
        items.add(SEPARATOR);
        items.add(RmHud.MenuItem.of("Stop running paste", RmJobs::cancelCurrent));
        return items;
    }

    static List<RmHud.MenuItem> view() {
        // The settings object is captured once here, and the toggle lambdas change it later, when
        // clicked.
        RmSettings.Data s = RmSettings.get();
        List<RmHud.MenuItem> items = new ArrayList<>();
        items.add(new RmHud.MenuItem("Signal strength numbers", null,
                () -> {
                    s.signalNumbers = !s.signalNumbers;
                    RmSettings.save();
                }, () -> s.signalNumbers));
        items.add(new RmHud.MenuItem("Clock speeds", null,
                () -> {
                    s.clockLabels = !s.clockLabels;
                    RmSettings.save();
                }, () -> s.clockLabels));
        items.add(new RmHud.MenuItem("Quasi-connectivity / BUD marks", null,
                () -> {
                    s.qcMarkers = !s.qcMarkers;
                    RmSettings.save();
                }, () -> s.qcMarkers));
        items.add(new RmHud.MenuItem("Item rate meters", null,
                () -> {
                    s.rateMeters = !s.rateMeters;
                    RmSettings.save();
                }, () -> s.rateMeters));
        items.add(new RmHud.MenuItem("Dust range warnings", null,
                () -> {
                    // Cycles only between Off and Always, so the first click turns any other
                    // stored value into Off.
                    s.dustWarnings = "Off".equals(s.dustWarnings) ? "Always" : "Off";
                    RmSettings.save();
                }, () -> !"Off".equals(s.dustWarnings)));
        items.add(SEPARATOR);
        items.add(RmHud.MenuItem.of("Add rate meter where I look", RmAnalysis::addMeterAtLook));
        items.add(RmHud.MenuItem.of("Remove rate meters", RmAnalysis::clearMeters));
        items.add(new RmHud.MenuItem("Hide overlay", "F9", RedstoneMode::toggleOverlay, null));
        return items;
    }

    /**
     * Paste speed steps in blocks per tick. 0 is Instant, which RmJobs treats as an unlimited
     * budget.
     */
    private static final int[] SPEEDS = {1000, 5000, 20000, 100000, 0};

    static List<RmHud.MenuItem> settings() {
        RmSettings.Data s = RmSettings.get();
        List<RmHud.MenuItem> items = new ArrayList<>();
        // The value text is a fixed string computed here, so it shows the speed as it was when
        // this list was built.
        items.add(new RmHud.MenuItem("Paste speed", s.pasteSpeed <= 0 ? "Instant" : s.pasteSpeed + " blocks/tick",
                () -> {
                    int i = 0;
                    while (i < SPEEDS.length && SPEEDS[i] != s.pasteSpeed) i++;
                    s.pasteSpeed = SPEEDS[(i + 1) % SPEEDS.length];
                    RmSettings.save();
                }, null));
        items.add(new RmHud.MenuItem("Skip air when pasting / moving / stacking", null,
                () -> {
                    s.skipAir = !s.skipAir;
                    RmSettings.save();
                }, () -> s.skipAir));
        items.add(new RmHud.MenuItem("Show schematic water / lava", null,
                () -> {
                    s.showFluids = !s.showFluids;
                    RmSettings.save();
                }, () -> s.showFluids));
        items.add(new RmHud.MenuItem("Schematic borders through blocks", null,
                () -> {
                    s.bordersThroughBlocks = !s.bordersThroughBlocks;
                    RmSettings.save();
                }, () -> s.bordersThroughBlocks));
        items.add(new RmHud.MenuItem("Keep redstone running when pasting", null,
                () -> {
                    s.keepRunning = !s.keepRunning;
                    RmSettings.save();
                }, () -> s.keepRunning));
        items.add(new RmHud.MenuItem("Recordings kept", String.valueOf(s.keepRecordings),
                () -> {
                    // Steps through 1, 2, 3, 4, 5, then 10, 15, 20, and from 20 or above back to
                    // 1.
                    s.keepRecordings = s.keepRecordings >= 20 ? 1 : s.keepRecordings + (s.keepRecordings < 5 ? 1 : 5);
                    RmSettings.save();
                }, null));
        items.add(new RmHud.MenuItem("Longest recording", (s.timelineFrames / 20) + " s",
                () -> {
                    // Doubles from 200: 200, 400, 800, 1600, 3200, 6400. Since 6400 is 6000 or
                    // more, the next click returns to 200. The label divides by 20, so 200 frames
                    // shows as 10 s.
                    s.timelineFrames = s.timelineFrames >= 6000 ? 200 : s.timelineFrames * 2;
                    RmSettings.save();
                }, null));
        items.add(SEPARATOR);
        items.add(RmHud.MenuItem.of("Edit overlay layout...",
                () -> class_310.method_1551().method_1507(new HudEditScreen(null))));
        items.add(RmHud.MenuItem.of("Hopper Speed module...", () -> openModule("hopper-speed")));
        items.add(RmHud.MenuItem.of("Fast Grow module...", () -> openModule("fast-grow")));
        return items;
    }

    /**
     * Does nothing if no module has that id. The config screen's close action sets the current
     * screen to null.
     */
    private static void openModule(String id) {
        ModuleRegistry.get(id).ifPresent(module ->
                class_310.method_1551().method_1507(new ModuleConfigScreen(
                        module, () -> class_310.method_1551().method_1507(null))));
    }

    static List<RmHud.MenuItem> recordings() {
        List<RmHud.MenuItem> items = new ArrayList<>();
        List<Timeline.Recording> list = Timeline.recordings();
        if (list.isEmpty()) {
            // Placeholder with a no-op action, so the menu still shows something.
            items.add(RmHud.MenuItem.of("No recordings yet - select an area and press K", () -> {
            }));
            return items;
        }
        // Walks from the list's last entry to its first, so the last entry appears at the top.
        for (int i = list.size() - 1; i >= 0; i--) {
            Timeline.Recording r = list.get(i);
            // r.size() fills the slot that carries shortcut text on other items.
            items.add(new RmHud.MenuItem("Replay #" + r.number() + "  (" + r.frames() + " ticks)",
                    r.size(), () -> Timeline.openReplay(r), null));
        }
        items.add(SEPARATOR);
        items.add(RmHud.MenuItem.of("Delete all recordings", Timeline::discardAll));
        return items;
    }
}
