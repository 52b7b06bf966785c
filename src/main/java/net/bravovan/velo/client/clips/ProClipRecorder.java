package net.bravovan.velo.client.clips;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.pvp.FightTracker;
import net.bravovan.velo.client.pvp.PvpCompat;

/**
 * The rolling buffer behind **Clips Pro**: rendered frames are piped as raw RGBA into a
 * persistent FFmpeg process that encodes the footage continuously as 1-second MPEG-TS segments.
 * Saving joins the last N seconds with `-c copy`.
 *
 * <p>The render thread only queues a frame copy; a writer thread drains the handoff queue into
 * the pipe (frames are dropped - never the render thread blocked - if the encoder can't keep up).
 * Everything optional: no encoder means no buffer, and the game keeps running.
 */
public final class ProClipRecorder {

    private record Frame(ByteBuffer rgba, int width, int height, long nanos, long slot) {
    }

    private ProClipRecorder() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    // Background-encode budget: half the cores, so background encodes leave room for the game.
    private static final int BACKGROUND_THREADS =
            Math.max(1, Runtime.getRuntime().availableProcessors() / 2);

    private static volatile boolean active;
    private static volatile int fps = 60;
    private static volatile int maxHeight = 1080;
    private static volatile int seconds = 180;
    private static volatile int bitrateKbps = 12000;
    private static volatile boolean compressSaved = true;
    // Sound capture. Desktop = what the PC plays, mic = your voice; desktop defaults on, mic off.
    // Volumes are the per-source gains. The capture itself runs in AudioCapture.
    private static volatile boolean desktopAudio = true;
    private static volatile boolean micAudio;
    private static volatile float desktopVolume = 1.0F;
    private static volatile float micVolume = 1.0F;
    // The background sound process mirroring the video segmenter (AAC .ts segments + CSV index).
    private static Process audioProcess;
    private static AudioCapture audio;
    // Why recording isn't running right now, or a warning; empty when all is well.
    private static volatile String status = "";

    private static Process process;
    private static WritableByteChannel pipe;
    private static Thread writer;
    // Small on purpose: every queued slot is a full-resolution RGBA buffer.
    private static final BlockingQueue<Frame> QUEUE = new ArrayBlockingQueue<>(6);
    private static int encoderWidth;
    private static int encoderHeight;
    // Encoder start time - after 30 s of stable running the failure count resets.
    private static long encoderStartedAt;
    private static long startNanos;
    private static long framesWritten;
    // Render-tick grid: frames are snapped to a fixed fps grid off a stable origin, so each slot
    // is written at most once and skipped slots are padded with copies.
    private static long gridOrigin;
    private static int gridFps;
    private static long lastSlot = -1L;
    private static long baseSlot;
    private static volatile boolean starting;
    // Set when the sound settings change; the writer restarts the encoder on its own thread.
    private static volatile boolean audioChanged;
    // Consecutive encoder deaths, and the earliest moment a restart may be attempted again.
    private static int failures;
    private static long retryAt;

    /**
     * Apply the sound settings. Changing them restarts the encoder - the audio inputs are fixed
     * when the encoding process starts.
     */
    public static void configureAudio(boolean desktop, float desktopVol, boolean mic, float micVol) {
        boolean changed = desktop != desktopAudio || mic != micAudio
                || desktopVol != desktopVolume || micVol != micVolume;
        desktopAudio = desktop;
        micAudio = mic;
        desktopVolume = desktopVol;
        micVolume = micVol;
        // New audio settings take effect on the next encoder start, which the writer begins with
        // the next frame.
        if (changed && active) {
            audioChanged = true;
        }
    }

    public static void configure(boolean enabled, int framesPerSecond, int height, int bufferSeconds,
                                 int kbps, boolean compress) {
        // Only the encoder-shaping settings force a restart; the compress flag applies on the next
        // save.
        boolean restart = enabled && active && (framesPerSecond != fps
                || height != maxHeight || bufferSeconds != seconds || kbps != bitrateKbps);
        fps = framesPerSecond;
        maxHeight = height;
        // The buffer length is clamped to 30 to 300 seconds; the compare above uses the raw value,
        // so an out-of-range setting can restart the encoder without changing anything.
        seconds = Math.max(30, Math.min(300, bufferSeconds));
        bitrateKbps = kbps;
        compressSaved = compress;
        if (!enabled) {
            active = false;
            stopEncoder();
            return;
        }
        if (restart) {
            stopEncoder(); // the next frame restarts the pipeline at the new settings
        }
        if (!active) {
            active = true;
            gridOrigin = 0;
            failures = 0;
            retryAt = 0;
            // The probe is reset before ensure so a new attempt looks for the binary again instead
            // of reusing an earlier failure.
            FfmpegTool.resetProbe(); // re-trying after a failed download must look again first
            FfmpegTool.ensure(problem -> status = problem == null ? "" : problem);
        }
    }

