package net.bravovan.velo.client.clips;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;

/**
 * The audio half of a Pro clip: one stream out, up to two sources in - desktop
 * sound and the microphone.
 *
 * <p>Every source delivers 48 kHz stereo ({@link #RATE}); JavaSound lines are
 * resampled in Java. The sources are summed by a mixer thread that is paced by
 * the wall clock: it writes {@link #RATE} x elapsed-time frames, using whatever
 * each source has delivered so far and silence for the rest.
 */
@Environment(EnvType.CLIENT)
final class AudioCapture {

    /** The pipeline's sample rate. */
    static final int RATE = 48_000;

    private static final int CHANNELS = 2;
    /** Backlog cap: if a source outruns the mixer, drop the oldest (latency cap, ~200 ms). */
    private static final int MAX_BACKLOG_FRAMES = 9600;

    /**
     * One audio source: a producer loop enqueues {@link #RATE} stereo frames;
     * {@link #mixInto} consumes them.
     */
    @Environment(EnvType.CLIENT)
    abstract static class Source {
        private final ArrayDeque<short[]> chunks = new ArrayDeque<>();
        private int offset; // read position in chunks.peekFirst()
        private int buffered; // frames queued, for the drop policy
        volatile float volume = 1f;
        volatile boolean dead; // true once the producer stopped (device gone / pipe EOF)

        /** Interleaved stereo samples `[L, R, L, R...]` at {@link #RATE}, any length. */
        final void push(short[] frames) {
            synchronized (chunks) {
                chunks.addLast(frames);
                buffered += frames.length / 2;
                // At least one chunk is always kept, so a single oversized push stays whole. After
                // a drop, the partial read offset belonged to the dropped head and is reset.
                while (buffered > MAX_BACKLOG_FRAMES && chunks.size() > 1) {
                    short[] dropped = chunks.removeFirst();
                    // Subtracts only the frames of the head chunk that were still unread, so
                    // buffered keeps matching the queue.
                    buffered -= (dropped.length - offset) / 2;
                    offset = 0;
                }
            }
        }

        /** Adds and consumes up to {@code frames} frames of this source into the int accumulator. */
        final void mixInto(int[] mix, int frames) {
            synchronized (chunks) {
                int want = frames * 2;
                int at = 0;
                while (at < want && !chunks.isEmpty()) {
                    short[] chunk = chunks.peekFirst();
                    int n = Math.min(want - at, chunk.length - offset);
                    for (int i = 0; i < n; i++) {
                        // There is no clamping here; sums beyond the 16-bit range are clamped once
                        // after all sources are added.
                        mix[at + i] += (int) (chunk[offset + i] * volume);
                    }
                    at += n;
                    offset += n;
                    if (offset >= chunk.length) {
                        chunks.removeFirst();
                        offset = 0;
                    }
                }
                // Clamped at 0 because a drop can make buffered undercount the frames actually
                // read.
                buffered = Math.max(0, buffered - at / 2); // frames consumed <= frames buffered
            }
        }

        abstract void close();
    }

    private final List<Source> sources = new ArrayList<>();
    private volatile boolean running;
    private Thread mixer;
    /** Wall-clock start of this clip, stamped when the mixer starts. */
    volatile long startNanos;

    /** Builds a capture with whichever of the requested sources could be opened. */
    static AudioCapture open(boolean desktop, float desktopVolume, boolean mic, float micVolume) {
        AudioCapture capture = new AudioCapture();
        if (desktop) {
            Source loopback = desktopSource();
            if (loopback != null) {
                loopback.volume = desktopVolume;
                capture.sources.add(loopback);
            } else {
                BravoVan.LOGGER.info("Clips Pro: no way to record desktop sound on this PC "
                        + "(Windows: enable Stereo Mix; macOS: needs a loopback driver)");
            }
        }
        if (mic) {
            Source microphone = JavaSoundSource.microphone();
            if (microphone != null) {
                microphone.volume = micVolume;
                capture.sources.add(microphone);
            }
            // No microphone: it is simply left out.
        }
        return capture;
    }

    /** True when at least one source opened - otherwise an audio stream would be pure silence. */
    boolean hasSources() {
        return !sources.isEmpty();
    }

