/*
 * Times every rendered frame for a set number of seconds and, when the JVM allows it, runs a Java
 * Flight Recorder recording of stack samples and blocking events alongside. A background thread
 * then turns both into a text report. start resets the buffers and begins the recording. frame
 * must be called once per rendered frame; it stores one duration and calls finish on the first
 * frame past the deadline. finish hands copies of the buffers to a daemon thread that dumps the
 * recording, runs analyse and publishes a Result through the task passed to execute. Frames and
 * Flight Recorder events are matched on one clock, epoch nanoseconds.
 */
package net.bravovan.velo.client.report;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;
import jdk.jfr.consumer.RecordingFile;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.config.VeloPaths;

public final class SpikeRecorder {
    /**
     * Cap on stored samples. Past it, frame() stops storing durations but still checks the
     * deadline, so the window still ends.
     */
    private static final int MAX_FRAMES = 400_000;
    /**
     * Both flags are volatile because they are read from other threads. recording is true from
     * start until finish. analysing is true from finish until the result task runs.
     */
    private static volatile boolean recording;
    private static volatile boolean analysing;
    private static long endsAtMillis;
    /**
     * Read together in start so any later nanoTime reading maps to epoch nanos as baseEpochNanos +
     * (reading - baseNano), the scale of Flight Recorder timestamps.
     */
    private static long baseNano;
    private static long baseEpochNanos;
    /**
     * Zero means no frame has been seen yet, so the first frame after start only sets this and
     * every stored duration spans two real frames.
     */
    private static long lastFrameNano;
    private static float[] frameMs = new float[0];
    private static long[] frameEnd = new long[0]; // epoch nanos at each frame's end
    /**
     * Number of filled entries in both parallel arrays.
     */
    private static int frames;
    /**
     * Null when Flight Recorder could not be started; analyse then reports frame times only.
     */
    private static Recording jfr;
    /**
     * Latest finished report; null until one finishes or after clear().
     */
    private static volatile Result last;

    public record Result(String summary, int spikes, Path file) {}

    private SpikeRecorder() {}

    public static boolean busy() {
        return recording || analysing;
    }

    public static Result last() {
        return last;
    }

    public static void clear() {
        last = null;
    }

    public static int secondsLeft() {
        // Rounds up: 1,001 ms left gives (1001 + 999) / 1000 = 2 seconds. -1 means not recording,
        // which renderHud checks.
        return recording ? (int) Math.max(0, (endsAtMillis - System.currentTimeMillis() + 999) / 1000) : -1;
    }

