/*
 * Builds a Motion-JPEG AVI from a list of frame JPEGs in memory and writes it in one go, and
 * parses such a file back into a Clip. write assembles nested byte streams from the inside out:
 * strl (strh, strf), then hdrl wrapping avih and that list, then movi with one chunk per frame and
 * a matching idx1 entry, then the RIFF body, whose size is written before it. read loads the whole
 * file, checks the RIFF and AVI signatures and lets walk update a one-slot Clip holder as header
 * chunks appear, appending frame chunks as it goes.
 */
package net.bravovan.velo.client.clips;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Motion-JPEG in an AVI file: each frame is one JPEG, so clips are written without an encoder
 * and any player (and {@link #read}) opens them. RIFF layout: hdrl (avih, one video strl with a
 * MJPG BITMAPINFOHEADER), movi with one {@code 00dc} chunk per frame, idx1.
 */
@Environment(EnvType.CLIENT)
public final class MjpegAvi {
    private MjpegAvi() {}

    /** A read clip: the JPEG of each frame, the frame rate and the size. */
    @Environment(EnvType.CLIENT)
    public record Clip(List<byte[]> frames, double fps, int width, int height) {
        public double seconds() {
            // A zero or negative rate gives 0 instead of dividing by zero; 90 frames at 30 fps
            // give 3.0 seconds.
            return fps <= 0 ? 0 : frames.size() / fps;
        }
    }

    public static void write(Path file, List<byte[]> jpegs, double fps, int width, int height) throws IOException {
        // The stream rate is stored as rate/scale with scale 1000, so a fractional rate survives:
        // 29.97 fps becomes 29970/1000.
        int rate = (int) Math.round(fps * 1000);
        int scale = 1000;
        int biggest = 0;
        // The largest frame size goes into both headers as the suggested buffer size; an empty
        // list leaves it 0.
        for (byte[] j : jpegs) biggest = Math.max(biggest, j.length);

        ByteArrayOutputStream strl = new ByteArrayOutputStream();
        chunk(strl, "strh", le(56)
                .put(ascii("vids")).put(ascii("MJPG"))
                .putInt(0).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt(scale).putInt(rate).putInt(0).putInt(jpegs.size())
                .putInt(biggest).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height).array());
        chunk(strl, "strf", le(40)
                .putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .put(ascii("MJPG")).putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0).array());

        ByteArrayOutputStream hdrl = new ByteArrayOutputStream();
        chunk(hdrl, "avih", le(56)
                .putInt((int) Math.round(1_000_000 / fps)).putInt(0).putInt(0).putInt(0x10) // AVIF_HASINDEX
                .putInt(jpegs.size()).putInt(0).putInt(1).putInt(biggest)
                .putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0).array());
        list(hdrl, "strl", strl.toByteArray());

        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        for (byte[] jpeg : jpegs) {
            // The "movi" fourcc sits 4 bytes before the first chunk in the list data, so the first
            // frame gets offset 4.
            int offset = 4 + movi.size(); // from the "movi" fourcc
            chunk(movi, "00dc", jpeg);
            idx.write(ascii("00dc"));
            idx.write(le(12).putInt(0x10).putInt(offset).putInt(jpeg.length).array()); // AVIIF_KEYFRAME
        }

        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        riff.write(ascii("AVI "));
        list(riff, "hdrl", hdrl.toByteArray());
        list(riff, "movi", movi.toByteArray());
        chunk(riff, "idx1", idx.toByteArray());
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(ascii("RIFF"));
            // The RIFF size counts everything after this field: "AVI " plus the hdrl, movi and
            // idx1 parts.
            out.write(le(4).putInt(riff.size()).array());
            riff.writeTo(out);
        }
    }

    public static Clip read(Path file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 12 || !fourcc(b, 0).equals("RIFF") || !fourcc(b, 8).equals("AVI ")) {
            throw new IOException("not an AVI file");
        }
        // A one-element array lets walk swap in new immutable Clip records; all of them share one
        // frames list, so frames added earlier are kept.
        Clip[] found = {new Clip(new ArrayList<>(), 0, 0, 0)};
        // The RIFF size counts from offset 8, so the body ends at 8 + size, clamped to the file
        // length when the file is shorter.
        walk(b, 12, Math.min(b.limit(), 8 + b.getInt(4)), found);
        return found[0];
    }

    /** Walks the chunks in [from, to), descending into LISTs, collecting header values and frames. */
    private static void walk(ByteBuffer b, int from, int to, Clip[] clip) {
        int p = from;
        while (p + 8 <= to) {
            String id = fourcc(b, p);
            int size = b.getInt(p + 4);
            int data = p + 8;
            // A negative or out-of-file size ends the walk quietly, keeping whatever was read so
            // far.
            if (size < 0 || data + size > b.limit()) break;
            Clip c = clip[0];
            switch (id) {
                // LIST data begins with a 4-byte list type, skipped so the children are walked as
                // chunks.
                case "LIST" -> walk(b, data + 4, data + size, clip);
                case "avih" -> {
                    int usPerFrame = b.getInt(data);
                    // The avih frame time applies only while no rate is known; strh comes after
                    // avih, so a valid video strh replaces it.
                    clip[0] = new Clip(c.frames(), c.fps() > 0 || usPerFrame <= 0 ? c.fps() : 1_000_000.0 / usPerFrame,
                            b.getInt(data + 32), b.getInt(data + 36));
                }
                case "strh" -> {
                    int scale = b.getInt(data + 20), rate = b.getInt(data + 24);
                    if (fourcc(b, data).equals("vids") && scale > 0 && rate > 0)
                        clip[0] = new Clip(c.frames(), (double) rate / scale, c.width(), c.height());
                }
                // BITMAPINFOHEADER allows a negative height, so its absolute value is kept.
                case "strf" -> clip[0] = new Clip(c.frames(), c.fps(), b.getInt(data + 4), Math.abs(b.getInt(data + 8)));
                default -> {
                    // Any chunk ending in dc or db counts as a frame, whatever its stream number.
                    if (id.endsWith("dc") || id.endsWith("db")) {
                        byte[] frame = new byte[size];
                        b.get(data, frame);
                        c.frames().add(frame);
                    }
                }
            }
            // Chunks are padded to an even length, so an odd size skips one more byte, matching
            // the padding chunk writes.
            p = data + size + (size & 1);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
        out.write(ascii(id));
        out.write(le(4).putInt(data.length).array());
        out.write(data);
        // The pad byte is not counted in the size field.
        if ((data.length & 1) != 0) out.write(0);
    }

    private static void list(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        out.write(ascii("LIST"));
        // A LIST size covers its 4-byte type plus the data.
        out.write(le(4).putInt(data.length + 4).array());
        out.write(ascii(type));
        out.write(data);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static String fourcc(ByteBuffer b, int at) {
        byte[] id = new byte[4];
        b.get(at, id);
        return new String(id, StandardCharsets.US_ASCII);
    }
}
