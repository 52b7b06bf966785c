package net.bravovan.velo.client.cosmetics;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.cosmetics.capeart.CapeArt;

/** Turns the player's own picture file into a cloak: a still PNG texture,
 *  or GIF bytes when the file is animated and animation is allowed. */
@Environment(EnvType.CLIENT)
public final class CapeUpload {

    /** What preparing a file produced: one still texture, or the GIF bytes. */
    @Environment(EnvType.CLIENT)
    public record Prepared(Path png, byte[] gif, String message) {}

    private CapeUpload() {}

    public static Prepared prepare(Path file, boolean animatedAllowed) throws IOException {
        // A GIF may carry every frame; a picture carries one.
        List<CapeArt.Picture> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        // Only the extension picks the GIF path; a GIF with another name goes through ImageIO and
        // gives one frame.
        boolean gif = file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif");
        if (gif) {
            try (InputStream in = Files.newInputStream(file)) {
                GifDecoder.decodeCanvases(in, (canvas, delay) -> {
                    // Each GIF frame is shrunk with a limit of 1024 as it is decoded, bounding
                    // memory for large animations.
                    frames.add(CapeArt.shrink(CapeArt.Picture.of(canvas), 1024));
                    delays.add(delay);
                });
            }
        } else {
            BufferedImage image = ImageIO.read(file.toFile());
            if (image != null) {
                frames.add(CapeArt.Picture.of(image));
                // A still picture gets a nominal 100 delay so frames and delays stay the same
                // length.
                delays.add(100);
            }
        }
        // ImageIO returns null for formats it cannot read, and a GIF may decode to no frames; both
        // end here.
        if (frames.isEmpty()) {
            throw new IOException("That file isn't a picture we can read (PNG, JPG or GIF)");
        }
        CapeArt.Picture first = frames.get(0);
        // Detection uses the first frame only, and its result sets the options for every frame.
        var detection = CapeArt.detect(first);
        boolean animated = frames.size() > 1 && animatedAllowed;
        String what = detection.isCape()
                ? "Cloak texture found - added as it is"
                : "Turned your picture into a cloak (elytra too) - fine-tune it in the launcher";
        if (frames.size() > 1 && !animatedAllowed) {
            // A multi-frame file without animation falls back to a still of its first frame.
            what += ". Animated cloaks are Velo+, so it uses the first frame";
        }
        if (!animated) {
            Path png = Files.createTempFile("velo-cloak-", ".png");
            Files.write(png, CapeArt.stillPng(first, detection,
                    CapeArt.Options.defaults(detection, first), detection.isCape()));
            return new Prepared(png, null, what);
        }
        // Animated: build the GIF from the original file bytes and the decoded frames.
        byte[] original = Files.readAllBytes(file);
        return new Prepared(null, CapeArt.animatedGif(original, frames, delays,
                detection, CapeArt.Options.defaults(detection, first),
                detection.isCape()), what);
    }
}
