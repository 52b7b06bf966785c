package net.bravovan.velo.dev.notes;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Turns a picture file into the small PNG a note carries. */
@Environment(EnvType.CLIENT)
public final class NotePictures {
    /** The longest side of a note picture, in pixels. */
    static final int MAX_SIDE = 256;

    private NotePictures() {
    }

    /** Reads a PNG or JPG and returns it as PNG bytes, shrunk so its longest side is at most 256 px. */
    public static byte[] shrink(Path file) throws IOException {
        BufferedImage source = ImageIO.read(file.toFile());
        // ImageIO.read gives null for a format it has no reader for.
        if (source == null) {
            throw new IOException("not a PNG or JPG picture");
        }
        // Never enlarged: a picture already small enough keeps its size.
        double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
        // At least 1 px: a 4000x1 picture would otherwise round its height to 0.
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        // ARGB keeps any transparency of the source.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }
}