    public static void start(int seconds) {
        // Ignored while recording or analysing, so a second call cannot reset buffers or a
        // recording still in use.
        if (busy()) {
            return;
        }
        frames = 0;
        // Starting capacity; frame() grows both arrays when full.
        frameMs = new float[60_000];
        frameEnd = new long[60_000];
        baseNano = System.nanoTime();
        var now = Instant.now();
        baseEpochNanos = now.getEpochSecond() * 1_000_000_000L + now.getNano();
        lastFrameNano = 0L;
        try {
            var r = new Recording(Configuration.getConfiguration("profile"));
            r.setName("Vayxo lag spikes");
            // Stacks are sampled every 5 ms (native every 10 ms), and blocking events of at least
            // 4 ms keep stack traces, so waits inside a 33 ms spike show up.
            r.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(5));
            r.enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(10));
            r.enable("jdk.JavaMonitorEnter").withThreshold(Duration.ofMillis(4)).withStackTrace();
            r.enable("jdk.ThreadPark").withThreshold(Duration.ofMillis(4)).withStackTrace();
            r.enable("jdk.FileRead").withThreshold(Duration.ofMillis(4)).withStackTrace();
            r.enable("jdk.FileWrite").withThreshold(Duration.ofMillis(4)).withStackTrace();
            r.enable("jdk.SocketRead").withThreshold(Duration.ofMillis(4)).withStackTrace();
            r.enable("jdk.ThreadSleep").withThreshold(Duration.ofMillis(4)).withStackTrace();
            // The recording is kept on disk so finish can dump the whole window to a file.
            r.setToDisk(true);
            r.start();
            jfr = r;
        } catch (Throwable t) {
            BravoVan.LOGGER.warn("Vayxo: Flight Recorder isn't available - recording frame times only", t);
            jfr = null;
        }
        // The deadline is set after the recording starts, so the window counts from when sampling
        // runs.
        endsAtMillis = System.currentTimeMillis() + seconds * 1000L;
        recording = true;
        toast("Recording lag spikes", "Keep playing like when it lags - " + seconds + " seconds. Vayxo tells you when it's done.");
    }

    private static final boolean FRAME_LOG = Boolean.getBoolean("velo.frameLog");
    private static final float FRAME_LOG_MS = Float.parseFloat(System.getProperty("velo.frameLogMs", "30"));

    /** Called once per rendered frame: a heartbeat for the watchdog, a frame sample. */
    public static void frame() {
        // The heartbeat is sent on every frame, whether or not a recording is running.
        FreezeWatchdog.beat();
        if (!recording) {
            return;
        }
        long now = System.nanoTime();
        if (lastFrameNano != 0 && frames < MAX_FRAMES) {
            if (frames == frameMs.length) {
                // Capacity doubles, capped at MAX_FRAMES: 60,000, 120,000, 240,000, 400,000.
                // frameEnd is resized to the same length so both arrays stay parallel.
                frameMs = Arrays.copyOf(frameMs, Math.min(MAX_FRAMES, frames * 2));
                frameEnd = Arrays.copyOf(frameEnd, frameMs.length);
            }
            // Nanoseconds to milliseconds: 16,666,667 ns becomes 16.67 ms.
            frameMs[frames] = (now - lastFrameNano) / 1_000_000f;
            if (FRAME_LOG && frameMs[frames] > FRAME_LOG_MS) { // dev: where the frame spikes are
                BravoVan.LOGGER.info("spike-probe frame {} ms at {} s, screen {}",
                    frameMs[frames], (now - baseNano) / 1e9,
                    ClientCompat.currentScreen() == null ? "none"
                        : ClientCompat.currentScreen().getClass().getSimpleName());
            }
            // Stores the frame's end on the epoch-nanos scale so analyse can compare it with event
            // timestamps.
            frameEnd[frames] = baseEpochNanos + (now - baseNano);
            frames++;
        }
        lastFrameNano = now;
        // The window only ends inside frame(), so if no frames are drawn the recording runs on
        // until the next one.
        if (System.currentTimeMillis() >= endsAtMillis) {
            finish();
        }
    }

    private static void finish() {
        // Flags flip first; busy() stays true through analysis, so start cannot begin again until
        // the result task clears analysing.
        recording = false;
        analysing = true;
        var r = jfr;
        jfr = null;
        // Copies trimmed to the filled length give the analysis thread its own arrays, so the
        // fields can be freed here.
        float[] ms = Arrays.copyOf(frameMs, frames);
        long[] ends = Arrays.copyOf(frameEnd, frames);
        frameMs = new float[0];
        frameEnd = new long[0];
        toast("Lag spikes recorded", "Looking through the recording...");
        // File writing and event parsing run off the frame thread; the thread is a daemon, so it
        // does not keep the JVM running on exit.
        Thread.ofPlatform().daemon().name("velo-spike-analysis").start(() -> {
            Path file = null;
            int spikes = 0;
            String summary;
            try {
                var dir = VeloPaths.root().resolve("spike-reports");
                Files.createDirectories(dir);
                cleanup(dir);
                if (r != null) {
                    // The timestamp pattern makes file names sort in time order, which cleanup
                    // relies on.
                    file = dir.resolve("spikes-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".jfr");
                    // Stopped before dumping so the file covers the whole window.
                    r.stop();
                    r.dump(file);
                }
                var a = analyse(ms, ends, file);
                summary = a.text;
                spikes = a.spikes;
            } catch (Throwable t) {
                BravoVan.LOGGER.warn("Vayxo: lag spike analysis failed", t);
                summary = "Lag spike analysis failed: " + t;
            } finally {
                // Closing in finally releases the recording whether the dump and analysis
                // succeeded or not.
                if (r != null) {
                    try {
                        r.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            var result = new Result(summary, spikes, file);
            // last and analysing are only changed inside the task passed to execute, after the
            // Result is built.
            class_310.method_1551().execute(() -> {
                last = result;
                analysing = false;
                toast("Lag spike report ready", result.spikes() == 0
                    ? "No lag spikes in these 60 seconds - open Report a bug to send it anyway."
                    : result.spikes() + " lag spikes found - open Report a bug (pause menu) and send it.");
            });
        });
    }

    /** Keeps only the four newest recordings. */
    private static void cleanup(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            // Names sort newest first in reverse order; every file from index 4 on is deleted. Any
            // I/O error ends the cleanup silently.
            var all = files.filter(p -> p.getFileName().toString().endsWith(".jfr"))
                .sorted(Comparator.reverseOrder()).toList();
            for (int i = 4; i < all.size(); i++) {
                Files.deleteIfExists(all.get(i));
            }
        } catch (Exception ignored) {
        }
    }

    private record Analysis(String text, int spikes) {}

    private record Spike(long fromNanos, long toNanos, float ms, Map<String, Integer> stacks, List<String> causes) {}

    /** Frame times + the JFR file in, ready-made report out. */
    static Analysis analyse(float[] ms, long[] ends, Path file) throws Exception {
        var out = new StringBuilder(32_000);
        // Duration comes from the sum of frame times, not the wall clock.
        out.append("==== Vayxo lag spike report (").append(Math.round(sum(ms) / 1000.0)).append(" s, ")
            .append(ms.length).append(" frames) ====\n");
        // Under 10 frames returns early with a spike count of 0, before any percentile is taken.
        if (ms.length < 10) {
            out.append("Too few frames were drawn (game minimised or in a menu without rendering).\n");
            return new Analysis(out.toString(), 0);
        }

        var sorted = ms.clone();
        Arrays.sort(sorted);
        // Percentiles by index into the sorted copy: for 1,000 frames the median is sorted[500],
        // p99 is sorted[990] and p999 is sorted[999].
        float median = sorted[sorted.length / 2];
        float p99 = sorted[Math.min(sorted.length - 1, (int) (sorted.length * 0.99))];
        float p999 = sorted[Math.min(sorted.length - 1, (int) (sorted.length * 0.999))];
        float max = sorted[sorted.length - 1];
        // A median of 10 ms gives max(33, 30) = 33 ms; a median of 16.7 ms gives 50.1 ms.
        float threshold = Math.max(33f, median * 3f);
        out.append(String.format(Locale.ROOT, "Average %.0f FPS, median frame %.2f ms, 1%% low %.0f FPS (%.1f ms), 0.1%% %.1f ms, worst %.1f ms%n",
            ms.length / (sum(ms) / 1000.0), median, 1000f / p99, p99, p999, max));
        out.append(String.format(Locale.ROOT, "A spike = a frame over %.0f ms (3x the median, at least 33 ms)%n", threshold));

        var spikes = new ArrayList<Spike>();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i] >= threshold) {
                // A spike spans from its frame's end minus its duration to its end, on the
                // epoch-nanos scale.
                spikes.add(new Spike(ends[i] - (long) (ms[i] * 1_000_000f), ends[i],
                    ms[i], new HashMap<>(), new ArrayList<>()));
            }
        }
        out.append("Spikes: ").append(spikes.size()).append('\n');
        if (!spikes.isEmpty()) {
            // Start of the first frame; reported spike times are seconds since this point.
            long t0 = ends[0] - (long) (ms[0] * 1_000_000f);
            var when = new StringBuilder();
            // At most 60 spike times are listed.
            for (var s : spikes.subList(0, Math.min(60, spikes.size()))) {
                when.append(String.format(Locale.ROOT, "%.1fs(%.0fms) ", (s.fromNanos - t0) / 1e9, s.ms));
            }
            out.append("When: ").append(when.toString().strip()).append('\n');
        }
        if (file == null) {
            out.append("(No Flight Recorder on this Java - frame times only.)\n");
            return new Analysis(out.toString(), spikes.size());
        }

        // One pass over the file: collect what every line of the report needs.
        var allStacks = new HashMap<String, Integer>();
        var allocations = new HashMap<String, Long>();
        long gcCount = 0;
        double gcTotal = 0, gcMax = 0;
        String renderThread = null;
        var events = new ArrayList<RecordedEvent>(); // time-range events are matched against spikes later
        try (var rf = new RecordingFile(file)) {
            while (rf.hasMoreEvents()) {
                var e = rf.readEvent();
                switch (e.getEventType().getName()) {
                    case "jdk.GarbageCollection" -> {
                        // Run count, summed pauses and the longest single pause are collected over
                        // the whole recording.
                        double pause = e.getDuration("longestPause").toNanos() / 1e6;
                        gcCount++;
                        gcTotal += e.getDuration("sumOfPauses").toNanos() / 1e6;
                        gcMax = Math.max(gcMax, pause);
                        events.add(e);
                    }
                    case "jdk.ObjectAllocationSample" -> {
                        // Allocation weight is summed per first non-JDK frame over the whole
                        // recording, not per spike.
                        String frame = topFrame(e.getStackTrace(), true);
                        allocations.merge(frame, e.getLong("weight"), Long::sum);
                    }
                    case "jdk.ExecutionSample", "jdk.NativeMethodSample", "jdk.JavaMonitorEnter",
                         "jdk.ThreadPark", "jdk.FileRead", "jdk.FileWrite", "jdk.SocketRead",
                         "jdk.ThreadSleep", "jdk.SafepointBegin" -> {
                        var t = thread(e);
                        // renderThread is only used to report whether the render thread was seen
                        // at all.
                        if (t != null && renderThread == null && "Render thread".equals(t.getJavaName())) {
                            renderThread = t.getJavaName();
                        }
                        // Only events from the thread named "Render thread" are kept, plus every
                        // safepoint whatever its thread.
                        if ((t != null && "Render thread".equals(t.getJavaName()))
                            || e.getEventType().getName().equals("jdk.SafepointBegin")) {
                            events.add(e);
                        }
                    }
                    default -> {
                    }
                }
            }
        }

        // A sample only counts when it lies inside a spike (2 ms margin) - everything else is just noise.
        for (var e : events) {
            long from = nanos(e.getStartTime());
            long to = nanos(e.getEndTime());
            String type = e.getEventType().getName();
            for (var s : spikes) {
                // Overlap test with a 2 ms margin on both sides: an event ending at 101 ms still
                // counts for a spike starting at 103 ms. One event can count for several spikes.
                if (to < s.fromNanos - 2_000_000 || from > s.toNanos + 2_000_000) {
                    continue;
                }
                switch (type) {
                    case "jdk.ExecutionSample", "jdk.NativeMethodSample" -> {
                        // The top 10 frames form the key, so samples with identical stacks are
                        // counted together.
                        String stack = stack(e.getStackTrace(), 10);
                        s.stacks.merge(stack, 1, Integer::sum);
                        allStacks.merge(stack, 1, Integer::sum);
                    }
                    case "jdk.GarbageCollection" -> s.causes.add(String.format(Locale.ROOT, "GC %s, pause %.1f ms",
                        e.getString("name"), e.getDuration("longestPause").toNanos() / 1e6));
                    // Safepoints shorter than 4 ms are dropped as causes.
                    case "jdk.SafepointBegin" -> {
                        double d = (to - from) / 1e6;
                        if (d >= 4) {
                            s.causes.add(String.format(Locale.ROOT, "JVM safepoint %.1f ms", d));
                        }
                    }
                    // substring(4) removes the "jdk." prefix, so "jdk.ThreadPark" is reported as
                    // "ThreadPark".
                    default -> s.causes.add(String.format(Locale.ROOT, "%s %.1f ms at %s", type.substring(4),
                        (to - from) / 1e6, topFrame(e.getStackTrace(), false)));
                }
            }
        }

        out.append(String.format(Locale.ROOT, "Garbage collection: %d runs, %.0f ms paused in total, longest pause %.1f ms%n",
            gcCount, gcTotal, gcMax));
        out.append("Java: ").append(System.getProperty("java.vm.name")).append(' ')
            .append(System.getProperty("java.version")).append(", heap max ")
            .append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append(" MB\n");
        if (renderThread == null) {
            out.append("(The render thread wasn't seen in the samples.)\n");
        }

        out.append("\n---- What the render thread did during the spikes (all spikes together) ----\n");
        appendTop(out, allStacks, 12);

        out.append("\n---- The worst spikes ----\n");
        var worst = new ArrayList<>(spikes);
        worst.sort((a, b) -> Float.compare(b.ms, a.ms));
        long t0 = ends[0] - (long) (ms[0] * 1_000_000f);
        for (var s : worst.subList(0, Math.min(12, worst.size()))) {
            out.append(String.format(Locale.ROOT, "%n# %.1f ms at %.1f s%n", s.ms, (s.fromNanos - t0) / 1e9));
            // Repeated causes are listed once, at most six, in event order.
            s.causes.stream().distinct().limit(6).forEach(c -> out.append("  ! ").append(c).append('\n'));
            appendTop(out, s.stacks, 3);
        }

        // Who allocates the garbage that ends up in GCs.
        out.append("\n---- Biggest allocators (whole recording, causes GC) ----\n");
        // Ten largest summed weights, shown as bytes / 1,048,576 in MB.
        allocations.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .limit(10).forEach(en -> out.append(String.format(Locale.ROOT, "%8.1f MB  %s%n", en.getValue() / 1048576.0, en.getKey())));

        // The report is cut to 120,000 characters with a marker.
        String text = out.length() > 120_000 ? out.substring(0, 120_000) + "\n[... cut ...]\n" : out.toString();
        return new Analysis(text, spikes.size());
    }

    private static void appendTop(StringBuilder out, Map<String, Integer> stacks, int count) {
        if (stacks.isEmpty()) {
            out.append("  (no samples - the time went to waiting for the GPU/driver or outside Java)\n");
            return;
        }
        // Percentages are of this map's own total: 30 of 120 samples prints 25%.
        int total = stacks.values().stream().mapToInt(Integer::intValue).sum();
        stacks.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .limit(count).forEach(en -> {
                out.append(String.format(Locale.ROOT, "  %d samples (%d%%):%n", en.getValue(),
                    Math.round(100.0 * en.getValue() / total)));
                for (String line : en.getKey().split("\n")) {
                    out.append("      ").append(line).append('\n');
                }
            });
    }

    private static RecordedThread thread(RecordedEvent e) {
        // Execution samples name their thread in the sampledThread field; other events carry it as
        // the event thread.
        if (e.hasField("sampledThread")) {
            return e.getThread("sampledThread");
        }
        return e.getThread();
    }

    private static long nanos(Instant t) {
        // Same epoch-nanos scale as frameEnd and the spike bounds.
        return t.getEpochSecond() * 1_000_000_000L + t.getNano();
    }

    private static String stack(RecordedStackTrace trace, int depth) {
        if (trace == null) return "(no stack)";
        var b = new StringBuilder();
        int n = 0;
        for (var f : trace.getFrames()) {
            // Keeps at most depth frames, top first; line numbers are added only when positive.
            if (n++ >= depth) break;
            b.append(f.getMethod().getType().getName()).append('.').append(f.getMethod().getName());
            if (f.getLineNumber() > 0) b.append(':').append(f.getLineNumber());
            b.append('\n');
        }
        return b.toString().strip();
    }

    /** First frame outside java./jdk./sun., else the very first frame. */
    private static String topFrame(RecordedStackTrace trace, boolean skipJdk) {
        if (trace == null || trace.getFrames().isEmpty()) {
            return "(no stack)";
        }
        for (var f : trace.getFrames()) {
            String c = f.getMethod().getType().getName();
            if (c.startsWith("java.") || c.startsWith("jdk.") || c.startsWith("sun.")) {
                continue;
            }
            return c + "." + f.getMethod().getName() + (f.getLineNumber() > 0 ? ":" + f.getLineNumber() : "");
        }
        // Reached only when every frame is in a JDK package; this fallback omits the line number.
        RecordedFrame f = trace.getFrames().get(0);
        return f.getMethod().getType().getName() + "." + f.getMethod().getName();
    }

    private static double sum(float[] values) {
        double s = 0;
        for (float v : values) s += v;
        return s;
    }

    private static void toast(String title, String body) {
        // Each toast is shown for 7,000 ms.
        NotificationOverlay.show(new NotificationOverlay.Toast(null, null, title, body, 7000L, null, null, null));
    }

    /** "Recording lag spikes 23 s" with a blinking dot - only drawn while recording or analysing. */
    public static void renderHud(class_332 context, int screenWidth) {
        int left = secondsLeft();
        // Drawn while recording (left at 0 or more) or while analysing.
        if (left < 0 && !analysing) {
            return;
        }
        class_327 textRenderer = class_310.method_1551().field_1772;
        String label = left >= 0 ? "Recording lag spikes  " + left + " s" : "Analysing lag spikes...";
        // 18 px added to the text width leaves room for the dot; x centres the box on the screen.
        int w = textRenderer.method_1727(label) + 18;
        int x = (screenWidth - w) / 2;
        VeloDraw.fillRounded(context, x, 4, w, 14, 7, 0xC0101014);
        // The dot blinks every 500 ms while recording and stays solid while analysing.
        boolean blink = System.currentTimeMillis() / 500 % 2 == 0;
        VeloDraw.fillCircle(context, x + 8.0F, 11.0F, 2.5f, blink || left < 0 ? 0xFFFF3B47 : 0x60FF3B47);
        context.method_25303(textRenderer, label, x + 14, 7, 0xFFFFFFFF);
    }
}
