package net.bravovan.velo.client.gui.packs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A pack texture. Disk form is the standard animation PNG (frames stacked
 * vertically) plus a .mcmeta sidecar. In memory the frames are decoded stripes,
 * so `current` is a document state, and how the file lands on disk is this
 * class's alone.
 */
public final class TexDoc {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final long UNDO_BUDGET_BYTES = 48 << 20;

    public int width;//a frame's width is the canvas width
    public int height;
    public final List<int[]> frames = new ArrayList<>();//each length width*height, top-down, ARGB
    public int frametime = 2;
    public boolean interpolate;
    /**
     * Per frame keyframe times. A frame with time 0 inherits the global
     * `frametime`. The mcmeta round trip uses the `{index, time}` form for
     * every frame that sets its own time.
     */
    public final List<Integer> frameTimes = new ArrayList<>();
    /**
     * Loaded or authored sequence. Null means the default one-frame-per-stripe
     * loop.
     */
    public java.util.List<Integer> order;
    private JsonObject meta = new JsonObject();
    /**
     * Selection mask, width*height, or null when nothing is selected. Shared
     * across every frame of the document.
     */
    public boolean[] selection;
    public int current;
    private boolean animatedOnDisk;
    private final Deque<Snapshot> undo = new ArrayDeque<>();
    private final Deque<Snapshot> redo = new ArrayDeque<>();

    public boolean dirty;
    public int revision;

    /**
     * Per playback slot timing, parallel to `order`. A slot without an entry,
     * or with time 0, holds for the global `frametime`.
     */
    public java.util.List<Integer> orderTimes;

    /** One undoable edit. Every frame's pixels are copied whole; memory is bounded by the undo budget. */
    private record Snapshot(int width, int height, List<int[]> frames,
                            List<Integer> times, boolean[] selection, int current, String label) {
        long bytes() {
            return (long) width * height * 4 * frames.size();
        }
    }

    public static TexDoc blank(int w, int h) {
        TexDoc doc = new TexDoc();
        doc.width = w;
        doc.height = h;
        doc.frames.add(new int[w * h]);
        doc.frameTimes.add(0);
        return doc;
    }

