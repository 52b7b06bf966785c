/*
 * Routes recorded audio to a pluggable Sink, each stream under a stable name. Voice and mic frames
 * arrive through voice and ownVoice. started() launches an external loopback process for system
 * audio, which pump reads on a daemon thread. When the voice chat is inactive, started() also runs
 * a Java Sound mic capture thread. stopped() destroys the loopback process and clears the flag
 * that keeps the mic loop reading. Device lists come from a background listing that is reused for
 * a minute, using pactl or ffmpeg's dshow listing for system audio and Java Sound mixers for
 * microphones.
 */
package net.bravovan.velo.devbuild.rewind;

import java.util.ArrayList;
import java.util.List;

/** Captures, during recording: the game's voice chat, your microphone, and the computer's audio. */
public final class RewindAudio {

    /** Handoff to the audio backend. The name is a stable key ("system", "mic", "voice-<uuid>"). */
    public interface Sink {
        /**
         * px, py and pz are NaN when the stream has no position, and pcm is interleaved when
         * channels is 2.
         */
        void audio(String name, short[] pcm, int channels, int rate,
                                 float px, float py, float pz);
    }

    /**
     * Every stream reaches the sink at this rate, and the capture buffer sizes below are derived
     * from it.
     */
    public static final int RATE = 48000;

    /**
     * Each use first copies this into a local, so a concurrent change between the null check and
     * the call can't cause a null dereference.
     */
    public static volatile Sink sink;
    public static volatile boolean recordVoice = true;
    public static volatile boolean recordMic = false;
    public static volatile boolean recordSystem = false;
    /** Device names; "" picks the platform default. */
    public static volatile String systemDevice = "";
    public static volatile String micDevice = "";

    /** Whether the voice chat is active. */
    static volatile boolean voicechat;

    private RewindAudio() {
    }

    /** A decoded mono voice frame from another player. {@code entity} set = follows them; else proximity at {@code pos} (null = not positional). */
    static void voice(java.util.UUID entity, double[] pos, short[] pcm) {
        Sink s = sink;
        // Null or empty frames, and any frame while voice recording is off, are dropped silently.
        if (s == null || !recordVoice || pcm == null || pcm.length == 0) return;
        // An entity-bound stream gets a per-UUID name so the backend can keep speakers apart;
        // proximity frames all share "voice-at" and carry their coordinates instead.
        if (entity != null) s.audio("voice-" + entity, pcm, 1, RATE, Float.NaN, Float.NaN, Float.NaN);
        else if (pos != null) s.audio("voice-at", pcm, 1, RATE, (float) pos[0], (float) pos[1], (float) pos[2]);
        else s.audio("voice-static", pcm, 1, RATE, Float.NaN, Float.NaN, Float.NaN);
    }

    /** Our own microphone capture — only forwarded when mic recording is on. */
    static void ownVoice(short[] pcm) {
        Sink s = sink;
        if (s != null && recordMic && pcm != null && pcm.length > 0)
            s.audio("mic", pcm, 1, RATE, Float.NaN, Float.NaN, Float.NaN);
    }

    private static Process systemProcess;
    private static Thread micThread;
    private static volatile boolean micRunning;

    /** Start whatever the user wants, as the recording starts. */
    public static synchronized void started() {
        // Checking systemProcess keeps a repeated started() from spawning a second loopback.
        if (recordSystem && systemProcess == null) {
            systemProcess = loopback(
                    List.of("-f", "s16le", "-ac", "2", "-ar", String.valueOf(RATE), "pipe:1"), true);
            if (systemProcess != null) {
                // The process is copied into a final local for the lambda, because stopped()
                // clears the field.
                Process proc = systemProcess;
                // The pump thread ends by itself once the process output reaches end of stream,
                // for example after stopped() destroys it.
                Thread.ofPlatform().daemon().name("velo-rewind-system-audio")
                        .start(() -> pump(proc.getInputStream(), 2,
                                pcm -> { Sink s = sink; if (s != null) s.audio("system", pcm, 2, RATE, Float.NaN, Float.NaN, Float.NaN); }));
            }
        }
        // A non-null micThread prevents a second capture thread from starting.
        if (recordMic && !voicechat && micThread == null) {
            micRunning = true;
            micThread = Thread.ofPlatform().daemon().name("velo-rewind-mic")
                    .start(RewindAudio::micLoop);
        }
    }

