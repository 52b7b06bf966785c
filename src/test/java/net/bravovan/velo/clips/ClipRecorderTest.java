/*
 * Exercises clip recording end to end in the test game. Ticks in a world feed frames to
 * ClipRecorder, and a save writes an MJPEG AVI with a JPG and a JSON file beside it. MediaScreen
 * shows the clip and deletes it, a trimmed MP4 decodes into a video texture, and an FFmpeg probe
 * of a server that never answers fails at its timeout. The recorder toggle, the clips module and
 * the open screen are set back in finally blocks.
 */
package net.bravovan.velo.clips;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.clips.ClipRecorder;
import net.bravovan.velo.client.clips.FfmpegTool;
import net.bravovan.velo.client.clips.MjpegAvi;
import net.bravovan.velo.client.clips.core.ClipTools;
import net.bravovan.velo.client.gui.media.MediaScreen;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.class_1043;
import org.junit.jupiter.api.Test;

class ClipRecorderTest {
    /** The launcher's frames (one a tick in a world) reach the recorder through ClipCaptureMixin. */
    @Test
    void aClipKeptOverTicksInAWorldSavesTheirFramesWithItsKey() throws Exception {
        // The graphics-card toggle is found by its label prefix among the module's config fields,
        // and set(false) switches to the other recorder before the module is enabled.
        Module clips = ModuleRegistry.get("clips").orElseThrow();
        ConfigField.ToggleField onCard = (ConfigField.ToggleField) ((net.bravovan.velo.module.Configurable) clips).configFields().stream()
                .filter(f -> f instanceof ConfigField.ToggleField t && t.label().startsWith("Record On The Graphics Card")).findFirst().orElseThrow();
        onCard.set().accept(false); // the free recorder, not an FFmpeg probe
        GameFixture.clearToasts();
        clips.setEnabled(true);
        try {
            GameFixture.play("join");
            // Twelve ticks spaced 100 ms apart, with the sleep in the loop's update clause, give
            // about 1.2 s of frames.
            for (int i = 0; i < 12; i++, Thread.sleep(100)) GameFixture.play("tick 1");
            Thread.sleep(300); // the encoder threads finish the last frames
            GameFixture.play("key F8");
            boolean saved = false;
            // After F8, each render is searched for the Clip saved text, with up to 100 polls at
            // 50 ms, about 5 s.
            for (int i = 0; i < 100 && !saved; i++, Thread.sleep(50)) saved = GameFixture.play("tick 1", "render").contains("\"Clip saved\"");
            assertTrue(saved);
            try (var files = Files.list(ClipRecorder.clipsDir())) {
                // The directory can hold clips from other tests, so the newest AVI by modified
                // time is taken.
                Path avi = files.filter(f -> f.toString().endsWith(".avi")).max(java.util.Comparator.comparing(f -> f.toFile().lastModified())).orElseThrow();
                // At least 10 of the 12 ticks must have turned into frames.
                assertTrue(MjpegAvi.read(avi).frames().size() >= 10, avi.toString());
            }
        } finally {
            // The toggle is turned back on and the world is left even when an assertion fails.
            clips.setEnabled(false);
            onCard.set().accept(true);
            GameFixture.play("leave");
        }
    }

    @Test
    void savedClipPlaysInTheMediaScreenAndDeleteRemovesItsFiles() throws Exception {
        GameFixture.play("join");
        // A 64 by 36 colour texture on the main target fixes the frame size that the clip's width
        // is checked against below.
        GameFixture.client().method_1522().colorTexture = new GpuTexture("main", 0, TextureFormat.RGBA8, 64, 36);
        // Recording is switched on directly, and frames are pushed by calling onFrameRendered
        // rather than through ticks; the 10 given here comes back as the clip's fps below.
        ClipRecorder.configure(true, 10, 240, 5, 0.8f);
        for (int i = 0; i < 12; i++) {
            ClipRecorder.onFrameRendered();
            Thread.sleep(100);
        }
        Thread.sleep(300); // the encoder threads finish the last frames
        AtomicReference<Path> saved = new AtomicReference<>();
        // The saved path arrives through the callback, and the loop runs pending client tasks up
        // to 100 times until it is set.
        ClipRecorder.save("manual", null, 5, saved::set);
        for (int i = 0; i < 100 && saved.get() == null; i++) {
            GameFixture.client().runTasks();
            Thread.sleep(50);
        }
        // Recording is switched off once the save has come back.
        ClipRecorder.configure(false, 10, 240, 5, 0.8f);

        Path avi = saved.get();
        assertNotNull(avi);
        String base = avi.getFileName().toString().replace(".avi", "");
        assertTrue(Files.exists(avi.resolveSibling(base + ".jpg")));
        JsonObject meta = JsonParser.parseString(Files.readString(avi.resolveSibling(base + ".json"))).getAsJsonObject();
        assertEquals("manual", meta.get("trigger").getAsString());
        MjpegAvi.Clip clip = MjpegAvi.read(avi);
        // At least 8 frames are required, fewer than the 12 pushed, to leave room for timing.
        assertTrue(clip.frames().size() >= 8, "frames: " + clip.frames().size());
        assertEquals(10.0, clip.fps(), 1e-9);
        assertEquals(64, clip.width());

        // The screenshots folder beside the clips folder gets one 8 by 8 PNG, so the gallery's
        // count after the deletion is known.
        Path shots = avi.getParent().resolveSibling("screenshots");
        Files.createDirectories(shots);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", shots.resolve("shot.png").toFile());
        GameFixture.clearToasts(); // one left by an earlier test would sit over the Delete button
        GameFixture.client().method_1507(new MediaScreen(null, avi));
        assertTrue(GameFixture.play("render").contains("\"" + base + "\""));
        // The same spot is clicked twice and the render that follows shows the gallery; all three
        // files of the clip must then be gone.
        String gallery = GameFixture.play("click 775 58", "click 775 58", "render");
        assertFalse(Files.exists(avi) || Files.exists(avi.resolveSibling(base + ".jpg"))
                || Files.exists(avi.resolveSibling(base + ".json")));
        assertTrue(gallery.contains("Screenshots (1)"), gallery);
        GameFixture.play("leave");
    }

