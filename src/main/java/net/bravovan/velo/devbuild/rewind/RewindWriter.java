package net.bravovan.velo.devbuild.rewind;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.LoggerFactory;

/**
 * Writes a Rewind recording to disk. The game thread only enqueues; this thread
 * drains the queue, deflates each part (level 1, sync-flushed), rolls segments
 * and seals the final {@code .vrewind} zip. The queue is unbounded so callers
 * never block; {@link #bytes()} reports the compressed output written so far.
 *
 * <p>Segments are flushed every {@link #CHECKPOINT_TICKS} ticks, so a part folder
 * left behind by a crash still holds the data up to its last flush;
 * {@link #recover} turns such folders into recordings.
 */
@Environment(EnvType.CLIENT)
public final class RewindWriter extends Thread {
    /**
     * Version number written into meta.json as "format"; both finish and recovery stamp it.
     */
    public static final int FORMAT = 1;
    /**
     * Frame type bytes written at the start of each frame inside a part; recovery reads F_TICK and
     * F_SNAPSHOT_END back.
     */
    public static final int F_PACKET = 1;
    public static final int F_TICK = 2;
    public static final int F_SNAPSHOT_END = 3;
    public static final int F_AUDIO = 4;
    /**
     * Queue entry kinds, internal to the writer thread and never written to disk.
     */
    private static final int K_CONFIG = 1, K_PACKET = 2, K_TICK = 3, K_SNAP_END = 4, K_SEGMENT = 5, K_END_SEGMENT = 6, K_AUDIO = 7, K_FINISH = 8, K_NEW_CONFIG = 9, K_THUMB = 10, K_HEAD = 11;
    /**
     * A segment is sync-flushed after this many ticks, which bounds how much a crash can lose.
     */
    private static final int CHECKPOINT_TICKS = 100;

    /** Encodes one packet and hands the bytes to {@code out}; runs on the writer thread. */
    @Environment(EnvType.CLIENT)
    public interface Encoder { void encode(Object packet, Object direction, Consumer<byte[]> out); }

    /** Queued work item: for K_FINISH {@code direction} is the completion callback;
     *  for K_AUDIO {@code extra} holds the audio format and position. */
    @Environment(EnvType.CLIENT)
    private record Entry(int kind, Object packet, Object direction, Object extra) {}

    private final LinkedBlockingQueue<Entry> queue = new LinkedBlockingQueue<>();
    private final Encoder encoder;
    private final Path dir, target;
    private volatile boolean failed;
    private volatile String error;

    /**
     * Touched only by the writer thread; config is null once the first segment begins, until a new
     * config is opened.
     */
    private DataOutputStream config, segment;
    private final Map<String, DataOutputStream> tracks = new HashMap<>();
    /**
     * Starts at -1 so the first beginSegment writes seg-0.bin.
     */
    private int segmentIndex = -1, configIndex;
    private final List<String> segmentInfo = new ArrayList<>();
    private int segmentTicks;
    private final List<Integer> segmentLengths = new ArrayList<>();

    /**
     * Written only by the writer thread and read from other threads without a lock, so live status
     * may lag slightly.
     */
    private long packets, bytes;
    private int ticks;
    private int sinceCheckpoint;

    /** Latest head metadata, used as the meta when {@link #finish} gets none. */
    private volatile String head = "";

    /**
     * Stored at once for finish and also queued, so head.json on disk tracks it for recovery.
     */
    public void head(String meta) { this.head = meta; queue.add(new Entry(K_HEAD, meta, null, null)); }

    /** Finishes the recording and waits up to {@code timeoutMs} for the sealed
     *  file; {@code null} on timeout or failure. */
    public Path finishBlocking(String meta, long timeoutMs) {
        CompletableFuture<Path> done = new CompletableFuture<>();
        // Passing done::complete means both success and failure complete the future, failure with
        // null.
        finish(meta, done::complete);
        try { return done.get(timeoutMs, TimeUnit.MILLISECONDS); }
        catch (Exception e) { return null; }
    }
    /**
     * Guards finish against a second call; the flag is set outside a lock, so two racing callers
     * could both get past it.
     */
    private volatile boolean finishing;

