/*
 * Builds three small JPEG frames and writes them with MjpegAvi.write into a temporary AVI. It then
 * reads the file back with MjpegAvi.read and checks that the clip round-trips: each frame byte for
 * byte, plus the frame rate, size and duration.
 */
package net.bravovan.velo.clips;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.bravovan.velo.client.clips.MjpegAvi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MjpegAviTest {
    @Test
    void writtenClipReadsBackFrameForFrame(@TempDir Path dir) throws Exception {
        List<byte[]> frames = new ArrayList<>();
        // Each frame has one red pixel at (i, i), so the three JPEG encodings differ and a
        // reordered or repeated frame would fail the byte comparison.
        for (int i = 0; i < 3; i++) {
            BufferedImage img = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
            img.setRGB(i, i, 0xFF0000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            frames.add(out.toByteArray());
        }
        Path avi = dir.resolve("clip.avi");
        MjpegAvi.write(avi, frames, 24, 32, 18);

        MjpegAvi.Clip clip = MjpegAvi.read(avi);
        assertEquals(3, clip.frames().size());
        for (int i = 0; i < 3; i++) assertArrayEquals(frames.get(i), clip.frames().get(i));
        assertEquals(24.0, clip.fps(), 1e-9);
        assertEquals(32, clip.width());
        assertEquals(18, clip.height());
        // Duration is frame count over rate: 3 frames at 24 fps gives 3 / 24 = 0.125 s.
        assertEquals(0.125, clip.seconds(), 1e-9);
        // Decoding the last frame shows the bytes read back are still a valid JPEG, not only equal
        // to what was written.
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(clip.frames().get(2))));
    }
}
