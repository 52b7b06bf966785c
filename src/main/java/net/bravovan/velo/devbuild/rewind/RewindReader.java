package net.bravovan.velo.devbuild.rewind;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Reads a .vrewind file: exposes its meta, entry names and segment count, and
 * opens frame streams over individual entries.
 */
@Environment(EnvType.CLIENT)
public final class RewindReader implements AutoCloseable {
    private final ZipFile zip;

    public RewindReader(Path file) throws IOException {
        this.zip = new ZipFile(file.toFile());
    }

    /** The recording metadata JSON. */
    public String meta() throws IOException {
        ZipEntry e = zip.getEntry("meta.json");
        if (e == null) {
            // A missing meta entry reads as an empty JSON object rather than null, so callers can
            // always parse the result.
            return "{}";
        }
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public List<String> names() {
        List<String> out = new ArrayList<>();
        zip.stream().forEach(e -> out.add(e.getName()));
        return out;
    }

    /** Number of data segments present. */
    public int segments() {
        int n = 0;
        // Counting stops at the first missing index, so segments after a gap are not counted even
        // if present.
        while (zip.getEntry("seg-" + n + ".bin") != null) {
            n++;
        }
        return n;
    }

    /**
     * Opens a frame reader over one segment entry, or null when absent.
     */
    public Frames open(String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        // The returned Frames owns the entry stream and must be closed by the caller; closing this
        // reader closes the zip under it.
        return e == null ? null : new Frames(zip.getInputStream(e));
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }

    /** One contained recording frame. */
    @Environment(EnvType.CLIENT)
    public record Frame(int type, byte[] body) {}

    /**
     * A forward-only iterator over a segment's frames via an {@link
     * InflaterInputStream} layered on the zip stream.
     */
    @Environment(EnvType.CLIENT)
    public static final class Frames implements AutoCloseable {
        private final DataInputStream in;

        public Frames(InputStream raw) {
            Inflater inflater = new Inflater();
            InflaterInputStream zz =
                    new InflaterInputStream(raw, inflater, 64 * 1024);
            this.in = new DataInputStream(new BufferedInputStream(zz, 64 * 1024));
        }

        /**
         * The next frame, or null at end of data, on a truncated final frame,
         * or when a frame's declared length is out of range.
         */
        public Frame next() throws IOException {
            final int type;
            try {
                type = in.readUnsignedByte();
            } catch (EOFException | ZipException e) {
                return null;
            }
            // Types 2 and 3 carry no body.
            if (type == 2 || type == 3) {
                return new Frame(type, null);
            }
            // The body length is an unsigned LEB128 varint.
            final int len;
            try {
                int acc = 0;
                int shift = 0;
                for (;;) {
                    int b = in.readUnsignedByte();
                    acc |= (b & 0x7f) << shift;
                    shift += 7;
                    // The cap of 35 bits stops the loop after five bytes, so a run of continuation
                    // bytes cannot loop forever; bits shifted past 31 are lost.
                    if ((b & 0x80) == 0 || shift >= 35) {
                        break;
                    }
                }
                len = acc;
            } catch (EOFException e) {
                return null;
            }
            // A five-byte varint can set the sign bit, giving a negative len; the 64 MiB cap also
            // bounds the allocation below, so bad data yields null rather than a huge array.
            if (len < 0 || len > 64 * 1024 * 1024) {
                return null;
            }
            byte[] body = new byte[len];
            try {
                in.readFully(body);
            } catch (EOFException e) {
                // A truncated final frame.
                return null;
            }
            return new Frame(type, body);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