    /** `meta` may be null (a missing sidecar is a valid file). Throws when the bytes are not an image. */
    public static TexDoc read(byte[] png, byte[] meta) throws IOException {
        BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) {
            throw new IOException("Not a PNG image");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // The whole image is pulled as ARGB ints, row-major with stride w, so frame slicing below
        // is pure index arithmetic.
        int[] all = image.getRGB(0, 0, w, h, null, 0, w);
        TexDoc doc = new TexDoc();
        doc.width = w;

        JsonObject animation = null;
        if (meta != null) {
            try {
                // Any parse failure or non-object root falls back to an empty object, so a broken
                // sidecar loads as a still image rather than failing the read.
                doc.meta = JsonParser.parseString(new String(meta, StandardCharsets.UTF_8)).getAsJsonObject();
                if (doc.meta.has("animation") && doc.meta.get("animation").isJsonObject()) {
                    animation = doc.meta.getAsJsonObject("animation");
                }
            } catch (RuntimeException ignored) {
                doc.meta = new JsonObject();
            }
        }

        int frameW = w;
        int frameH = h;
        if (animation != null) {
            doc.animatedOnDisk = true;
            // Only when neither dimension is given is the frame square; a single given dimension
            // leaves the other at the full image size.
            if (!animation.has("width") && !animation.has("height")) {
                frameW = Math.min(w, h);//the spec default frame is square
                frameH = frameW;
            } else {
                frameW = animation.has("width") ? animation.get("width").getAsInt() : w;
                frameH = animation.has("height") ? animation.get("height").getAsInt() : h;
            }
            // A frame larger than the image would make the stripe loop read past the pixel array,
            // so it is rejected here.
            if (frameW < 1 || frameW > w || frameH < 1 || frameH > h) {
                throw new IOException("Animation frame size " + frameW + "x" + frameH
                        + " does not fit the " + w + "x" + h + " image");
            }
            // Without a sidecar the field keeps its default of 2, but an animation block without
            // frametime means 1; values below 1 are raised to 1.
            doc.frametime = animation.has("frametime") ? Math.max(1, animation.get("frametime").getAsInt()) : 1;
            doc.interpolate = animation.has("interpolate") && animation.get("interpolate").getAsBoolean();
        }

        // Frames are cut left to right, then top to bottom; leftover pixels past a whole frame are
        // dropped. Example: a 32x80 image with 16x16 frames gives 2 columns by 5 rows, 10 frames.
        int columns = Math.max(1, w / Math.max(1, frameW));
        int rows = Math.max(1, h / Math.max(1, frameH));
        doc.width = frameW;
        doc.height = frameH;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int[] frame = new int[frameW * frameH];
                for (int y = 0; y < frameH; y++) {
                    System.arraycopy(all, (row * frameH + y) * w + col * frameW, frame, y * frameW, frameW);
                }
                doc.frames.add(frame);
                doc.frameTimes.add(0);
            }
        }

        if (animation != null && animation.has("frames") && animation.get("frames").isJsonArray()) {
            java.util.List<Integer> order = new java.util.ArrayList<>();
            java.util.List<Integer> times = new java.util.ArrayList<>();
            for (JsonElement element : animation.getAsJsonArray("frames")) {
                if (element.isJsonObject()) {
                    JsonObject f = element.getAsJsonObject();
                    // An object entry without "index" throws here, and that escapes read() as a
                    // runtime exception.
                    order.add(f.get("index").getAsInt());
                    times.add(f.has("time") ? f.get("time").getAsInt() : 0);
                } else {
                    order.add(element.getAsInt());
                    times.add(0);
                }
            }
            //A sequence that is just 0..n-1 folds back into per-frame times;
            //anything else is kept as its own order.
            boolean linear = order.size() == doc.frames.size();
            for (int i = 0; linear && i < order.size(); i++) {
                linear = order.get(i) == i;
            }
            if (linear) {
                for (int i = 0; i < times.size(); i++) {
                    doc.frameTimes.set(i, times.get(i));
                }
            } else {
                doc.order = order;
                doc.orderTimes = times;
            }
        }
        return doc;
    }

    /** Reads `png` and, if present, its sidecar named `png` plus `.mcmeta`. */
    public static TexDoc read(Path png) throws IOException {
        // The sidecar name is the full file name plus ".mcmeta", so "a.png" pairs with
        // "a.png.mcmeta".
        Path meta = png.resolveSibling(png.getFileName() + ".mcmeta");
        return read(Files.readAllBytes(png), Files.exists(meta) ? Files.readAllBytes(meta) : null);
    }

    public boolean animated() {
        return frames.size() > 1;
    }

    public int[] frame() {
        // Clamped so a stale `current` after frames shrink still returns a frame.
        return frames.get(Math.max(0, Math.min(current, frames.size() - 1)));
    }

    public void save(Path png) throws IOException {
        Files.createDirectories(png.getParent());
        BufferedImage image = new BufferedImage(width, height * frames.size(), BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < frames.size(); i++) {
            image.setRGB(0, i * height, width, height, frames.get(i), 0, width);
        }
        // Written to a sibling temp file and moved over, so a failed encode leaves the previous
        // PNG in place.
        Path tmp = png.resolveSibling(png.getFileName() + ".tmp");
        javax.imageio.ImageIO.write(image, "png", tmp.toFile());
        Files.move(tmp, png, java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        Path metaFile = png.resolveSibling(png.getFileName() + ".mcmeta");
        // Working on a copy keeps unknown sidecar keys for the next save while leaving `meta`
        // untouched.
        JsonObject out = meta.deepCopy();
        if (animated()) {
            JsonObject animation = out.has("animation") && out.get("animation").isJsonObject()
                    ? out.getAsJsonObject("animation") : new JsonObject();
            //The frame size is only written when the frame is not square.
            animation.remove("width");
            animation.remove("height");
            if (width != height) {
                animation.addProperty("width", width);
                animation.addProperty("height", height);
            }
            animation.addProperty("frametime", frametime);
            if (interpolate) {
                animation.addProperty("interpolate", true);
            } else {
                animation.remove("interpolate");
            }
            animation.remove("frames");
            if (order != null) {
                //A custom sequence is written slot by slot with its own times.
                JsonArray list = new JsonArray();
                for (int i = 0; i < order.size(); i++) {
                    int t = orderTimes != null && i < orderTimes.size() ? orderTimes.get(i) : 0;
                    list.add(frameRef(order.get(i), t));
                }
                animation.add("frames", list);
            } else if (frameTimes.stream().anyMatch(time -> time > 0)) {
                JsonArray list = new JsonArray();
                for (int i = 0; i < frames.size(); i++) {
                    list.add(frameRef(i, frameTimes.get(i)));
                }
                animation.add("frames", list);
            }
            out.add("animation", animation);
        } else {
            out.remove("animation");
        }
        // A sidecar is written only if some key is left; an empty one is deleted if this document
        // came from an animated file or one exists.
        if (out.size() > 0) {
            Files.writeString(metaFile, GSON.toJson(out), StandardCharsets.UTF_8);
        } else if (animatedOnDisk || Files.exists(metaFile)) {
            Files.deleteIfExists(metaFile);
        }
        // Recorded after writing so the next save knows whether a stale sidecar may need deleting.
        animatedOnDisk = animated();
        dirty = false;
    }

    /** Writes a single frame as its own PNG, without a sidecar. */
    public void exportFrame(int index, Path png) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, frames.get(index), 0, width);
        javax.imageio.ImageIO.write(image, "png", png.toFile());
    }

    public void exportAll(Path png) throws IOException {
        // Writes through save() but restores the dirty and on-disk flags, so exporting elsewhere
        // does not count as saving this document.
        boolean wasDirty = dirty;
        boolean wasAnimated = animatedOnDisk;
        save(png);
        dirty = wasDirty;
        animatedOnDisk = wasAnimated;
    }


    /** Bare index when the frame uses the global time, the object only when it sets its own. */
    private static JsonElement frameRef(int index, int time) {
        if (time <= 0) {
            return new JsonPrimitive(index);
        }
        JsonObject f = new JsonObject();
        f.addProperty("index", index);
        f.addProperty("time", time);
        return f;
    }

    /** Where the animation sits at `ticks`: playback slot blending slot+1 by the returned fraction. */
    public float[] frameAt(double ticks) {
        //[frameA, frameB, progress], walking the resolved sequence.
        int count = order != null ? order.size() : frames.size();
        // A single slot always resolves to frame 0 with no blend.
        if (count <= 1) {
            return new float[]{0, 0, 0};
        }
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += timeOf(i);
        }
        // Slot times are at least 1, so total is positive for two or more slots. Example: times
        // 2,3 give total 5; ticks 6 wraps to 1, landing in slot 0 at progress 0.5.
        double t = ticks % Math.max(1, total);
        for (int i = 0; i < count; i++) {
            int time = timeOf(i);
            if (t < time) {
                // Sequence entries may name frames that no longer exist, so both ends are clamped.
                int index = order != null ? order.get(i) : i;
                int next = order != null ? order.get((i + 1) % count) : (i + 1) % count;
                return new float[]{clampFrame(index), clampFrame(next), (float) (t / time)};
            }
            t -= time;
        }
        return new float[]{0, 0, 0};
    }

    /** Clamps a sequence index to an existing frame. */
    private int clampFrame(int i) {
        return Math.max(0, Math.min(frames.size() - 1, i));
    }


    /** How long playback slot `playIndex` holds, on whichever table numbers it. */
    private int timeOf(int playIndex) {
        int t;
        if (order != null) {
            t = orderTimes != null && playIndex < orderTimes.size() ? orderTimes.get(playIndex) : 0;
        } else {
            t = frameTimes.get(playIndex);
        }
        // A slot's own time wins when positive, otherwise the global frametime, never below 1.
        return Math.max(1, t > 0 ? t : frametime);
    }

    /** The blended pixels at `ticks`. */
    public int[] pixelsAt(double ticks) {
        float[] f = frameAt(ticks);
        int[] a = frames.get((int) f[0]);
        // Without interpolation, or when both ends are the same frame, the stored array itself is
        // returned rather than a copy.
        if (!interpolate || f[0] == f[1]) {
            return a;
        }
        int[] b = frames.get((int) f[1]);
        int[] out = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = PixelOps.lerp(a[i], b[i], f[2]);
        }
        return out;
    }


    public void addFrame(boolean duplicate) {
        checkpoint(duplicate ? "Duplicate frame" : "New frame");
        int[] frame = duplicate ? frame().clone() : new int[width * height];
        // The new frame goes right after the current one and becomes current.
        frames.add(current + 1, frame);
        frameTimes.add(current + 1, 0);
        current++;
        // Any structural edit drops a custom sequence, since its indices would point at shifted
        // frames.
        order = null;
        changed();
    }


    public void deleteFrame() {
        if (frames.size() <= 1) {
            return;
        }
        checkpoint("Delete frame");
        frames.remove(current);
        frameTimes.remove(current);
        // Deleting the last frame moves `current` back onto the new last frame.
        current = Math.min(current, frames.size() - 1);
        order = null;
        changed();
    }


    public void moveFrame(int by) {
        int to = current + by;
        if (to < 0 || to >= frames.size()) {
            return;
        }
        checkpoint("Move frame");
        frames.add(to, frames.remove(current));
        frameTimes.add(to, frameTimes.remove(current));
        current = to;
        order = null;
        changed();
    }

    /** Every frame, so the strip keeps one cell size. */
    public void resize(int nw, int nh, boolean scale) {
        checkpoint("Resize");
        for (int i = 0; i < frames.size(); i++) {
            int[] src = frames.get(i);
            if (scale) {
                frames.set(i, PixelOps.resample(src, width, height, nw, nh));
            } else {
                int[] out = new int[nw * nh];
                // Without scaling, the canvas is cropped or padded at the top-left; new area is
                // transparent zero.
                for (int y = 0; y < Math.min(height, nh); y++) {
                    System.arraycopy(src, y * width, out, y * nw, Math.min(width, nw));
                }
                frames.set(i, out);
            }
        }
        width = nw;
        height = nh;
        // The mask's size matched the old canvas, so it is dropped.
        selection = null;
        changed();
    }

    public void checkpoint(String label) {
        List<int[]> copy = new ArrayList<>();
        for (int[] f : frames) {
            copy.add(f.clone());
        }
        // Order, order times, frametime and interpolation are not part of a snapshot; undo
        // restores only pixels, frame times, size, selection and current.
        undo.push(new Snapshot(width, height, copy, new ArrayList<>(frameTimes),
                selection == null ? null : selection.clone(), current, label));
        // A new edit discards the redo branch.
        redo.clear();
        long total = 0;
        for (Snapshot s : undo) {
            total += s.bytes();
        }
        // The oldest snapshots go first, but at least two are always kept even if they exceed the
        // 48 MiB budget or the 200-entry cap.
        while (undo.size() > 2 && (total > UNDO_BUDGET_BYTES || undo.size() > 200)) {
            total -= undo.removeLast().bytes();
        }
    }

    public void changed() {
        dirty = true;
        revision++;
    }

    public String undo() {
        return swap(undo, redo);
    }

    public String redo() {
        return swap(redo, undo);
    }

    private String swap(Deque<Snapshot> from, Deque<Snapshot> to) {
        if (from.isEmpty()) {
            return null;
        }
        // The present state is pushed to the other stack under the popped label, so undo and redo
        // mirror each other.
        Snapshot s = from.pop();
        List<int[]> copy = new ArrayList<>();
        for (int[] f : frames) {
            copy.add(f.clone());
        }
        to.push(new Snapshot(width, height, copy, new ArrayList<>(frameTimes),
                selection == null ? null : selection.clone(), current, s.label()));
        width = s.width();
        height = s.height();
        frames.clear();
        // Snapshot arrays are installed directly; the copy taken at checkpoint is what keeps them
        // apart from later edits.
        frames.addAll(s.frames());
        frameTimes.clear();
        frameTimes.addAll(s.times());
        selection = s.selection();
        current = Math.min(s.current(), frames.size() - 1);
        changed();
        return s.label();
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public int undoCount() {
        return undo.size();
    }

    public int redoCount() {
        return redo.size();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }
}