    /**
     * Starts the mixer daemon, which writes 16-bit little-endian stereo at
     * {@link #RATE} to {@code out} until {@link #close()} runs. {@link #startNanos}
     * is stamped first.
     */
    void start(OutputStream out) {
        running = true;
        mixer = Thread.ofPlatform().daemon().name("velo-clips-audio")
                .priority(Thread.MAX_PRIORITY - 1)
                .start(() -> {
                    // Stamped on the mixer thread itself, so startNanos is zero until the thread
                    // runs; readers must allow for that.
                    startNanos = System.nanoTime();
                    long written = 0; // frames of audio output so far
                    int[] mix = new int[MAX_BACKLOG_FRAMES];
                    byte[] bytes = new byte[mix.length * 2];
                    try {
                        while (running) {
                            // The wall clock is the one referee: every frame of elapsed
                            // time is owed as sound. Capped at 100 ms per pass so a stall
                            // can't dump seconds at once.
                            long due = (System.nanoTime() - startNanos) * RATE / 1_000_000_000L;
                            // After a stall the deficit is paid back 100 ms per pass, so the audio
                            // never falls behind the wall clock for good.
                            int frames = (int) Math.min(RATE / 10L, due - written);
                            if (frames <= 0) {
                                Thread.sleep(5);
                                continue;
                            }
                            Arrays.fill(mix, 0, frames * 2, 0);
                            for (Source source : sources) {
                                source.mixInto(mix, frames);
                            }
                            for (int i = 0; i < frames * 2; i++) {
                                // Clamp to 16 bits, then write little-endian: low byte first.
                                int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
                                bytes[i * 2] = (byte) v;
                                bytes[i * 2 + 1] = (byte) (v >> 8);
                            }
                            // Two channels times two bytes each per frame.
                            out.write(bytes, 0, frames * 2 * 2);
                            written += frames;
                        }
                    } catch (IOException | InterruptedException ignored) {
                        // pipe closed or mixer interrupted: stop
                    }
                });
    }