    public static boolean active() {
        return active;
    }

    public static String status() {
        return FfmpegTool.downloading() ? "Downloading FFmpeg for Clips Pro..." : status;
    }

    public static java.nio.file.Path bufferDir() {
        return ClipRecorder.clipsDir().resolve(".buffer");
    }

    public static double bufferedSeconds() {
        // Zero while no encoder runs; otherwise the time since the first frame, never more than
        // the buffer length.
        return process == null || !process.isAlive() ? 0
                : Math.min(seconds, (System.nanoTime() - startNanos) / 1_000_000_000.0);
    }

    /** The post-frame hook: queue a copy of this frame for the encoder. */
    static void onFrameRendered() {
        if (!active || FfmpegTool.binary() == null || PvpCompat.localPlayer() == null) {
            return;
        }
        long now = System.nanoTime();
        int rate = fps;
        // The grid restarts whenever the rate changes, so slot numbers from the old rate are never
        // compared against the new one; lastSlot resets with it so the first frame on the new grid
        // is always taken.
        if (gridOrigin == 0 || gridFps != rate) {
            gridOrigin = now;
            gridFps = rate;
            lastSlot = -1;
        }
        // Slot index on the fixed fps grid: at 60 fps, a frame 0.5 s after the origin lands in
        // slot 30. A gap between consecutive slots means skipped grid positions, which the writer
        // pads later.
        long slot = (now - gridOrigin) * rate / 1_000_000_000L;
        // Render frames faster than the target rate share a slot; only the first one in each slot
        // is copied, so the encoder never gets more than fps frames per second.
        if (slot <= lastSlot) {
            return; // still on the same fps grid slot - skip the copy
        }
        lastSlot = slot;
        try {
            long shownAt = now;
            long frameSlot = slot;
            FrameGrabber.grab((rgba, width, height) -> {
                if (!QUEUE.offer(new Frame(rgba, width, height, shownAt, frameSlot))) {
                    FrameGrabber.release(rgba); // encoder busy - drop the frame, keep the game smooth
                }
            }, maxHeight);
        } catch (Throwable t) {
            // An unexpected failure in the capture path stops recording.
            BravoVan.LOGGER.warn("Clips Pro stopped: frame capture failed", t);
            // Only clearing active is needed: the writer loop sees it, exits, and stops the
            // encoder on its own thread.
            active = false;
        }
        // The starting flag stops a second writer from being spawned in the window before the new
        // thread runs and clears it.
        if (writer == null && !starting) {
            starting = true;
            writer = Thread.ofPlatform().daemon().name("velo-clips-pro").priority(Thread.NORM_PRIORITY - 1)
                    .start(ProClipRecorder::writeLoop);
        }
    }

