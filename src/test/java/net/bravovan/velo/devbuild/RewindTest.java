package net.bravovan.velo.devbuild;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.devbuild.rewind.RewindLibraryScreen;
import net.bravovan.velo.devbuild.rewind.RewindRecorder;
import net.bravovan.velo.devbuild.rewind.RewindSaveScreen;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.class_1934;
import net.minecraft.class_2539;
import net.minecraft.class_2678;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_5321;
import net.minecraft.class_8589;
import net.minecraft.class_9127;
import org.junit.jupiter.api.Test;

/** Issue 14, job 2: F6 records a stand-in world into a .vrewind file; the save prompt renames it and the library lists it. */
class RewindTest {

    @Test
    void f6RecordsAndStopsIntoAVrewindFileWithMetaSegmentsAndThumbnail() throws Exception {
        GameFixture.start();
        // A clean recordings folder, so the file found below is this run's.
        Files.createDirectories(RewindLibraryScreen.folder());
        try (var old = Files.list(RewindLibraryScreen.folder())) {
            for (Path f : old.filter(Files::isRegularFile).toList()) Files.delete(f);
        }
        GameFixture.play("join");
        class_310 client = GameFixture.client();
        client.field_1687.registryKey = class_5321.method_29179(null, class_2960.method_60656("overworld"));
        ModuleRegistry.get("velo-rewind").orElseThrow().setEnabled(true);
        // What the connection's protocol and packet hooks report on joining: the play phase and the login packet.
        RewindRecorder.onInbound(class_9127.standIn(class_2539.field_20591));
        RewindRecorder.onHandle(client.method_1562(), new class_2678(1, false, Set.of(), 20, 12, 12, false, true, false,
                new class_8589(null, client.field_1687.registryKey, 0L, class_1934.field_9215, null, false, false,
                        Optional.empty(), 0, 63), false));
        try {
            GameFixture.play("key F6", "tick 40");
            assertTrue(RewindRecorder.active());
            GameFixture.play("key F6");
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
            client.method_1507(null);
            GameFixture.play("leave");
            ModuleRegistry.get("velo-rewind").orElseThrow().setEnabled(false);
        }
    }
}