    /** Lock on the part folder, so recovery skips a folder that is still being written. */
    private final FileChannel lockChannel;
    private final FileLock lock;
    private final Thread shutdownHook;

    public RewindWriter(Path target, Encoder encoder) throws IOException {
        super("Velo Rewind writer");
        setDaemon(true);
        setPriority(Thread.NORM_PRIORITY - 1);
        this.target = target;
        this.encoder = encoder;
        // Example: "run.vrewind" gives the part folder ".run.rewind-tmp" next to the target.
        String name = target.getFileName().toString().replaceFirst("\\.vrewind$", "");
        this.dir = target.resolveSibling("." + name + ".rewind-tmp");
        Files.createDirectories(dir);
        this.lockChannel = FileChannel.open(dir.resolve(".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // Null when another process already holds the lock; the writer still carries on.
        this.lock = lockChannel.tryLock();
        this.config = open(dir.resolve("config-0.bin"));
        // On JVM shutdown, seal an unfinished recording with a bounded wait.
        shutdownHook = new Thread(() -> {
            // Skipped once finish has been called or the thread has ended; endSegment is queued
            // first so the open segment gets its ticks recorded.
            if (!finishing && isAlive()) { endSegment(); finishBlocking(null, 10_000L); }
        }, "Velo Rewind shutdown save");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    // ---- game-thread API: enqueue only -----------------------------------

    public void config(Object packet, Object direction) { queue.add(new Entry(K_CONFIG, packet, direction, null)); }
    public void packet(Object packet, Object direction) { queue.add(new Entry(K_PACKET, packet, direction, null)); }
    public void tick() { queue.add(new Entry(K_TICK, null, null, null)); }
    public void snapshotEnd() { queue.add(new Entry(K_SNAP_END, null, null, null)); }
    public void newConfig() { queue.add(new Entry(K_NEW_CONFIG, null, null, null)); }
    public void thumbnail(byte[] png, String name) { queue.add(new Entry(K_THUMB, png, name, null)); }
    public void beginSegment() { queue.add(new Entry(K_SEGMENT, null, null, null)); }
    public void endSegment() { queue.add(new Entry(K_END_SEGMENT, null, null, null)); }
    public void audio(String stream, short[] mono16, int channels, int sampleRate, float vx, float vy, float vz) {
        // Channels and sample rate travel as floats in extra and are cast back to byte and int
        // when written.
        queue.add(new Entry(K_AUDIO, mono16, stream, new float[]{channels, sampleRate, vx, vy, vz}));
    }
    /** Finalises the recording; {@code done} receives the sealed zip path, or {@code null} if writing failed. */
    public void finish(String meta, Consumer<Path> done) { if (finishing) return; finishing = true; queue.add(new Entry(K_FINISH, meta == null ? head : meta, done, null)); }

    // ---- live status ------------------------------------------------------
    public int ticks() { return ticks; }
    public long packets() { return packets; }
    public long bytes() { return bytes; }
    public String error() { return error; }

    // ---- background drain -------------------------------------------------

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        while (true) {
            Entry e;
            // Interruption stops the thread without sealing, leaving the part folder for recovery.
            try { e = queue.take(); } catch (InterruptedException ex) { return; }
            try {
                if (handle(e)) return;
            } catch (Throwable t) {
                // Only the first failure is logged and kept in error; the loop then goes on
                // draining entries.
                if (!failed) {
                    failed = true;
                    error = t.toString();
                    LoggerFactory.getLogger("Velo Rewind").warn("Rewind writer failed", t);
                }
                // A failed finish still answers its caller, with null.
                if (e.kind == K_FINISH) { ((Consumer<Path>) e.direction).accept(null); return; }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean handle(Entry e) throws IOException {
        switch (e.kind) {
            // Config packets that arrive after a segment has begun are dropped until newConfig
            // opens a fresh config file.
            case K_CONFIG -> { if (config != null) encoder.encode(e.packet, e.direction, b -> frame(config, F_PACKET, b)); }
            // Packets with no open segment are dropped; a packet counts only once the encoder
            // hands bytes back.
            case K_PACKET -> { if (segment != null) encoder.encode(e.packet, e.direction, b -> { frame(segment, F_PACKET, b); packets++; }); }
            case K_TICK -> {
                if (segment != null) {
                    frame(segment, F_TICK, null);
                    segmentTicks++;
                    ticks++;
                    if (++sinceCheckpoint >= CHECKPOINT_TICKS) {
                        sinceCheckpoint = 0;
                        segment.flush();   // checkpoint: sync-flush so a crash keeps the data so far
                    }
                }
            }
            case K_SNAP_END -> { if (segment != null) frame(segment, F_SNAPSHOT_END, null); }
            case K_SEGMENT -> {
                // Starting a segment closes the current config, so later config packets need
                // newConfig first.
                closeSegment();
                if (config != null) { config.close(); config = null; }
                segmentIndex++;
                segmentTicks = 0;
                segment = open(dir.resolve("seg-" + segmentIndex + ".bin"));
                // Journal of which config each segment uses, read by recovery.
                Files.writeString(dir.resolve("segments.log"),
                        "seg-" + segmentIndex + " " + configIndex + "\n",
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
            case K_END_SEGMENT -> closeSegment();
            case K_NEW_CONFIG -> {
                // The next segment is logged under the new configIndex.
                closeSegment();
                if (config != null) config.close();
                configIndex++;
                config = open(dir.resolve("config-" + configIndex + ".bin"));
            }
            case K_THUMB -> Files.write(dir.resolve((String) e.direction), (byte[]) e.packet);
            case K_AUDIO -> {
                String stream = (String) e.direction;
                DataOutputStream out = tracks.get(stream);
                if (out == null) {
                    // Characters outside letters, digits and '-' become '_'; two stream names that
                    // map to the same file name get separate streams over the same path.
                    out = open(dir.resolve("audio-" + stream.replaceAll("[^a-zA-Z0-9-]", "_") + ".bin"));
                    tracks.put(stream, out);
                }
                short[] pcm = (short[]) e.packet;
                float[] fmt = (float[]) e.extra;
                // 21 header bytes: tick int 4, channels byte 1, sample rate int 4, three float
                // positions 12; then 2 bytes per sample.
                ByteBuffer meta = ByteBuffer.allocate(21 + pcm.length * 2);
                // The tick stamp is the global tick count, not the count within the segment.
                meta.putInt(ticks).put((byte) (int) fmt[0]).putInt((int) fmt[1]).putFloat(fmt[2]).putFloat(fmt[3]).putFloat(fmt[4]);
                for (short s : pcm) meta.putShort(s);
                frame(out, F_AUDIO, meta.array());
            }
            case K_FINISH -> {
                // Parts are closed first so their deflate streams finish before meta.json and the
                // zip are written.
                closeSegment();
                if (config != null) { config.close(); config = null; }
                for (DataOutputStream out : tracks.values()) out.close();
                tracks.clear();
                String fields = String.valueOf(e.packet);
                String meta = "{\"format\": " + FORMAT + ", \"ticks\": " + ticks + ", \"packets\": " + packets
                        + ", \"segments\": " + segmentInfo + (fields.isBlank() ? "" : ", " + fields) + "}";
                Files.writeString(dir.resolve("meta.json"), meta, StandardCharsets.UTF_8);
                // Release the lock before zipping, which deletes the folder.
                releaseLock();
                // The shutdown hook is removed only after a successful zip, so a failure here
                // leaves it registered.
                zip(dir, target);
                try { Runtime.getRuntime().removeShutdownHook(shutdownHook); }
                catch (IllegalStateException ignored) { /* JVM shutdown already running */ }
                ((Consumer<Path>) e.direction).accept(target);
                return true;
            }
            case K_HEAD -> Files.writeString(dir.resolve("head.json"), (String) e.packet, StandardCharsets.UTF_8);
            default -> { }
        }
        return false;
    }

    private void closeSegment() throws IOException {
        if (segment != null) {
            segment.close();
            segment = null;
            // segmentLengths gets a value but is never read in this class.
            segmentLengths.add(segmentTicks);
            segmentInfo.add("{\"file\": \"seg-" + segmentIndex + ".bin\", \"config\": " + configIndex
                    + ", \"ticks\": " + segmentTicks + "}");
        }
    }

    /** Opens a part as a deflate stream (level 1, sync flush).
     *  {@code bytes} counts the compressed output written to disk. */
    private DataOutputStream open(Path file) throws IOException {
        // Counts bytes going into the buffer, which are deflate output, so bytes() can run ahead
        // of what is on disk by up to 64 KiB.
        OutputStream raw = new BufferedOutputStream(Files.newOutputStream(file), 64 * 1024) {
            @Override public synchronized void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                bytes += len;
            }
            @Override public synchronized void write(int b) throws IOException {
                super.write(b);
                bytes++;
            }
        };
        // syncFlush=true makes flush() emit a sync block, so a part cut off after a checkpoint can
        // still be inflated up to that point.
        DeflaterOutputStream deflate = new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_SPEED), 64 * 1024, true);
        // The outer buffer has to be flushed along with deflate; DataOutputStream.flush cascades
        // down to both.
        return new DataOutputStream(new BufferedOutputStream(deflate, 64 * 1024));
    }

    /** Writes a frame: type byte, then for body-carrying types a varint length and the body. */
    private static void frame(DataOutputStream out, int kind, byte[] payload) {
        try {
            out.writeByte(kind);
            // Tick and snapshot-end frames are a single type byte with no length.
            if (kind == F_TICK || kind == F_SNAPSHOT_END) return;
            int len = payload.length;
            // LEB128-style varint: 7 bits per byte, low bits first, high bit set on continuation
            // bytes. Example: 300 becomes 0xAC 0x02.
            while ((len & ~0x7F) != 0) { out.writeByte((len & 0x7F) | 0x80); len >>>= 7; }
            out.writeByte(len);
            out.write(payload);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Releases the folder lock; errors are ignored. */
    private void releaseLock() {
        try {
            if (lock != null) lock.release();
            lockChannel.close();
        } catch (IOException ignored) { }
    }

    // ---- assembly ---------------------------------------------------------

    /** Zips the parts (already deflated, so level 0), moves the zip into place and deletes the folder. */
    private static void zip(Path dir, Path target) throws IOException {
        Path part = target.resolveSibling(target.getFileName() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(part), 64 * 1024));
             Stream<Path> files = Files.list(dir)) {
            // Parts are already deflated, so stored entries avoid compressing them twice.
            zip.setLevel(Deflater.NO_COMPRESSION);
            // Sorted to give a stable entry order.
            for (Path f : files.sorted().toList()) {
                String n = f.getFileName().toString();
                // Lock, live head and journal are not part of the recording.
                if (n.equals(".lock") || n.equals("head.json") || n.equals("segments.log")) continue;
                zip.putNextEntry(new ZipEntry(n));
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
        // Built as ".part" and then moved, so an interrupted zip never replaces an existing
        // target.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes files before the folders that hold them.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    /** Turns every leftover part folder in {@code folder} into a recovered
     *  {@code .vrewind}; folders still locked by a writer are skipped.
     *  Returns the recovered files. */
    public static List<Path> recover(Path folder) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(folder)) return out;
        List<Path> dirs;
        try (Stream<Path> s = Files.list(folder)) {
            // Only folders ending in ".rewind-tmp" count as part folders.
            dirs = s.filter(p -> Files.isDirectory(p) && p.getFileName().toString().endsWith(".rewind-tmp")).toList();
        } catch (IOException e) {
            return out;
        }
        for (Path dir : dirs) {
            try {
                Path recovered = recoverOne(folder, dir);
                if (recovered != null) out.add(recovered);
            } catch (Exception e) {
                LoggerFactory.getLogger("Velo Rewind").warn("Velo Rewind couldn't recover {}", dir.getFileName(), e);
            }
        }
        return out;
    }

    /** Recovers one part folder; returns the sealed file, or {@code null} when
     *  the folder is still locked or nothing of it survived. */
    private static Path recoverOne(Path folder, Path dir) throws IOException {
        {
            // Skip a folder whose writer still holds the lock.
            try (FileChannel ch = FileChannel.open(
                    dir.resolve(".lock"), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE)) {
                // tryLock returns null when another process holds the lock.
                FileLock guard = ch.tryLock();
                if (guard == null) return null;
                guard.release();
            } catch (OverlappingFileLockException keep) {
                // The JVM throws this when a channel in the same process already holds an
                // overlapping lock.
                return null;   // held by THIS process — a live recording
            }
            {
                // Map each segment to its config from the journal.
                Map<Integer, Integer> configOf = new HashMap<>();
                Path log = dir.resolve("segments.log");
                if (Files.exists(log))
                    for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                        // Badly formed journal lines are skipped; a non-numeric id after "seg-"
                        // throws and aborts recovery of the folder.
                        String[] parts = line.trim().split(" ");
                        if (parts.length == 2 && parts[0].startsWith("seg-"))
                            configOf.put(Integer.parseInt(parts[0].substring(4)), Integer.parseInt(parts[1]));
                    }
                // Keep the contiguous seg-N run up to the first segment that has
                // no snapshot end or no ticks.
                List<String> segs = new ArrayList<>();
                int total = 0;
                // Stops at the first missing index, so segments after a gap are never considered.
                for (int i = 0; Files.exists(dir.resolve("seg-" + i + ".bin")); i++) {
                    int segTicks = 0;
                    boolean live = false;
                    try (RewindReader.Frames frames = new RewindReader.Frames(Files.newInputStream(dir.resolve("seg-" + i + ".bin")))) {
                        RewindReader.Frame fr;
                        while ((fr = frames.next()) != null) {
                            if (fr.type() == F_SNAPSHOT_END) { live = true; continue; }
                            if (fr.type() == F_TICK) segTicks++;
                        }
                    } catch (IOException ignored) { /* torn deflate stream — end of the part */ }
                    // A segment without a snapshot end cannot be replayed, so it and everything
                    // after it are dropped.
                    if (!live || segTicks == 0) break;
                    segs.add("{\"file\": \"seg-" + i + ".bin\", \"config\": "
                            + configOf.getOrDefault(i, 0) + ", \"ticks\": " + segTicks + "}");
                    total += segTicks;
                }
                // Example: ".run.rewind-tmp" gives "run".
                String name = dir.getFileName().toString().replaceFirst("^\\.", "").replaceFirst("\\.rewind-tmp$", "");
                if (segs.isEmpty()) {
                    // Nothing usable: delete the folder.
                    try (Stream<Path> walk = Files.walk(dir)) {
                        for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
                    }
                    return null;
                }
                // Drop the unusable later segments.
                for (int i = segs.size(); Files.exists(dir.resolve("seg-" + i + ".bin")); i++)
                    Files.delete(dir.resolve("seg-" + i + ".bin"));
                String head = Files.exists(dir.resolve("head.json"))
                        ? Files.readString(dir.resolve("head.json"), StandardCharsets.UTF_8) : "";
                String meta = "{\"format\": " + FORMAT + ", \"ticks\": " + total
                        + ", \"recovered\": true, \"segments\": " + segs
                        + (head.isBlank() ? "" : ", " + head) + "}";
                Files.writeString(dir.resolve("meta.json"), meta, StandardCharsets.UTF_8);
                Path target = folder.resolve(name + " (recovered).vrewind");
                // Counting starts at 2, giving "(recovered)", then "(recovered 2)", and so on.
                for (int n = 2; Files.exists(target); n++) target = folder.resolve(name + " (recovered " + n + ").vrewind");
                zip(dir, target);
                LoggerFactory.getLogger("Velo Rewind").info("Velo Rewind recovered an unfinished recording: {} ({} ticks)", target.getFileName(), total);
                return target;
            }
        }
    }
}