    /**
     * The writer thread: starts the encoder lazily (off-thread, and again after a resize) and pipes
     * the frames through.
     */
    private static void writeLoop() {
        starting = false;
        try {
            while (active) {
                Frame frame = QUEUE.poll(500, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    continue;
                }
                try {
                    if (audioChanged || process == null || !process.isAlive() || frame.width() != encoderWidth
                            || frame.height() != encoderHeight) {
                        // A dead process is counted as a failure before restarting; a plain resize
                        // with a live process goes straight to a fresh encoder without a strike.
                        if (process != null && !process.isAlive()) {
                            encoderFailed("the encoder quit (exit " + process.exitValue() + ")");
                        }
                        // A frame arriving during backoff is released and dropped rather than
                        // held, so the queue keeps draining.
                        if (System.nanoTime() < retryAt || !active) {
                            continue; // encoder recently down - back off before re-spawning
                        }
                        audioChanged = false;
                        startEncoder(frame.width(), frame.height(), frame.nanos());
                        // Slot numbering for padding restarts at the first frame the new encoder
                        // sees, matching framesWritten being reset to zero.
                        baseSlot = frame.slot();
                        if (process == null) {
                            continue; // spawn failed; startEncoder already backed off
                        }
                    } else if (failures > 0 && System.nanoTime() - encoderStartedAt > 30_000_000_000L) {
                        failures = 0; // a stable stretch heals the strike count
                    }
                    // On the fixed grid a slot is due `slot - baseSlot + 1` frames into the stream;
                    // missing frames are padded with copies of this one (at most 8).
                    long due = frame.slot() - baseSlot + 1;
                    // Negative or zero means the stream is already ahead, so nothing is written;
                    // the cap of 8 bounds the catch-up after a long stall so a single frame can't
                    // flood the pipe.
                    int copies = (int) Math.min(8, Math.max(0, due - framesWritten));
                    for (int i = 0; i < copies; i++) {
                        ByteBuffer view = frame.rgba().duplicate();
                        // Only width*height*4 bytes are one RGBA frame; the limit is set
                        // explicitly on a duplicate so the pooled buffer's own position and limit
                        // stay untouched for the next copy.
                        view.position(0).limit(frame.width() * frame.height() * 4);
                        // A channel write may accept fewer bytes than offered, so it loops until
                        // the whole frame is in the pipe.
                        while (view.hasRemaining()) {
                            pipe.write(view);
                        }
                        framesWritten++;
                    }
                } catch (IOException e) {
                    BravoVan.LOGGER.debug("Clips Pro encoder pipe failed", e);
                    encoderFailed(e.getMessage());
                } finally {
                    // Every polled frame returns its buffer to the grabber, whether it was
                    // written, skipped during backoff or failed.
                    FrameGrabber.release(frame.rgba());
                }
            }
        } catch (InterruptedException ignored) {
            // toggled off / game closing
        } finally {
            stopEncoder();
            QUEUE.forEach(f -> FrameGrabber.release(f.rgba()));
            QUEUE.clear();
            writer = null;
        }
    }

    /**
     * The encoder died mid-flight. Restart with an exponential backoff and demote the hardware
     * encoder when it keeps failing; after too many tries in a row, stop for good with a clear
     * reason.
     */
    private static void encoderFailed(String reason) {
        stopEncoder();
        failures++;
        BravoVan.LOGGER.warn("Clips Pro: encoder failure {} ({})", failures, reason);
        // From the second failure in a row, a hardware encoder is demoted so the next start uses
        // the CPU encoder.
        if (failures >= 2) {
            if (FfmpegTool.demoteHardwareEncoder()) {
                status = "The hardware encoder failed - using the CPU encoder";
            }
        }
        if (failures >= 6) {
            // Too many in a row - stop for good.
            active = false;
            status = "Clips Pro stopped: FFmpeg keeps failing on this PC (see clips/.buffer/encoder.log). "
                    + "Turn it off and on to try again.";
            BravoVan.LOGGER.warn("Clips Pro: stopped after {} encoder failures in a row", failures);
            return;
        }
        // Backoff doubles per consecutive failure: 1 s, 2 s, 4 s, 8 s, 16 s for failures 1 to 5.
        // The shift is capped at 6 and the wait at 60 s.
        long waitMs = Math.min(60_000L, 1_000L << Math.min(6, failures - 1));
        retryAt = System.nanoTime() + waitMs * 1_000_000L;
        // An existing message, such as the hardware demotion notice, is kept instead of the retry
        // countdown.
        if (status.isEmpty()) {
            status = "The encoder stopped - trying again in " + (waitMs / 1000) + " s";
        }
    }

