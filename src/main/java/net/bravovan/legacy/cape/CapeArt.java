/*
 * Turns cloak image bytes into a Decoded record: the cape region cropped out of each frame and
 * resampled to a power-of-two multiple of 22×17, plus one delay per frame. `decode` checks for the
 * GIF signature. GIFs go through `canvases`, which composes each frame onto a full canvas, applies
 * the previous frame's disposal, and hands every composed canvas to a Sink. Any other format
 * ImageIO reads becomes a single frame with a 1000 ms delay. For each image, `scaleFor` picks the
 * scale from its width and `region` crops and resamples at that scale. The metadata helpers fall
 * back to defaults when nodes or attributes are missing.
 */
package net.bravovan.legacy.cape;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

/**
 * A cloak image decoded down to plain pixels. Every cloak frame is ONE image in the classic
 * 64×32 cape layout, scaled up by whole factors for crispness. The decoder only keeps the
 * cape region of that layout.
 */
public final class CapeArt {
    /** Cape region in classic 64×32 coordinates */
    static final int REGION_W = 22, REGION_H = 17;
    /**
     * Caps the scale, so the full texture is at most 512×256 and the region at most 176×136.
     */
    private static final int MAX_SCALE = 8;

    /** Each frame: ARGB pixels of the cape region, regionWidth × regionHeight */
    public record Decoded(int scale, List<int[]> frames, int[] delays) {
        /**
         * Full texture size the region is later placed into; scale 4 gives 256×128 with a region
         * of 88×68.
         */
        public int width() {
            return 64 * scale;
        }

        public int height() {
            return 32 * scale;
        }

        public int regionWidth() {
            return REGION_W * scale;
        }

        public int regionHeight() {
            return REGION_H * scale;
        }
    }

    private CapeArt() {
    }

