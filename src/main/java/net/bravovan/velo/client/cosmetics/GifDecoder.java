/*
 * Decodes GIF animations into full-size composed canvases, and shrinks a picture into a cape-sized
 * image by block averaging. decodeCanvases drives the main path: it reads the logical screen size
 * through screenSize, and it takes each frame's position, delay and disposal from the GIF metadata
 * with child and attr. It then applies the previous frame's disposal, draws the frame and hands
 * the canvas to a CanvasSink. firstFrame buffers the stream so it can try that path and fall back
 * to a plain ImageIO read when it fails or yields nothing. copy makes separate ARGB snapshots
 * wherever a canvas must outlive further drawing.
 */
package net.bravovan.velo.client.cosmetics;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import org.w3c.dom.NodeList;

/** Reads animated GIFs frame by frame, composing each frame over the full canvas with its disposal method. */
@Environment(EnvType.CLIENT)
public final class GifDecoder {
    private GifDecoder() {}

    /** One composed canvas of the animation. The same canvas object is passed each time; copy what you keep. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface CanvasSink {
        void accept(BufferedImage canvas, int delayMs);
    }

    /** The first composed frame, or a plain picture when the stream is not a GIF. */
    public static BufferedImage firstFrame(InputStream in) throws IOException {
        // The bytes are buffered because the stream may be read twice: once as a GIF and again as
        // a plain picture.
        byte[] bytes = in.readAllBytes();
        BufferedImage[] first = new BufferedImage[1];
        try {
            decodeCanvases(new java.io.ByteArrayInputStream(bytes), (canvas, delay) -> {
                // Only the first canvas is kept, and it is copied because the sink's canvas keeps
                // being drawn on; later frames are still decoded but ignored.
                if (first[0] == null) first[0] = copy(canvas);
            });
        } catch (IOException | RuntimeException notGif) {
            // A stream the GIF reader rejects falls through to the plain read below instead of
            // failing here.
            first[0] = null;
        }
        if (first[0] == null) first[0] = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (first[0] == null) throw new IOException("Not a picture");
        return first[0];
    }

    /** Composes every frame over a full canvas with correct disposal and hands it to the sink. */
    public static void decodeCanvases(InputStream in, CanvasSink sink) throws IOException {
        // The first registered GIF reader is used, and the finally block disposes of it however
        // decoding ends.
        var readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) throw new IOException("No GIF reader");
        ImageReader reader = readers.next();
        try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
            reader.setInput(iis, false);
            // The logical screen size comes from the stream header, or is -1 when absent, in which
            // case the first frame's own size sets the canvas.
            int screenW = screenSize(reader, true);
            int screenH = screenSize(reader, false);
            BufferedImage canvas = null, saved = null;
            int[] clear = null;
            // A frame's disposal is applied at the start of the next frame: clear holds x, y,
            // width and height of the area to wipe, and restore asks for the canvas saved before
            // that frame was drawn.
            boolean restore = false;
            // Passing true lets the reader scan the whole stream to count the frames.
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i)
                        .getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode desc = child(root, "ImageDescriptor");
                int left = attr(desc, "imageLeftPosition", 0);
                int top = attr(desc, "imageTopPosition", 0);
                IIOMetadataNode gce = child(root, "GraphicControlExtension");
                // Delays are stored in hundredths of a second.
                int delay = attr(gce, "delayTime", 10) * 10;
                // A missing control extension or disposal attribute is treated as "none", so the
                // frame stays on the canvas.
                String disposal = gce == null || gce.getAttribute("disposalMethod").isEmpty() ? "none"
                        : gce.getAttribute("disposalMethod");
                if (canvas == null) {
                    canvas = new BufferedImage(screenW > 0 ? screenW : frame.getWidth(),
                            screenH > 0 ? screenH : frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
                }
                // At most one of the two disposals is pending, since each frame sets either clear
                // or restore, never both.
                if (restore && saved != null) {
                    canvas = copy(saved);
                    restore = false;
                } else if (clear != null) {
                    Graphics2D g = canvas.createGraphics();
                    // The Clear composite makes the area fully transparent; no background colour
                    // is painted.
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(clear[0], clear[1], clear[2], clear[3]);
                    g.dispose();
                }
                clear = null;
                // The canvas is saved before drawing so the next frame can return to this state.
                if ("restoreToPrevious".equals(disposal)) saved = copy(canvas);
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, left, top, null);
                g.dispose();
                // Delays under 20 ms, including zero, are played at 100 ms: a delayTime of 1 gives
                // 10 ms, which becomes 100.
                sink.accept(canvas, delay < 20 ? 100 : delay);
                if ("restoreToBackgroundColor".equals(disposal)) {
                    clear = new int[] {left, top, frame.getWidth(), frame.getHeight()};
                } else if ("restoreToPrevious".equals(disposal)) {
                    restore = true;
                }
            }
        } finally {
            reader.dispose();
        }
    }

    /** Averages each texels×texels block of the source into one pixel of a new native image. */
    public static class_1011 shrunkForCape(BufferedImage source, int texels) {
        // A texels value of zero or less is treated as 1, and the output is never smaller than
        // 1x1; source pixels past the last whole block are not read.
        int step = Math.max(1, texels);
        int w = Math.max(1, source.getWidth() / step), h = Math.max(1, source.getHeight() / step);
        int[] argb = source.getRGB(0, 0, source.getWidth(), source.getHeight(), null, 0, source.getWidth());
        class_1011 out = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                long a = 0, r = 0, g = 0, b = 0;
                for (int sy = 0; sy < step; sy++) {
                    for (int sx = 0; sx < step; sx++) {
                        int c = argb[(y * step + sy) * source.getWidth() + x * step + sx];
                        int alpha = c >>> 24;
                        a += alpha;
                        // Colour is weighted by alpha so transparent texels do not darken the edges.
                        r += ((c >> 16) & 0xff) * alpha;
                        g += ((c >> 8) & 0xff) * alpha;
                        b += (c & 0xff) * alpha;
                    }
                }
                int n = step * step;
                // Alpha is the plain block average and colour the alpha-weighted average. With
                // texels 2, one opaque texel of red 200 and three clear ones give alpha 255/4 = 63
                // and red 200*255/255 = 200, and a fully transparent block becomes 0.
                int pixel = a == 0 ? 0 : (int) (a / n) << 24 | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
                out.method_61941(x, y, pixel);
            }
        }
        return out;
    }

    /**
     * Reads one dimension of the logical screen descriptor, giving -1 when the metadata or
     * attribute is missing, unparsable or unreadable.
     */
    private static int screenSize(ImageReader reader, boolean width) {
        try {
            IIOMetadata meta = reader.getStreamMetadata();
            IIOMetadataNode d = meta == null ? null
                    : child((IIOMetadataNode) meta.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            return attr(d, width ? "logicalScreenWidth" : "logicalScreenHeight", -1);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Returns the first descendant with that tag at any depth, or null; a null parent gives null
     * so lookups can chain.
     */
    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        if (parent == null) return null;
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() > 0 ? (IIOMetadataNode) list.item(0) : null;
    }

    /**
     * A missing node, an empty attribute or a non-integer value all yield the fallback.
     */
    private static int attr(IIOMetadataNode node, String name, int fallback) {
        if (node == null || node.getAttribute(name).isEmpty()) return fallback;
        try {
            return Integer.parseInt(node.getAttribute(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Always builds a new ARGB image of the same size, so later drawing on the source leaves it
     * unchanged.
     */
    private static BufferedImage copy(BufferedImage source) {
        BufferedImage out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return out;
    }
}