    private static synchronized void startEncoder(int width, int height, long nanos) throws IOException {
        stopEncoder();
        Path ffmpeg = FfmpegTool.binary();
        FfmpegTool.Encoder encoder = FfmpegTool.encoder(bitrateKbps);
        if (ffmpeg == null || encoder == null) {
            retryAt = System.nanoTime() + 5_000_000_000L; // try again in 5 s
            if (encoder == null && FfmpegTool.problem() != null) {
                status = FfmpegTool.problem();
            }
            return;
        }
        encoderStartedAt = System.nanoTime();
        FfmpegTool.quietCrashDialogs();
        java.nio.file.Path dir = bufferDir();
        java.nio.file.Files.createDirectories(dir);
        // Old segments and CSV lists are removed at every start, since their times belong to a
        // previous startNanos.
        clearBuffer();
        // Output height is capped by maxHeight and forced even by clearing the low bit: 1081
        // becomes 1080.
        int outH = Math.min(height, maxHeight) & ~1;
        // When NVENC encodes the native size with an even width, only the flip runs as a filter
        // and the encoder converts the pixel format itself.
        boolean gpuConvert = "h264_nvenc".equals(encoder.name()) && outH == height && (width & 1) == 0;
        // VA-API: frames are flipped and scaled in software, converted to NV12 and uploaded.
        boolean vaapi = "h264_vaapi".equals(encoder.name());
        List<String> command = new ArrayList<>(List.of(
                ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y"));
        if (vaapi) {
            command.addAll(List.of("-vaapi_device", FfmpegTool.vaapiDevice()));
        }
        command.addAll(List.of(
                "-f", "rawvideo", "-pix_fmt", "rgba", "-video_size", width + "x" + height,
                "-framerate", String.valueOf(fps), "-i", "pipe:0"));
        if (vaapi) {
            // Always scale to even dimensions - NV12 refuses odd sizes.
            command.addAll(List.of("-vf", "vflip"
                    + (outH < height ? ",scale=-2:" + outH + ":flags=bilinear" : ",scale=trunc(iw/2)*2:trunc(ih/2)*2")
                    + ",format=nv12,hwupload"));
        } else if (gpuConvert) {
            command.addAll(List.of("-vf", "vflip")); // no pix_fmt - the encoder converts
        } else {
            command.addAll(List.of("-vf", "vflip"
                    + (outH < height ? ",scale=-2:" + outH + ":flags=bilinear"
                       // Always emit even dimensions: 4:2:0 formats refuse odd sizes.
                       : ",scale=trunc(iw/2)*2:trunc(ih/2)*2"),
                    "-pix_fmt", "yuv420p"));
        }
        command.addAll(encoder.args());
        // The ring holds four more 1-second segments than the buffer length, so segments being
        // read during a save aren't immediately overwritten.
        int ring = seconds + 4; // + a few segments of headroom
        command.addAll(List.of(
                // One keyframe per second, so every 1-second segment starts on a keyframe and
                // the save can join them with -c copy.
                "-g", String.valueOf(fps), "-force_key_frames", "expr:gte(t,n_forced*1)",
                "-f", "segment", "-segment_time", "1", "-segment_wrap", String.valueOf(ring),
                "-segment_format", "mpegts", "-reset_timestamps", "1",
                "-segment_list", dir.resolve("video.csv").toString(), "-segment_list_type", "csv",
                "-segment_list_size", String.valueOf(ring),
                dir.resolve("v%03d.ts").toString()));
        process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("encoder.log").toFile())
                .start();
        OutputStream stdin = process.getOutputStream();
        pipe = Channels.newChannel(stdin);
        encoderWidth = width;
        encoderHeight = height;
        // startNanos is the display time of the first frame, so segment times in the CSV plus this
        // value give the timeline the audio is aligned against.
        startNanos = nanos;
        framesWritten = 0;
        status = "";
        // The sound process: raw PCM in, 1-second AAC .ts segments + its own CSV index out.
        // On any failure the capture closes and the clips simply come out silent.
        startAudio(ffmpeg, dir, ring);
        BravoVan.LOGGER.info("Clips Pro recording {}x{} -> {}p{} with {}{}", width, height, outH, fps,
                encoder.label(), audio != null ? " + sound" : "");
    }

    /** Open the PCM capture and spawn the audio encoder. */
    private static void startAudio(Path ffmpeg, Path dir, int ring) {
        if (!desktopAudio && !micAudio) {
            return;
        }
        AudioCapture capture = AudioCapture.open(desktopAudio, desktopVolume, micAudio, micVolume);
        // Without any source the capture is closed and recording continues silent; the warning
        // only appears when desktop sound was requested.
        if (!capture.hasSources()) {
            capture.close();
            status = desktopAudio
                    ? "No sound source found - clips are silent (Windows: enable Stereo Mix, or turn on the microphone)"
                    : "";
            return;
        }
        try {
            audioProcess = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
                    "-f", "s16le", "-ar", String.valueOf(48000), "-ac",
                    "2", "-i", "pipe:0",
                    "-c:a", "aac", "-b:a", "128k",
                    // Same wrap as the video segmenter; the piece reconstruction drops entries
                    // whose file is gone.
                    "-f", "segment", "-segment_time", "1", "-segment_wrap", String.valueOf(ring),
                    "-segment_format", "mpegts", "-reset_timestamps", "1",
                    "-segment_list", dir.resolve("audio.csv").toString(), "-segment_list_type", "csv",
                    "-segment_list_size", String.valueOf(ring),
                    dir.resolve("a%03d.ts").toString())
                    .redirectErrorStream(true)
                    .redirectOutput(dir.resolve("audio.log").toFile())
                    .start();
            capture.start(audioProcess.getOutputStream());
            audio = capture;
        } catch (IOException e) {
            capture.close();
            BravoVan.LOGGER.warn("Clips Pro: sound recording failed to start", e);
        }
    }

