/*
 * Drives a recording through F6 in a fixture game: start, 40 ticks, stop. It then checks the saved
 * archive's entries, renames the recording through the save prompt, and looks for the new name in
 * the library's rendered frame. joinRecordable empties the recordings folder first, so the single
 * .vrewind found there is this run's.
 */
package net.bravovan.velo.devbuild;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.devbuild.rewind.RewindLibraryScreen;
import net.bravovan.velo.devbuild.rewind.RewindPlaybackTest;
import net.bravovan.velo.devbuild.rewind.RewindRecorder;
import net.bravovan.velo.devbuild.rewind.RewindSaveScreen;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.class_310;
import net.minecraft.class_342;
import org.junit.jupiter.api.Test;

/** F6 records a stand-in world into a .vrewind file; the save prompt renames it and the library lists it. */
class RewindTest {

    @Test
    void f6RecordsAndStopsIntoAVrewindFileWithMetaSegmentsAndThumbnail() throws Exception {
        class_310 client = RewindPlaybackTest.joinRecordable();
        try {
            GameFixture.play("key F6", "tick 40");
            assertTrue(RewindRecorder.active());
            GameFixture.play("key F6");
            // Saving finishes after the stop key, so this polls up to 200 rounds, each sleeping 10
            // ms and ticking once, until field_1755 holds the save prompt. The next assert reports
            // what it holds instead.
            for (int i = 0; i < 200 && !(client.field_1755 instanceof RewindSaveScreen); i++) {
                Thread.sleep(10);
                GameFixture.play("tick 1");
            }
            assertTrue(client.field_1755 instanceof RewindSaveScreen, String.valueOf(client.field_1755));
            Path file;
            try (var files = Files.list(RewindLibraryScreen.folder())) {
                file = files.filter(f -> f.toString().endsWith(".vrewind")).findFirst().orElseThrow();
            }
            List<String> entries = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
            }
            // containsAll passes whatever the order and whatever other entries the archive holds.
            assertTrue(entries.containsAll(List.of("meta.json", "seg-0.bin", "thumb.png")), entries.toString());

            // The save prompt renames it (its name field, then Enter); the library then lists it under that name.
            class_342 name = (class_342) client.field_1755.method_25396().stream().filter(c -> c instanceof class_342).findFirst().orElseThrow();
            name.method_1852("bridge clutch");
            GameFixture.play("key ENTER");
            assertTrue(Files.isRegularFile(RewindLibraryScreen.folder().resolve("bridge clutch.vrewind")));
            client.method_1507(new RewindLibraryScreen(null));
            String frame = GameFixture.play("render");
            assertTrue(frame.contains("bridge clutch"), frame);
        } finally {
            // Runs even when an assert fails: it clears the screen, leaves the world and turns the
            // module off so later tests start without a recording session.
            client.method_1507(null);
            GameFixture.play("leave");
            ModuleRegistry.get("velo-rewind").orElseThrow().setEnabled(false);
        }
    }
}