    /** Accepts GIF (composed frame by frame) or anything ImageIO reads. */
    public static Decoded decode(byte[] bytes) throws IOException {
        // Only the first three bytes are checked, and only when there are more than three;
        // anything else goes to ImageIO.
        boolean gif = bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
        // the scale is derived from the source's own resolution, never assumed
        List<int[]> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        // A one-element array so the lambdas can assign it. For a GIF it ends as the last canvas's
        // scale, and every composed canvas has the same width, so all frames share one scale.
        int[] scale = {0};
        if (gif) {
            canvases(bytes, (canvas, delay) -> {
                int s = scaleFor(canvas);
                scale[0] = s;
                frames.add(region(canvas, s));
                delays.add(delay);
            });
        } else {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                throw new IOException("Not a picture");
            }
            scale[0] = scaleFor(image);
            frames.add(region(image, scale[0]));
            delays.add(1000);
        }
        // Reached with no frames only when a GIF stream reports zero images.
        if (frames.isEmpty()) {
            throw new IOException("No frames");
        }
        int[] d = new int[delays.size()];
        for (int i = 0; i < d.length; i++) {
            d[i] = delays.get(i);
        }
        return new Decoded(scale[0], frames, d);
    }

    /** Largest power-of-two scale not above the source's width / 64, capped at MAX_SCALE */
    private static int scaleFor(BufferedImage image) {
        // A 256-wide source gives nativeScale 4, so s doubles 1→2→4. A 192-wide one gives 3 and
        // stops at 2, a 1024-wide one is cut to 8 by the cap, and anything under 128 wide stays 1.
        int nativeScale = Math.max(1, image.getWidth() / 64);
        int s = 1;
        while (s * 2 <= Math.min(nativeScale, MAX_SCALE)) {
            s *= 2;
        }
        return s;
    }

    /** Crops the cape region off one cape-layout image and scales it to the given scale */
    private static int[] region(BufferedImage layout, int scale) {
        int layoutW = layout.getWidth();
        // canvases at least as tall as wide: only the upper half is treated as the layout
        int layoutH = layout.getHeight() >= layoutW ? layoutW / 2 : layout.getHeight();
        // px is source pixels per layout pixel. A 256×128 source gives px 4, srcW 88 and, since
        // layoutH*2/layoutW is 1, srcH 68; a 256×256 canvas uses layoutH 128 and gets the same
        // numbers.
        double px = layoutW / 64.0;
        int srcW = (int) Math.round(REGION_W * px);
        int srcH = (int) Math.round(REGION_H * px * (layoutH * 2.0 / layoutW));
        int w = REGION_W * scale, h = REGION_H * scale;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Shrinking is smoothed bilinearly, while equal or enlarged art keeps hard pixel edges.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                srcW > w ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                        : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // The crop always starts at the layout's top-left corner; Math.max keeps the source
        // rectangle at least one pixel for very small images.
        g.drawImage(layout, 0, 0, w, h, 0, 0, Math.max(1, srcW), Math.max(1, srcH), null);
        g.dispose();
        // Row-major ARGB with w pixels per row, which CapeTextures copies row by row into its
        // larger texture.
        return out.getRGB(0, 0, w, h, null, 0, w);
    }

    /** One full composed canvas (native layout resolution) of an animation */
    interface Sink {
        /**
         * Successive calls may pass the same BufferedImage, which later frames draw over, so an
         * implementation must take what it needs before returning; region does so by copying
         * pixels out.
         */
        void accept(BufferedImage canvas, int delayMillis);
    }

    /** Composes every gif frame over a full canvas with correct disposal methods */
    private static void canvases(byte[] bytes, Sink sink) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(iis, false);
            // The GIF logical screen size, or -1 when absent, in which case the first frame's own
            // size sets the canvas.
            int screenW = screenSize(reader, true);
            int screenH = screenSize(reader, false);
            BufferedImage canvas = null, saved = null;
            int[] clear = null;
            boolean restore = false;
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i)
                        .getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode desc = child(root, "ImageDescriptor");
                int left = attr(desc, "imageLeftPosition", 0);
                int top = attr(desc, "imageTopPosition", 0);
                IIOMetadataNode gce = child(root, "GraphicControlExtension");
                // GIF delays are in hundredths of a second, so 10 becomes 100 ms; a frame without
                // a control extension also gets 100 ms.
                int delay = attr(gce, "delayTime", 10) * 10;
                String disposal = gce == null || gce.getAttribute("disposalMethod").isEmpty() ? "none"
                        : gce.getAttribute("disposalMethod");
                if (canvas == null) {
                    canvas = new BufferedImage(screenW > 0 ? screenW : frame.getWidth(),
                            screenH > 0 ? screenH : frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
                }
                // The previous frame's disposal is applied just before this frame draws. A restore
                // brings back the snapshot taken before that frame, and a background disposal
                // clears only its rectangle to transparent.
                if (restore && saved != null) {
                    canvas = copy(saved);
                    restore = false;
                } else if (clear != null) {
                    Graphics2D g = canvas.createGraphics();
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(clear[0], clear[1], clear[2], clear[3]);
                    g.dispose();
                }
                // A pending clear is used at most once, and a restore always wins over it.
                clear = null;
                if ("restoreToPrevious".equals(disposal)) {
                    // Snapshot taken before drawing, so the next frame can return to the canvas as
                    // it was without this one.
                    saved = copy(canvas);
                }
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, left, top, null);
                g.dispose();
                // Delays under 20 ms, including 0, play as 100 ms; a delayTime of 1 gives 10 ms
                // and becomes 100.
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

    /**
     * Returns -1 if the stream metadata, its descriptor or the attribute is missing, or if reading
     * the metadata fails.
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
     * Searches all descendants and takes the first match by tag name.
     */
    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() > 0 ? (IIOMetadataNode) list.item(0) : null;
    }

    /**
     * Empty, missing or non-numeric attributes all give the fallback.
     */
    private static int attr(IIOMetadataNode node, String name, int fallback) {
        if (node == null || node.getAttribute(name).isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(node.getAttribute(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Always produces an independent ARGB image, so later drawing on the canvas cannot alter a
     * saved snapshot.
     */
    private static BufferedImage copy(BufferedImage source) {
        BufferedImage out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return out;
    }
}