    private static synchronized void stopEncoder() {
        // Audio goes down first because its inputs are fixed at spawn; it is restarted together
        // with the video encoder.
        if (audio != null) {
            audio.close();
            audio = null;
        }
        if (audioProcess != null) {
            try {
                audioProcess.getOutputStream().close();
                // Closing the audio input first sends EOF so the audio encoder can flush before
                // the three-second wait.
                if (!audioProcess.waitFor(3, TimeUnit.SECONDS)) {
                    audioProcess.destroyForcibly();
                }
            } catch (IOException | InterruptedException e) {
                audioProcess.destroyForcibly();
            }
            audioProcess = null;
        }
        // The field is cleared before the wait so other code sees no running process while this
        // one shuts down.
        Process p = process;
        process = null;
        if (pipe != null) {
            try {
                pipe.close(); // EOF on pipe:0 lets the encoder flush the open segment
            } catch (IOException ignored) {
            }
            pipe = null;
        }
        try {
            // After the pipe closes the encoder gets three seconds to finish the open segment
            // before it is killed.
            if (p != null && !p.waitFor(3, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
        }
    }

    private static void clearBuffer() {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(bufferDir())) {
            for (java.nio.file.Path f : files.filter(p -> p.getFileName().toString().endsWith(".ts")
                    || p.getFileName().toString().endsWith(".csv")).toList()) {
                java.nio.file.Files.deleteIfExists(f);
            }
        } catch (IOException ignored) {
        }
    }

    // ---- save ---------------------------------------------------------------------------------

    private record Piece(Path file, double start, double end) {
    }

    private static List<Piece> pieces(String list) {
        // The CSV is rewritten by the segmenter while recording; a read can fail mid-write, so
        // it is retried up to three times.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                List<Piece> out = new ArrayList<>();
                for (String line : java.nio.file.Files.readAllLines(bufferDir().resolve(list), StandardCharsets.UTF_8)) {
                    String[] parts = line.split(",");
                    if (parts.length >= 3) {
                        java.nio.file.Path file = bufferDir().resolve(parts[0].replace("\"", ""));
                        // Entries whose file no longer exists are skipped, since the wrapping
                        // segmenter deletes or reuses them.
                        if (java.nio.file.Files.exists(file)) {
                            out.add(new Piece(file, Double.parseDouble(parts[1]), Double.parseDouble(parts[2])));
                        }
                    }
                }
                // The wrapping segmenter reuses file names; keep ONE entry per file (the last,
                // i.e. the current one) and drop the rest - in list order.
                java.util.Set<Path> seen = new java.util.HashSet<>();
                List<Piece> fresh = new ArrayList<>();
                // Walking backwards keeps the last occurrence of each reused file name; inserting
                // at index 0 restores list order among the survivors.
                for (int i = out.size() - 1; i >= 0; i--) {
                    if (seen.add(out.get(i).file())) {
                        fresh.add(0, out.get(i)); // keep last-occurrence order
                    }
                }
                // Cap the piece count to the newest pieces, two below the segmenter's wrap.
                int keep = Math.max(2, seconds + 4 - 2);
                return fresh.size() > keep ? new ArrayList<>(fresh.subList(fresh.size() - keep, fresh.size())) : fresh;
            } catch (Exception e) {
                // Brief pause, then retry.
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                    // An interrupt ends the retries at once with an empty list.
                    return List.of();
                }
            }
        }
        return List.of();
    }

    private static java.nio.file.Path concatList(String name, List<Piece> pieces) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Piece piece : pieces) {
            // Single quotes inside a path are escaped for the concat list format by closing the
            // quote, adding an escaped quote, and reopening.
            sb.append("file '").append(piece.file().toAbsolutePath().toString().replace("'", "'\\''"))
                    .append("'\n");
        }
        java.nio.file.Path list = bufferDir().resolve(name);
        java.nio.file.Files.writeString(list, sb.toString(), StandardCharsets.UTF_8);
        return list;
    }

    /**
     * Stitch the buffered segments covering the last {@code lastSeconds} (≤0 = the whole buffer)
     * into one mp4 in the clips dir, copied losslessly. Runs off the render thread; {@code done}
     * gets the result back on the game thread.
     */
    public static void save(String trigger, FightTracker.Recap recap, double lastSeconds,
                            java.util.function.Consumer<java.nio.file.Path> done) {
        // Captured here, before handing off to the save thread.
        String server = net.bravovan.velo.client.util.ClientCompat.currentServerAddress();
        Thread.ofVirtual().name("velo-clips-pro-save").start(() -> {
            java.nio.file.Path out = null;
            try {
                List<Piece> all = pieces("video.csv");
                // 1-second pieces: + 1 keeps an edge segment that straddles the window boundary.
                int take = lastSeconds > 0 ? (int) Math.ceil(lastSeconds) + 1 : all.size();
                List<Piece> pick = all.subList(Math.max(0, all.size() - take), all.size());
                // The start times are copied once so the whole save works from one consistent
                // snapshot even if the encoder restarts meanwhile.
                long videoStart = startNanos;
                AudioCapture capture = audio;
                long audioStart = capture == null ? 0 : capture.startNanos; // null = audio off
                // With fewer than two pieces nothing is written and the callback receives null.
                if (pick.size() >= 2) {
                    String name = "clip-" + NAME.format(LocalDateTime.now());
                    out = ClipRecorder.clipsDir().resolve(name + ".mp4");
                    List<String> command = new ArrayList<>(List.of(
                            FfmpegTool.binary().toString(), "-hide_banner", "-loglevel", "error", "-y",
                            "-f", "concat", "-safe", "0", "-i", concatList("video.txt", pick).toString()));
                    // Absolute window of the picked video in seconds: the encoder start plus each
                    // segment's own offset.
                    double from = videoStart / 1e9 + pick.getFirst().start();
                    double to = videoStart / 1e9 + pick.getLast().end();
                    // Audio segments overlapping the picked video window.
                    List<Piece> sound = capture == null ? List.of() : pieces("audio.csv").stream()
                            .filter(a -> audioStart / 1e9 + a.end() > from && audioStart / 1e9 + a.start() < to)
                            .toList();
                    if (!sound.isEmpty()) {
                        // Align by timeline, not position: offset the audio input so its first
                        // sample lands where the video's does.
                        double offset = audioStart / 1e9 + sound.getFirst().start() - from;
                        command.addAll(List.of(
                                "-itsoffset", String.format(java.util.Locale.ROOT, "%.3f", offset),
                                "-f", "concat", "-safe", "0", "-i", concatList("audio.txt", sound).toString(),
                                "-map", "0:v", "-map", "1:a", "-shortest",
                                "-bsf:a", "aac_adtstoasc")); // stream copy of the captured ADTS stream
                    }
                    command.addAll(List.of(
                            "-c", "copy", "-movflags", "+faststart", out.toString()));
                    try {
                        run(command, 120);
                    } catch (IOException soundTrouble) {
                        // With sound, a failing exit still keeps the clip if a non-empty file
                        // was written.
                        if (sound.isEmpty() || !java.nio.file.Files.exists(out)
                                || java.nio.file.Files.size(out) == 0) {
                            throw soundTrouble;
                        }
                        BravoVan.LOGGER.debug("Clips Pro: sound join warning", soundTrouble);
                    }
                    // If the duration can't be read, the piece count is used as a rough length in
                    // seconds.
                    double length = probeSeconds(out, pick.size());
                    thumbnail(out, length, ClipRecorder.clipsDir().resolve(name + ".jpg"));
                    JsonObject meta = new JsonObject();
                    meta.addProperty("createdAt", System.currentTimeMillis());
                    // Rounded to one decimal.
                    meta.addProperty("seconds", Math.round(length * 10.0) / 10.0);
                    meta.addProperty("fps", fps);
                    meta.addProperty("height", Math.min(encoderHeight, maxHeight));
                    // Width scaled by the same factor as the height and forced even: 2560x1440
                    // capped at 1080 gives 1920.
                    meta.addProperty("width", Math.round(encoderWidth
                            * ((float) Math.min(encoderHeight, maxHeight) / Math.max(1, encoderHeight))) & ~1);
                    meta.addProperty("trigger", trigger);
                    meta.addProperty("pro", true);
                    meta.addProperty("audio", !sound.isEmpty()); // a clip can turn out silent
                    if (server != null) {
                        meta.addProperty("server", server); // where it happened
                    }
                    if (recap != null) {
                        meta.add("recap", GSON.toJsonTree(recap));
                    }
                    java.nio.file.Files.writeString(
                            ClipRecorder.clipsDir().resolve(name + ".json"), GSON.toJson(meta),
                            StandardCharsets.UTF_8);
                    if (compressSaved) {
                        java.nio.file.Path saved = out;
                        // Compression runs on its own thread after the metadata is written, so the
                        // callback isn't held up by a re-encode.
                        Thread.ofVirtual().name("velo-clips-compress").start(() -> compressInPlace(saved));
                    }
                }
            } catch (Exception e) {
                BravoVan.LOGGER.warn("Saving a Clips Pro clip failed", e);
                out = null;
            }
            java.nio.file.Path result = out;
            // The result is handed back on the game thread, including the null of a failed or
            // empty save.
            net.minecraft.class_310.method_1551().execute(() -> done.accept(result));
        });
    }

    /**
     * Post-save compression: re-encode the freshly saved mp4 to a smaller sibling (CRF 28,
     * maxrate 4 Mbps) and swap it in when it came out smaller. Best-effort: any hiccup leaves
     * the original.
     */
    private static void compressInPlace(java.nio.file.Path clip) {
        java.nio.file.Path smaller = clip.resolveSibling(
                clip.getFileName().toString().replace(".mp4", ".small.tmp.mp4"));
        try {
            compress(clip, smaller, 28, 4000, 0);
            // The compressed copy replaces the clip only when it is smaller; otherwise it is
            // deleted in the finally block.
            if (java.nio.file.Files.size(smaller) < java.nio.file.Files.size(clip)) {
                java.nio.file.Files.move(smaller, clip,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            BravoVan.LOGGER.debug("Couldn't compress {}", clip, e);
        } finally {
            try {
                java.nio.file.Files.deleteIfExists(smaller);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Re-encode one mp4 (or its last {@code lastSeconds}) with light denoise and H.264.
     * {@code maxKbps} caps the video rate.
     */
    public static void compress(java.nio.file.Path in, java.nio.file.Path out, int crf, int maxKbps,
                                double lastSeconds) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                FfmpegTool.binary().toString(), "-hide_banner", "-loglevel", "error", "-y"));
        if (lastSeconds > 0) {
            // -sseof with a negative value seeks that many seconds before the end of the input.
            command.addAll(List.of("-sseof", "-" + lastSeconds)); // trim and re-encode in one pass
        }
        command.addAll(List.of(
                "-i", in.toString(),
                // Light denoise, lanczos scale capped at 1080p, animation-tuned x264
                "-vf", "hqdn3d=2:1.5:3:3,scale=-2:'min(1080," + "ih" + ")':flags=lanczos",
                "-c:v", "libx264", "-preset", "medium", "-tune", "animation",
                "-crf", String.valueOf(crf), "-maxrate", maxKbps + "k", "-bufsize", (maxKbps * 2) + "k",
                "-pix_fmt", "yuv420p", "-profile:v", "high", "-threads", String.valueOf(BACKGROUND_THREADS),
                "-c:a", "aac", "-b:a", "96k",
                "-movflags", "+faststart", out.toString()));
        run(command, 1800); // half-hour ceiling
    }

    /**
     * Aggressive compression for **sharing**: downscale to 720p and cap at 30 fps, with AV1 via
     * libsvtav1 when available and libx264 otherwise.
     */
    public static void compressForSharing(java.nio.file.Path in, java.nio.file.Path out, double lastSeconds)
            throws IOException, InterruptedException {
        compressForSharing(in, out, lastSeconds, false);
    }

    /**
     * @param plus keep up to 1080p and 60 fps at higher bitrates instead of 720p and 30 fps.
     */
    public static void compressForSharing(java.nio.file.Path in, java.nio.file.Path out, double lastSeconds,
                                          boolean plus)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                FfmpegTool.binary().toString(), "-hide_banner", "-loglevel", "error", "-y"));
        if (lastSeconds > 0) {
            command.addAll(List.of("-sseof", "-" + lastSeconds)); // cut the window in-pass
        }
        // Software filter chain: light denoise, lanczos scale - to 720p or 1080p (plus) - and fps
        // capped at the mode's ceiling.
        String filter = plus
                ? "hqdn3d=2:1.5:3:3,scale=-2:'min(1080,ih)':flags=lanczos,fps='min(60,source_fps)'"
                : "hqdn3d=3:2:4:4,scale=-2:'min(720,ih)':flags=lanczos,fps='min(30,source_fps)'";
        command.addAll(List.of("-i", in.toString(), "-vf", filter, "-pix_fmt", "yuv420p"));
        if (FfmpegTool.hasEncoder("libsvtav1")) {
            // CRF mode with a keyframe every 300 frames and mbr capping the bitrate
            command.addAll(List.of("-c:v", "libsvtav1", "-preset", "8",
                    "-crf", plus ? "46" : "50", "-g", "300",
                    "-svtav1-params", "tune=0:enable-overlays=1:scd=1:film-grain=0"
                            + ":mbr=" + (plus ? 2400 : 900) + ":lp=" + BACKGROUND_THREADS));
        } else {
            command.addAll(List.of("-c:v", "libx264", "-preset", "slow", "-tune", "animation",
                    "-crf", plus ? "27" : "32", "-maxrate", plus ? "3500k" : "1300k",
                    "-bufsize", plus ? "7000k" : "2600k",
                    "-profile:v", "high", "-threads", String.valueOf(BACKGROUND_THREADS)));
        }
        if (FfmpegTool.hasEncoder("libopus")) {
            command.addAll(List.of("-c:a", "libopus", "-b:a", plus ? "96k" : "48k", "-ac", "2"));
        } else {
            command.addAll(List.of("-c:a", "aac", "-b:a", plus ? "128k" : "64k"));
        }
        command.addAll(List.of("-movflags", "+faststart", out.toString()));
        run(command, 3600);
    }

    /** Grab the frame from ~2/3 into the clip as a 480-wide JPEG. */
    private static void thumbnail(java.nio.file.Path clip, double length, java.nio.file.Path jpg) {
        try {
            run(List.of(FfmpegTool.binary().toString(), "-hide_banner", "-loglevel", "error", "-y",
                    "-ss", String.valueOf(Math.max(0, length * 2.0 / 3.0)), "-i", clip.toString(),
                    "-frames:v", "1", "-vf", "scale=480:-2", "-q:v", "4", jpg.toString()), 30);
        } catch (Exception e) {
            BravoVan.LOGGER.debug("No thumbnail for {}", clip, e);
        }
    }

    /** Duration of the joined clip (ffmpeg's stderr header) - falls back to the piece count. */
    private static double probeSeconds(java.nio.file.Path clip, int pieces) {
        try {
            Process p = new ProcessBuilder(FfmpegTool.binary().toString(), "-hide_banner",
                    "-i", clip.toString()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(10, TimeUnit.SECONDS);
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)").matcher(out);
            if (m.find()) {
                // Hours, minutes and seconds from the header: 00:01:02.50 gives 62.5.
                return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                        + Double.parseDouble(m.group(3));
            }
        } catch (Exception ignored) {
        }
        return pieces;
    }

    private static void run(List<String> command, int timeoutSeconds) throws IOException, InterruptedException {
        // Output is read on its own thread while this one waits, so a chatty process can't block on
        // a full pipe and a stalled one is still stopped at the timeout.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, Thread::startVirtualThread);
        if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("FFmpeg took too long");
        }
        if (p.exitValue() != 0) {
            // The last output line usually carries FFmpeg's error; with no output, the exit code
            // is reported.
            throw new IOException("FFmpeg failed: " + output.join().lines().reduce((a, b) -> b)
                    .orElse("exit " + p.exitValue()));
        }
    }
}
