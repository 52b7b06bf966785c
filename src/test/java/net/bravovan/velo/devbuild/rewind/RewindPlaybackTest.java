package net.bravovan.velo.devbuild.rewind;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.class_10182;
import net.minecraft.class_11909;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2539;
import net.minecraft.class_2678;
import net.minecraft.class_2708;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8589;
import net.minecraft.class_9127;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A saved recording plays its packets back, the editor keys into the sidecar, the library deletes. */
public class RewindPlaybackTest {

    @AfterEach
    void closePlayback() {
        // Each test may leave playback open and field_1746 set; both are cleared so the next
        // test's checks on received packets start empty.
        RewindPlayer.close();
        GameFixture.client().method_1507(null);
        GameFixture.client().field_1746 = null;
    }

    @Test
    void watchingARecordingFeedsItsLoginPacketBackIntoAPlaybackConnection() throws Exception {
        Path file = record();
        class_310 client = GameFixture.client();
        client.method_1507(new RewindLibraryScreen(null));
        // The click lands at the first card's centre as cardX and cardY compute it from the width
        // of field_1755.
        GameFixture.play("render", "click " + cardX() + " " + cardY());
        assertTrue(RewindPlayer.active());
        // The player hands its connection to the client as the pending one; the stand-in keeps what the channel read.
        assertTrue(client.field_1746.received.stream().anyMatch(p -> p instanceof class_2678), client.field_1746.received.toString());
    }

    @Test
    void aKeyframeAddedInTheEditorIsSavedToTheSidecar() throws Exception {
        Path file = record();
        RewindPlayer.open(file, null);
        class_310 client = GameFixture.client();
        client.method_1507(new RewindEditorScreen());
        GameFixture.play("key K");
        client.method_1507(null); // closing the editor saves the edits
        RewindPlayer.close();     // leaving playback flushes them to disk
        String sidecar = Files.readString(RewindEdits.fileFor(file));
        assertTrue(sidecar.contains("cam_x") && sidecar.contains("keys"), sidecar);
    }

    @Test
    void theExportDialogTheEditorOpensWithClosesOnEscape() throws Exception {
        RewindPlayer.open(record(), null);
        // A finished export opens the editor with its dialog showing.
        GameFixture.client().method_1507(new RewindEditorScreen(true));
        assertTrue(GameFixture.play("render").contains("Export video"));
        String frame = GameFixture.play("key ESCAPE", "render", "render");
        assertFalse(frame.contains("Export video"), frame);
    }

    @Test
    void deleteInACardsMenuRemovesTheRecording() throws Exception {
        Path file = record();
        RewindLibraryScreen library = new RewindLibraryScreen(null);
        GameFixture.client().method_1507(library);
        GameFixture.play("render");
        // The launcher clicks with the left button only; the card's menu opens on a right click.
        library.method_25402(new class_11909(cardX(), cardY(), 1), false);
        // The y offset is 4 + 3 * 18 + 9 = 67 below the card's centre (179 in all): the middle of
        // the fourth 18-pixel row of the opened menu, 20 pixels right of centre.
        GameFixture.play("render", "click " + (cardX() + 20) + " " + (cardY() + 4 + 3 * 18 + 9));
        assertFalse(Files.exists(file));
        assertFalse(GameFixture.play("render").contains(file.getFileName().toString().replace(".vrewind", "")));
    }

