package net.bravovan.velo.clips;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.clips.ClipRecorder;
import net.bravovan.velo.client.clips.MjpegAvi;
import net.bravovan.velo.client.gui.media.MediaScreen;
import org.junit.jupiter.api.Test;

class ClipRecorderTest {
    @Test
    void savedClipPlaysInTheMediaScreenAndDeleteRemovesItsFiles() throws Exception {
        GameFixture.play("join");
        GameFixture.client().method_1522().colorTexture = new GpuTexture("main", 0, TextureFormat.RGBA8, 64, 36);
        ClipRecorder.configure(true, 10, 240, 5, 0.8f);
        for (int i = 0; i < 12; i++) {
            ClipRecorder.onFrameRendered();
            Thread.sleep(100);
        }
        Thread.sleep(300); // the encoder threads finish the last frames
        AtomicReference<Path> saved = new AtomicReference<>();
        ClipRecorder.save("manual", null, 5, saved::set);
        for (int i = 0; i < 100 && saved.get() == null; i++) {
            GameFixture.client().runTasks();
            Thread.sleep(50);
        }
        ClipRecorder.configure(false, 10, 240, 5, 0.8f);

        Path avi = saved.get();
        assertNotNull(avi);
        String base = avi.getFileName().toString().replace(".avi", "");
        assertTrue(Files.exists(avi.resolveSibling(base + ".jpg")));
        JsonObject meta = JsonParser.parseString(Files.readString(avi.resolveSibling(base + ".json"))).getAsJsonObject();
        assertEquals("manual", meta.get("trigger").getAsString());
        MjpegAvi.Clip clip = MjpegAvi.read(avi);
        assertTrue(clip.frames().size() >= 8, "frames: " + clip.frames().size());
        assertEquals(10.0, clip.fps(), 1e-9);
        assertEquals(64, clip.width());

        Path shots = avi.getParent().resolveSibling("screenshots");
        Files.createDirectories(shots);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", shots.resolve("shot.png").toFile());
        GameFixture.clearToasts(); // one left by an earlier test would sit over the Delete button
        GameFixture.client().method_1507(new MediaScreen(null, avi));
        assertTrue(GameFixture.play("render").contains("\"" + base + "\""));
        String gallery = GameFixture.play("click 775 58", "click 775 58", "render");
        assertFalse(Files.exists(avi) || Files.exists(avi.resolveSibling(base + ".jpg"))
                || Files.exists(avi.resolveSibling(base + ".json")));
        assertTrue(gallery.contains("Screenshots (1)"), gallery);
        GameFixture.play("leave");
    }
}