    /** Stops the mixer + every source. */
    void close() {
        running = false;
        for (Source source : sources) {
            try {
                source.close();
            } catch (RuntimeException ignored) {
            }
        }
        if (mixer != null) {
            // The interrupt wakes the mixer from its sleep. A blocked write only ends when the
            // consumer closes the pipe.
            mixer.interrupt();
        }
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static boolean linux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    // --------------------------------------------------------- desktop sound

    /** Per-OS desktop-sound (loopback) source, or null when none is reachable. */
    static Source desktopSource() {
        if (windows()) {
            Source wasapi = WasapiLoopback.open();
            if (wasapi != null) {
                return wasapi;
            }
            // Fall back to a JavaSound loopback device, found by name.
            return JavaSoundSource.named("stereo mix", "what u hear", "wave out mix", "cable output", "loopback");
        }
        if (linux()) {
            // Capture the monitor of the current default sink, with parec first
            // and pw-record as the fallback.
            String sink = run("pactl", "get-default-sink");
            if (sink != null && !sink.isBlank()) {
                // parec reads the sink's ".monitor" source; pw-record targets the sink itself and
                // needs stream.capture.sink to record its output.
                Source parec = ProcessSource.start("parec", "-d", sink.trim() + ".monitor",
                        "--format=s16le", "--rate=" + RATE, "--channels=" + CHANNELS, "--latency-msec=20");
                if (parec != null) {
                    return parec;
                }
                return ProcessSource.start("pw-record", "--target", sink.trim(), "-P",
                        "{ stream.capture.sink=true }",
                        "--rate", String.valueOf(RATE), "--channels", String.valueOf(CHANNELS),
                        "--format", "s16", "-");
            }
        }
        return null; // no loopback source found
    }

    private static String run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reads stdout to EOF before waitFor, so the 5-second timeout only starts once the
            // output has closed.
            String out = new String(p.getInputStream().readAllBytes());
            return p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0 ? out : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Raw 16-bit stereo 48 kHz frames from a recording subprocess's stdout. */
    @Environment(EnvType.CLIENT)
    static final class ProcessSource extends Source {
        private final Process process;

        private ProcessSource(Process process) {
            this.process = process;
            Thread.ofPlatform().daemon().name("velo-clips-audio-in").start(() -> {
                byte[] buffer = new byte[3840]; // 20 ms at 48k stereo
                try (InputStream in = process.getInputStream()) {
                    int carry = 0;
                    int read;
                    // Reads after any carried bytes. A 0 or -1 result ends the loop and marks the
                    // source dead.
                    while ((read = in.read(buffer, carry, buffer.length - carry)) > 0) {
                        // Keep only whole 4-byte stereo frames so s16le never
                        // shifts across a pipe read.
                        int total = carry + read;
                        int whole = total / 4 * 4;
                        short[] frames = new short[whole / 2];
                        ByteBuffer.wrap(buffer, 0, whole).order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer().get(frames);
                        push(frames);
                        carry = total - whole;
                        // The 0-3 leftover bytes of a partial frame move to the front for the next
                        // read.
                        System.arraycopy(buffer, whole, buffer, 0, carry);
                    }
                } catch (IOException ignored) {
                }
                dead = true;
            });
        }

        /** Starts the command, or null when it fails to start or exits within 150 ms. */
        static Source start(String... command) {
            try {
                Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                // This only rejects processes that exit within 150 ms; a device that fails later
                // shows up as dead.
                Thread.sleep(150); // a dead device fails within a beat or two
                if (!process.isAlive()) {
                    return null;
                }
                return new ProcessSource(process);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        void close() {
            process.destroy();
        }
    }

    /**
     * A JavaSound input line, converted to 48 kHz stereo by linear interpolation;
     * a fractional phase carried between 20 ms reads keeps it continuous.
     */
    @Environment(EnvType.CLIENT)
    static final class JavaSoundSource extends Source {
        private final TargetDataLine line;
        private volatile boolean open = true;

        private JavaSoundSource(TargetDataLine line, AudioFormat format) {
            this.line = line;
            int channels = format.getChannels();
            float rate = format.getSampleRate();
            Thread.ofPlatform().daemon().name("velo-clips-audio-line").start(() -> {
                // 20 ms is rate/50 frames, for example 960 frames of 4 bytes at 48 kHz stereo.
                byte[] buffer = new byte[(int) (rate / 50f) * channels * 2]; // 20 ms of source audio
                double step = rate / (float) RATE;
                double phase = 0; // fractional input-frame read position
                short last0 = 0;
                short last1 = 0; // last input frame, for interpolating across reads
                while (open) {
                    int read = line.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                        continue; // stop()/close() unblocks the read -> then the flag ends us
                    }
                    int inFrames = read / (channels * 2);
                    short[] in = new short[inFrames * channels];
                    ByteBuffer.wrap(buffer, 0, inFrames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer().get(in);
                    // For example, at 44.1 kHz the step is 0.91875, so 882 input frames with phase
                    // 0 give 960 output frames.
                    int outFrames = (int) ((inFrames - phase) / step);
                    short[] out = new short[Math.max(0, outFrames) * 2];
                    for (int i = 0; i < outFrames; i++) {
                        // Phase ends up in the range [-1, 0) after the first read, so the first
                        // output of each read interpolates from the previous read's last frame.
                        double pos = phase + i * step; // may go negative on the first read(s)
                        int i0 = (int) Math.floor(pos);
                        double k = pos - i0;
                        int i1 = Math.min(inFrames - 1, i0 + 1);
                        short l0 = i0 < 0 ? last0 : in[i0 * channels];
                        short l1 = in[i1 * channels];
                        short r0 = channels > 1 ? (i0 < 0 ? last1 : in[i0 * channels + 1]) : l0;
                        short r1 = channels > 1 ? in[i1 * channels + 1] : l1;
                        out[i * 2] = (short) (l0 + (l1 - l0) * k);
                        out[i * 2 + 1] = (short) (r0 + (r1 - r0) * k);
                    }
                    // Carries the leftover fraction so the next read continues seamlessly, with no
                    // gap or repeat.
                    phase = phase + outFrames * step - inFrames;
                    last0 = in[(inFrames - 1) * channels];
                    last1 = channels > 1 ? in[(inFrames - 1) * channels + 1] : last0;
                    push(out);
                }
            });
        }

        /** The default microphone in stereo 48 kHz, then progressively simpler fallbacks. */
        static Source microphone() {
            return open(null);
        }

        /**
         * The first input device whose name or description contains any of the
         * given lowercase words.
         */
        static Source named(String... names) {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                String n = (info.getName() + " " + info.getDescription()).toLowerCase(Locale.ROOT);
                for (String wanted : names) {
                    if (n.contains(wanted)) {
                        Source source = open(info);
                        if (source != null) {
                            return source;
                        }
                    }
                }
            }
            return null;
        }

        private static Source open(Mixer.Info deviceMixer) {
            // Tried in order, first accepted wins.
            AudioFormat[] formats = {
                    new AudioFormat(48_000f, 16, 2, true, false),
                    new AudioFormat(44_100f, 16, 2, true, false),
                    new AudioFormat(48_000f, 16, 1, true, false),
                    new AudioFormat(44_100f, 16, 1, true, false),
            };
            for (AudioFormat format : formats) {
                try {
                    DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
                    TargetDataLine line = deviceMixer == null
                            ? (TargetDataLine) AudioSystem.getLine(info)
                            : (TargetDataLine) AudioSystem.getMixer(deviceMixer).getLine(info);
                    // The buffer is 100 ms: sample rate / 10 frames times the frame size in bytes.
                    line.open(format, (int) format.getSampleRate() / 10 * format.getFrameSize()); // 100 ms
                    line.start();
                    return new JavaSoundSource(line, format);
                } catch (Exception | LinkageError ignored) {
                    // try the next format / no such device
                }
            }
            return null;
        }

        @Override
        void close() {
            open = false;
            line.stop(); // unblocks the reader
            line.close();
        }
    }
}