    @Test
    void aPlayerPositionPacketInARecordingIsNotPlayedBack() throws Exception {
        // The recorder leaves the player's own teleports out; older recordings hold them, as this one does.
        Path file = record(() -> {
            try {
                // writer is a private static field, read with get(null); it holds a writer only
                // while recording, which is why this step runs 20 ticks in.
                Field writer = RewindRecorder.class.getDeclaredField("writer");
                writer.setAccessible(true);
                ((RewindWriter) writer.get(null)).packet(new class_2708(77, new class_10182(class_243.field_1353,
                        class_243.field_1353, 0, 0), Set.of()), RewindRecorder.playProtocol());
            } catch (ReflectiveOperationException e) {
                // Runnable cannot throw checked exceptions, so reflection failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        RewindPlayer.open(file, null);
        class_310 client = GameFixture.client();
        // Once the replay's level has loaded, each tick plays the recording on.
        client.field_1687 = new class_638();
        client.field_1724 = new class_746();
        try {
            // Forty calls, one for each tick recorded, reach past the packet written at tick 20.
            for (int i = 0; i < 40; i++) RewindPlayer.tick();
        } finally {
            // Restored even if tick throws, so later tests don't find field_1687 and field_1724
            // still set.
            client.field_1687 = null;
            client.field_1724 = null;
        }
        // The teleport id 77 tells the packet written above apart from any other class_2708 in the
        // recording.
        assertFalse(client.field_1746.received.stream().anyMatch(p -> p instanceof class_2708 t && t.teleportId() == 77));
    }

    /** Records 40 ticks of a stand-in world with F6 into a fresh recordings folder; returns the file. */
    private static Path record() throws Exception {
        return record(() -> { });
    }

    /** The same, running the given step 20 ticks into the recording. */
    private static Path record(Runnable during) throws Exception {
        class_310 client = joinRecordable();
        try {
            GameFixture.play("key F6", "tick 20");
            during.run();
            GameFixture.play("tick 20", "key F6");
            // Up to 200 polls 10 ms apart. If the save prompt never shows, the listing below may
            // find no file and orElseThrow fails.
            for (int i = 0; i < 200 && !(client.field_1755 instanceof RewindSaveScreen); i++) {
                Thread.sleep(10);
                GameFixture.play("tick 1");
            }
            try (var files = Files.list(RewindLibraryScreen.folder())) {
                // joinRecordable emptied the folder, so the only .vrewind is this recording.
                return files.filter(f -> f.toString().endsWith(".vrewind")).findFirst().orElseThrow();
            }
        } finally {
            // Runs even when recording fails, turning Rewind off so other tests don't record.
            client.method_1507(null);
            GameFixture.play("leave");
            ModuleRegistry.get("velo-rewind").orElseThrow().setEnabled(false);
        }
    }

    /** The first card's centre: the only recording sits alone at the grid's top left. */
    private static int cardX() {
        int w = GameFixture.client().field_1755.field_22789;
        // For w = 480: cols = max(1, min(5, 458 / 190)) = 2; grid width 2 * 172 + 18 = 362; left
        // edge (480 - 362) / 2 = 59; centre 59 + 86 = 145. Narrow screens still get one column,
        // wide ones at most five.
        int cols = Math.max(1, Math.min(5, (w - 40 + 18) / (172 + 18)));
        return (w - (cols * 172 + (cols - 1) * 18)) / 2 + 86;
    }

    private static int cardY() {
        // A fixed 112 whatever the screen height; it must change with the library grid's top edge.
        return 72 + 40;
    }

    /** A stand-in world joined with Rewind on, its login seen by the recorder, and a fresh recordings folder. */
    public static class_310 joinRecordable() throws Exception {
        GameFixture.start();
        // Only regular files are deleted; subfolders stay. An empty folder lets callers take the
        // first .vrewind as the new recording.
        Files.createDirectories(RewindLibraryScreen.folder());
        try (var old = Files.list(RewindLibraryScreen.folder())) {
            for (Path f : old.filter(Files::isRegularFile).toList()) Files.delete(f);
        }
        GameFixture.play("join");
        class_310 client = GameFixture.client();
        // Must be set before the login packet below, whose class_8589 reads this registryKey.
        client.field_1687.registryKey = class_5321.method_29179(null, class_2960.method_60656("overworld"));
        ModuleRegistry.get("velo-rewind").orElseThrow().setEnabled(true);
        // What the connection's protocol and packet hooks report on joining: the play phase and the login packet.
        RewindRecorder.onInbound(class_9127.standIn(class_2539.field_20591));
        RewindRecorder.onHandle(client.method_1562(), new class_2678(1, false, Set.of(), 20, 12, 12, false, true, false,
                new class_8589(null, client.field_1687.registryKey, 0L, class_1934.field_9215, null, false, false,
                        Optional.empty(), 0, 63), false));
        return client;
    }
}