    /** Drop the grabber and bookkeeping when the recording ends. */
    public static synchronized void stopped() {
        // Destroying the process closes its output, which ends pump's read loop.
        if (systemProcess != null) { systemProcess.destroy(); systemProcess = null; }
        // micLoop checks this flag only between reads, so capture stops after at most one more 20
        // ms read.
        micRunning = false;
        micThread = null;
    }

    private static void micLoop() {
        // 48 kHz, 16-bit, mono, signed and little-endian; listMicDevices filters mixers by the
        // same format.
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(RATE, 16, 1, true, false);
        try (javax.sound.sampled.TargetDataLine line = micLine(format)) {
            // 19200 bytes is 200 ms of audio, since 48000 samples per second times 2 bytes gives
            // 96000 bytes per second.
            line.open(format, 19200);
            line.start();
            // 48 samples per ms, times 2 bytes, times 20 ms, gives 1920 bytes per read.
            byte[] buf = new byte[RATE / 1000 * 2 * 20]; // 20 ms
            while (micRunning) {
                int n = line.read(buf, 0, buf.length);
                if (n > 0) {
                    // The count is n / 2 because each mono sample takes two bytes.
                    short[] pcm = new short[n / 2];
                    java.nio.ByteBuffer.wrap(buf, 0, n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer().get(pcm);
                    ownVoice(pcm);
                }
            }
        } catch (Exception e) {
            // If the line can't be found, opened or read, mic capture ends for this recording with
            // a warning.
            org.slf4j.LoggerFactory.getLogger("Velo Rewind").warn("Velo Rewind: no microphone to record", e);
        }
    }

    private static javax.sound.sampled.TargetDataLine micLine(javax.sound.sampled.AudioFormat format)
            throws Exception {
        // A name that matches no mixer falls through to the default capture line.
        String want = RewindAudio.micDevice;
        if (want != null && !want.isBlank()) {
            for (javax.sound.sampled.Mixer.Info m : javax.sound.sampled.AudioSystem.getMixerInfo()) {
                // The name must match exactly, in the form listMicDevices returns.
                if (m.getName().equals(want))
                    return javax.sound.sampled.AudioSystem.getTargetDataLine(format, m);
            }
        }
        return javax.sound.sampled.AudioSystem.getTargetDataLine(format);
    }

    private static final java.util.concurrent.atomic.AtomicBoolean listing
            = new java.util.concurrent.atomic.AtomicBoolean();
    private static volatile java.util.List<String> systemCache, micCache;
    private static volatile long devicesAt;

    /** Re-list the devices in the background, at most once a minute. */
    public static void refreshDevicesSoon() {
        // Returns early when both lists exist and are under 60 s old; until the first listing
        // finishes, the caches stay null and each call tries again.
        if (System.currentTimeMillis() - devicesAt < 60_000L && systemCache != null && micCache != null) return;
        // The compareAndSet lets only one listing thread run at a time; a caller that loses the
        // race returns at once.
        if (listing.compareAndSet(false, true))
            Thread.ofPlatform().daemon().name("velo-rewind-devices").start(() -> {
                try {
                    systemCache = listSystemDevices();
                    micCache = listMicDevices();
                    // The timestamp is set after both lists are ready, so the 60 s window starts
                    // from then.
                    devicesAt = System.currentTimeMillis();
                } finally {
                    // The flag is released in finally, so an exception can't block later
                    // refreshes.
                    listing.set(false);
                }
            });
    }

    /** The cached device lists — the listing runs off-thread, so they are empty until it has finished. */
    public static java.util.List<String> systemDevices() {
        refreshDevicesSoon();
        java.util.List<String> list = systemCache;
        // The caller never gets null; an empty list means nothing is listed yet or nothing was
        // found.
        return list == null ? java.util.List.of() : list;
    }

    public static java.util.List<String> micDevices() {
        refreshDevicesSoon();
        java.util.List<String> list = micCache;
        return list == null ? java.util.List.of() : list;
    }

    private static java.util.List<String> listSystemDevices() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // An OS name matching neither branch yields an empty list.
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        try {
            if (os.contains("linux")) {
                Process p = new ProcessBuilder("pactl", "list", "short", "sources")
                        .redirectErrorStream(true).start();
                // pactl's short output is tab-separated, with the source name in the second
                // column.
                for (String line : new String(p.getInputStream().readAllBytes()).split("\n")) {
                    String[] cols = line.split("\t");
                    if (cols.length > 1) out.add(cols[1]);
                }
                // monitor sources (the system audio) first
                out.sort((a, b) -> Boolean.compare(!a.endsWith(".monitor"), !b.endsWith(".monitor")));
            } else if (os.contains("win")) {
                java.nio.file.Path ffmpeg = net.bravovan.velo.client.clips.FfmpegTool.binary();
                if (ffmpeg != null) {
                    Process p = new ProcessBuilder(ffmpeg.toString(), "-hide_banner",
                            "-list_devices", "true", "-f", "dshow", "-i", "dummy").redirectErrorStream(true).start();
                    for (String line : new String(p.getInputStream().readAllBytes()).split("\n")) {
                        // ffmpeg prints the dshow device list on stderr, which is merged into
                        // stdout here; the name is the text between the first and last quote on
                        // lines tagged "(audio)".
                        int a = line.indexOf('"'), b = line.lastIndexOf('"');
                        if (a >= 0 && b > a && line.contains("(audio)")) out.add(line.substring(a + 1, b));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // On an exception, the entries collected so far are still returned.
        return out;
    }

    private static java.util.List<String> listMicDevices() {
        java.util.List<String> out = new java.util.ArrayList<>();
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(RATE, 16, 1, true, false);
        for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            try {
                javax.sound.sampled.Mixer m = javax.sound.sampled.AudioSystem.getMixer(info);
                // Only mixers that can supply a capture line in the mic format are offered.
                if (m.isLineSupported(new javax.sound.sampled.DataLine.Info(
                        javax.sound.sampled.TargetDataLine.class, format)))
                    out.add(info.getName());
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /** Reads a 48 kHz s16le raw stream in 20 ms frames, hands each to the consumer. */
    static void pump(java.io.InputStream in, int channels, java.util.function.Consumer<short[]> out) {
        // RATE / 50 is 960 samples per channel per 20 ms, so stereo needs 960 × 2 × 2 = 3840
        // bytes.
        byte[] buf = new byte[RATE / 50 * channels * 2]; // 20 ms of interleaved s16
        try (in) {
            while (true) {
                int got = 0;
                // The buffer is filled completely before decoding, so every frame handed on holds
                // exactly 20 ms; a partial frame at end of stream is discarded.
                while (got < buf.length) {
                    int n = in.read(buf, got, buf.length - got);
                    // End of stream returns here, and try-with-resources closes the stream.
                    if (n < 0) return;
                    got += n;
                }
                // A fresh array is made for each frame, so the consumer may keep it.
                short[] pcm = new short[buf.length / 2];
                java.nio.ByteBuffer.wrap(buf).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(pcm);
                out.accept(pcm);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The loopback process for the OS's playback audio. {@code output} is appended to the ffmpeg command as its
     * output args; with {@code rawToStdout}, parec is preferred on Linux and writes raw s16le/48 kHz *stereo*
     * to stdout (pump it).
     */
    public static Process loopback(java.util.List<String> output, boolean rawToStdout) {
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        try {
            if (os.contains("linux")) {
                // The monitor is resolved first because both the parec and the ffmpeg path read
                // from it.
                String monitor = defaultMonitor();
                // On this parec path the output arguments are not used, since parec itself writes
                // the stream pump expects.
                if (rawToStdout && onPath("parec"))
                    return new ProcessBuilder("parec", "-d", monitor,
                            "--format=s16le", "--rate=" + RATE, "--channels=2", "--latency-msec=40")
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                java.nio.file.Path ffmpeg = net.bravovan.velo.client.clips.FfmpegTool.binary();
                if (ffmpeg != null) {
                    List<String> cmd = new ArrayList<>(List.of(ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
                            "-f", "pulse", "-sample_rate", String.valueOf(RATE), "-channels", "2", "-i", monitor));
                    // The caller's arguments follow the input; started(), for example, passes raw
                    // s16le stereo to pipe:1.
                    cmd.addAll(output);
                    // Discarding stderr means an unread error pipe can't fill up and stall the
                    // process.
                    return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                }
                if (onPath("parec")) return null; // raw stream needs ffmpeg when not stdout-piping
                return null;
            }
            if (os.contains("win")) {
                java.nio.file.Path ffmpeg = net.bravovan.velo.client.clips.FfmpegTool.binary();
                // device stays null when there is no ffmpeg binary or no loopback-like device is
                // found.
                String device = ffmpeg == null ? null : windowsLoopback(ffmpeg);
                if (device == null) return null; // no loopback device found
                List<String> cmd = new ArrayList<>(List.of(ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
                        "-f", "dshow", "-i", "audio=" + device));
                cmd.addAll(output);
                return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            }
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("Velo Rewind").warn("Velo Rewind: can't capture system audio", e);
        }
        return null;
    }

    /** Whether a system-audio capture backend exists on this machine. */
    public static boolean loopbackAvailable() {
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        // Only checks that a tool exists, not that a monitor source is present.
        if (os.contains("linux")) return onPath("parec") || net.bravovan.velo.client.clips.FfmpegTool.binary() != null;
        if (os.contains("win") && net.bravovan.velo.client.clips.FfmpegTool.binary() != null) {
            // On the first call this may run ffmpeg to list devices; the result is then cached in
            // windowsDevice.
            try { return windowsLoopback(net.bravovan.velo.client.clips.FfmpegTool.binary()) != null; }
            catch (Exception e) { return false; }
        }
        return false;
    }

    private static String defaultMonitor() {
        // A device chosen by the user is used as is, without asking pactl.
        if (RewindAudio.systemDevice != null && !RewindAudio.systemDevice.isBlank())
            return RewindAudio.systemDevice;
        try {
            Process p = new ProcessBuilder("pactl", "get-default-sink").redirectErrorStream(true).start();
            String sinkName = new String(p.getInputStream().readAllBytes()).trim();
            // A non-zero exit, empty output, or text containing a space (such as an error message)
            // falls back to PulseAudio's default monitor alias.
            if (p.waitFor() != 0 || sinkName.isEmpty() || sinkName.contains(" "))
                return "@DEFAULT_MONITOR@";
            // The monitor source of a sink is named after the sink with ".monitor" appended.
            return sinkName + ".monitor";
        } catch (Exception e) {
            return "@DEFAULT_MONITOR@";
        }
    }

    /**
     * null means no probe has run yet; "" means a probe ran and found nothing, so the device
     * listing is not repeated.
     */
    private static String windowsDevice;

    private static String windowsLoopback(java.nio.file.Path ffmpeg) throws Exception {
        if (RewindAudio.systemDevice != null && !RewindAudio.systemDevice.isBlank())
            return RewindAudio.systemDevice; // picked device wins
        if (windowsDevice != null) return windowsDevice.isEmpty() ? null : windowsDevice;
        Process p = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-list_devices", "true",
                "-f", "dshow", "-i", "dummy").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // Set to "" before scanning, so a scan with no match is cached as "none found".
        windowsDevice = "";
        for (String line : out.split("\n")) {
            int a = line.indexOf('"'), b = line.lastIndexOf('"');
            if (a < 0 || b <= a || !line.contains("(audio)")) continue;
            String name = line.substring(a + 1, b);
            String l = name.toLowerCase(java.util.Locale.ROOT);
            // Matching is case-insensitive and stops at the first listed device whose name
            // contains any of these labels.
            if (l.contains("stereo mix") || l.contains("stereomix") || l.contains("what u hear")
                    || l.contains("wave out") || l.contains("loopback")
                    || l.contains("cable output") || l.contains("stereomischung")) {
                windowsDevice = name;
                break;
            }
        }
        return windowsDevice.isEmpty() ? null : windowsDevice;
    }

    /**
     * Looks for an executable file named exactly as given in each PATH entry, without adding an
     * extension.
     */
    private static boolean onPath(String tool) {
        String path = System.getenv("PATH");
        if (path == null) return false;
        for (String dir : path.split(java.io.File.pathSeparator))
            if (java.nio.file.Files.isExecutable(java.nio.file.Path.of(dir, tool))) return true;
        return false;
    }
}