    /** A trimmed MP4 plays in the gallery; its decoded frame is copied into the video image's native pixels. */
    @Test
    void aTrimmedMp4PlaysInTheGalleryAndItsFrameReachesTheImage() throws Exception {
        // A 32 by 18 solid red image becomes one JPEG, repeated for 10 frames of a 10 fps AVI, and
        // FFmpeg then trims 0 to 0.8 seconds of it into an MP4 beside it.
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(32, 18, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 18; y++) for (int x = 0; x < 32; x++) red.setRGB(x, y, 0xFF0000);
        java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(red, "jpg", jpg);
        Path avi = Files.createDirectories(ClipRecorder.clipsDir()).resolve("red.avi"), mp4 = avi.resolveSibling("red-trim-1.mp4");
        MjpegAvi.write(avi, java.util.Collections.nCopies(10, jpg.toByteArray()), 10, 32, 18);
        ClipTools.trim(FfmpegTool.binary(), avi, mp4, 0, 0.8);
        GameFixture.client().method_1507(new MediaScreen(null, mp4));
        try {
            class_1043 video = null;
            // Renders until a class_1043 texture labelled velo video has had at least one upload,
            // trying up to 100 times.
            for (int i = 0; i < 100 && video == null; i++) {
                GameFixture.play("render");
                video = GameFixture.client().method_1531().textures.values().stream().map(t -> t instanceof class_1043 n ? n : null)
                        .filter(n -> n != null && "velo video".equals(n.label()) && n.uploads > 0).findFirst().orElse(null);
                Thread.sleep(50);
            }
            assertNotNull(video);
            // The pixel at 16, 9 lies mid-frame; lossy encoding shifts colours, so it only has to
            // be opaque with red above 200 and green and blue below 60.
            int argb = video.method_4525().method_61940(16, 9);
            assertTrue(argb >>> 24 == 0xFF && (argb >> 16 & 0xFF) > 200 && (argb >> 8 & 0xFF) < 60 && (argb & 0xFF) < 60, Integer.toHexString(argb));
        } finally {
            // The screen is closed and both files are deleted whatever the outcome.
            GameFixture.client().method_1507(null);
            Files.delete(avi);
            Files.delete(mp4);
        }
    }

    /** A probe of a source that takes the connection and never answers gives up at its timeout rather than hanging. */
    @Test
    void aProbeOfAStalledSourceGivesUpAtItsTimeout() throws Exception {
        // A loopback socket on a free port with backlog 1; a virtual thread accepts every
        // connection and holds the sockets open without writing, so the peer connects but never
        // gets a reply.
        try (java.net.ServerSocket stalled = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            java.util.List<java.net.Socket> held = new java.util.concurrent.CopyOnWriteArrayList<>();
            Thread.ofVirtual().start(() -> {
                try {
                    while (true) held.add(stalled.accept());
                } catch (IOException closed) {
                }
            });
            String source = "http://127.0.0.1:" + stalled.getLocalPort() + "/clip.mp4";
            try {
                // The preemptive 45 s limit fails the test if probe hangs instead of blocking the
                // run; within it, probe must throw an IOException carrying the timeout message.
                IOException e = assertTimeoutPreemptively(java.time.Duration.ofSeconds(45),
                        () -> assertThrows(IOException.class, () -> ClipTools.probe(FfmpegTool.binary(), source)));
                assertEquals("ffmpeg took too long", e.getMessage());
            } finally {
                // Closing the held sockets, and then the server socket at the end of
                // try-with-resources, ends the accept loop through its IOException.
                for (java.net.Socket s : held) s.close();
            }
        }
    }
}
