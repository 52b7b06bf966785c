package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;

/**
 * The timeline - record a selected area tick by tick and scrub through it frame by frame.
 *
 * <p>Recording snapshots the area at the start and then, on each server tick of
 * the recorded level, captures what changed as a compact diff: position index,
 * raw state before, and raw state after.
 *
 * <p>Replay saves the area as it currently is, shows frames by applying the
 * diffs forwards or backwards, and puts the saved area back when it is left.
 */
public final class Timeline {
    private Timeline() {
    }

    public static final int MAX_VOLUME = 1_000_000;
    private static final long MAX_MEMORY_INTS = 40_000_000L;

    public enum Phase {
        IDLE, RECORDING
    }

    /**
     * One finished recording.
     */
    public static final class Recording {
        final int number;
        final int[] box;
        final int sx, sy, sz;
        /**
         * The level the recording was taken on - only that level's ticks are recorded.
         */
        final Object level;
        /** Raw state ids of the area when recording started. */
        final int[] first;
        /** Raw state ids of the area as of the latest recorded tick. */
        int[] last;
        /**
         * One diff per tick: [index, from, to, ...].
         */
        final List<int[]> diffs = new ArrayList<>();
        long stored;

        Recording(int number, int[] box, Object level) {
            this.number = number;
            this.box = box;
            this.sx = box[3] - box[0] + 1;
            this.sy = box[4] - box[1] + 1;
            this.sz = box[5] - box[2] + 1;
            this.level = level;
            this.first = new int[sx * sy * sz];
        }

        public int number() {
            return number;
        }

        public synchronized int frames() {
            return diffs.size();
        }

        public String size() {
            return sx + "x" + sy + "x" + sz;
        }
    }

    private static volatile Phase phase = Phase.IDLE;

    // the server thread records and applies frames while the keys and GUI run
    // on the render thread, so the shared state is guarded by the class lock.

    private static final List<Recording> RECORDINGS = new ArrayList<>();

    // ---- recording - phase one ----

    private static Recording recording;
    private static int counter;

    // ---- replay - phase two ----

    private static volatile Recording replay;
    /** The authored world the frames write over - every block's raw id, on the server thread. */
    private static int[] saved;
    /** Raw state ids currently placed in the world during replay. */
    private static int[] showing;
    /** The frame the world currently shows. */
    private static volatile int shownFrame;
    private static int targetFrame;
    private static boolean playing;
    private static double accumulator;
    private static int heldTicks;

    public static Phase phase() {
        return phase;
    }

    public static boolean replayOpen() {
        return replay != null;
    }

    public static int recordingFrames() {
        Recording r = recording;
        return r == null ? 0 : r.frames();
    }

    public static int frameCount() {
        Recording r = replay;
        return r == null ? 0 : r.frames();
    }

    public static int shownFrame() {
        return shownFrame;
    }

    public static boolean playing() {
        return playing;
    }

    /**
     * The area of the open replay, or else of the running recording.
     */
    public static int[] box() {
        Recording r = replay != null ? replay : recording;
        return r == null ? null : r.box;
    }

    /**
     * A snapshot of the kept recordings.
     */
    public static synchronized List<Recording> recordings() {
        return List.copyOf(RECORDINGS);
    }

    /**
     * How many blocks frame {@code frame} of the open replay changes.
     */
    public static synchronized int changesAt(int frame) {
        Recording r = replay;
        if (r == null || frame < 1 || frame > r.diffs.size())
            return 0;
        return r.diffs.get(frame - 1).length / 3;
    }

    // ================== keys ==================

    /**
     * K: start recording, stop recording, or leave a replay.
     */
    public static void toggle() {
        if (replay != null) {
            closeReplay();
        } else if (phase == Phase.RECORDING) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    // ================== recording - phase one ==================

    private static void startRecording() {
        int[] b = RmState.box();
        if (b == null) {
            RmState.error("Select the area to record first, then press K");
            return;
        }
        if (!RedstoneMode.canEdit()) {
            RmState.error("Recording needs singleplayer creative");
            return;
        }
        if (RmState.volume() > MAX_VOLUME) {
            RmState.error("Area too big to record (max " + MAX_VOLUME + " blocks)");
            return;
        }
        int[] area = b.clone();
        RmWorld.onServer(level -> {
            synchronized (Timeline.class) {
                Recording r = new Recording(++counter, area, level);
                for (int x = 0; x < r.sx; x++) {
                    for (int y = 0; y < r.sy; y++) {
                        for (int z = 0; z < r.sz; z++) {
                            r.first[(x * r.sy + y) * r.sz + z] =
                                RmWorld.rawId(RmWorld.state(level, area[0] + x, area[1] + y, area[2] + z));
                        }
                    }
                }
                // last starts equal to first, so the first tick only records what changed since
                // the recording started.
                r.last = r.first.clone();
                // The first full snapshot counts toward the memory limit, one int per cell.
                r.stored = r.first.length;
                recording = r;
                phase = Phase.RECORDING;
            }
            class_310.method_1551().execute(() -> RmState.info("Recording - run your contraption, K stops"));
        });
    }

    /**
     * The recording hook, called per server level tick: stores the changes since
     * the previous tick as one frame, and stops the recording once the frame or
     * memory limit is reached.
     */
    public static void onServerTick(Object level) {
        Recording r = recording;
        // Only ticks of the level the recording was taken on are captured; ticks of other levels
        // are ignored.
        if (phase != Phase.RECORDING || r == null || level != r.level)
            return;
        synchronized (Timeline.class) {
            int[] scratch = new int[96]; // 32 changed cells, grows only if more change
            int used = 0;
            for (int x = 0; x < r.sx; x++) {
                for (int y = 0; y < r.sy; y++) {
                    for (int z = 0; z < r.sz; z++) {
                        int i = (x * r.sy + y) * r.sz + z;
                        int id = RmWorld.rawId(RmWorld.state(level, r.box[0] + x, r.box[1] + y, r.box[2] + z));
                        if (id == r.last[i])
                            continue;
                        // Each changed cell needs 3 ints; the buffer doubles whenever the next
                        // triple would not fit.
                        if (used + 3 > scratch.length) {
                            scratch = Arrays.copyOf(scratch, scratch.length * 2);
                        }
                        scratch[used++] = i;
                        // The state before the change is stored with each change so a frame can be
                        // undone when scrubbing backwards.
                        scratch[used++] = r.last[i];
                        scratch[used++] = id;
                        r.last[i] = id;
                    }
                }
            }
            // frames() locks the recording itself, so adding here also takes that lock to keep
            // size reads from the render thread consistent.
            synchronized (r) {
                // An empty diff is still added, so every server tick is one frame even when
                // nothing changed.
                r.diffs.add(Arrays.copyOf(scratch, used));
            }
            // Every frame adds its triples plus a fixed overhead of 4 to the count of stored ints
            // that is checked against MAX_MEMORY_INTS.
            r.stored += used + 4;
            if (r.diffs.size() >= RmSettings.get().timelineFrames || r.stored > MAX_MEMORY_INTS) {
                // Stopping is handed to the render thread; later ticks before it runs can still
                // add frames, so the count may pass the limit by a few.
                class_310.method_1551().execute(Timeline::stopRecording);
            }
        }
    }

    private static void stopRecording() {
        Recording r = recording;
        if (phase != Phase.RECORDING || r == null)
            return;
        synchronized (Timeline.class) {
            phase = Phase.IDLE;
            recording = null;
            // A recording with no frames is dropped rather than kept or opened.
            if (r.frames() == 0) {
                class_310.method_1551().execute(() -> RmState.error("Nothing recorded - the world didn't run"));
                return;
            }
            RECORDINGS.add(r);
            // At least one recording is always kept, even if the setting is 0 or negative; the
            // oldest ones are dropped first.
            while (RECORDINGS.size() > Math.max(1, RmSettings.get().keepRecordings)) {
                RECORDINGS.removeFirst();
            }
        }
        openReplay(r);
    }

    // ================== replay - phase two ==================

    public static void openReplay(Recording r) {
        // Any open replay is closed first so its saved area is restored before another replay
        // takes over.
        if (replay != null)
            closeReplay();
        if (phase == Phase.RECORDING) {
            RmState.error("Stop the recording first (K)");
            return;
        }
        TickControls.setReplay(true);
        replay = r;
        playing = false;
        // The replay opens on the final frame, which matches r.last.
        int last = r.frames();
        targetFrame = last;
        shownFrame = last;
        RmWorld.onServer(level -> {
            synchronized (Timeline.class) {
                // keep the authored world for closing the replay, then show the last frame
                int[] current = new int[r.first.length];
                for (int x = 0; x < r.sx; x++) {
                    for (int y = 0; y < r.sy; y++) {
                        for (int z = 0; z < r.sz; z++) {
                            current[(x * r.sy + y) * r.sz + z] =
                                RmWorld.rawId(RmWorld.state(level, r.box[0] + x, r.box[1] + y, r.box[2] + z));
                        }
                    }
                }
                saved = current;
                // showing starts as a copy of the live area; saved must stay untouched so closing
                // can restore it.
                showing = current.clone();
                // The live area can differ from the recorded end state, so the whole snapshot is
                // compared, not only the cells in the diffs.
                applyAbsolute(level, r, r.last); // the world may differ from the last frame - set it absolutely
                shownFrame = last;
            }
        });
        RmState.info("Replay #" + r.number + " - scrub with the slider or \u2190 \u2192, \u2191 plays, K leaves");
    }

    /**
     * Leave the replay - the authored world comes back the way it was.
     */
    public static void closeReplay() {
        Recording r = replay;
        if (r == null)
            return;
        replay = null;
        playing = false;
        RmWorld.onServer(level -> {
            synchronized (Timeline.class) {
                // saved can be null if the replay closes before the opening task ran on the server
                // thread; then there is nothing to restore.
                if (saved != null)
                    applyAbsolute(level, r, saved);
                saved = null;
                showing = null;
            }
            class_310.method_1551().execute(() -> {
                if (replay == null)
                    TickControls.setReplay(false);
            });
        });
        RmState.info("Left the replay - area restored");
    }

    /**
     * Set the replay to an absolute snapshot, touching only the blocks that
     * differ from what is shown.
     */
    private static void applyAbsolute(Object level, Recording r, int[] target) {
        for (int i = 0; i < target.length; i++) {
            if (showing[i] != target[i]) {
                setIndex(level, r, i, target[i]);
                showing[i] = target[i];
            }
        }
    }

    private static void setIndex(Object level, Recording r, int i, int id) {
        // Index layout is x-major, then y, then z: i = (x * sy + y) * sz + z, the same formula
        // used when capturing. Example: with sy = 4 and sz = 5, i = 47 gives x = 2, y = 1, z = 2.
        int x = i / (r.sy * r.sz), y = (i / r.sz) % r.sy, z = i % r.sz;
        // block update flags
        RmWorld.set(level, r.box[0] + x, r.box[1] + y, r.box[2] + z, RmWorld.byRawId(id), 818);
    }

    /**
     * Scrub - signed frames from where we are, applying only the diffs between.
     */
    public static void scrub(int delta) {
        playing = false;
        seek(targetFrame + delta);
    }

    /**
     * Seek to a position given as 0..1 across the recording.
     */
    public static void seekFraction(double fraction) {
        playing = false;
        // The fraction is clamped to 0..1 and rounded, so for 40 frames a value of 0.5 seeks to
        // frame 20.
        seek((int) Math.round(Math.clamp(fraction, 0, 1) * frameCount()));
    }

    public static void togglePlay() {
        playing = !playing;
        // Pressing play at the end starts again from frame 0.
        if (playing && targetFrame >= frameCount())
            seek(0);
        accumulator = 0;
    }

    /**
     * Playback speeds that changeSpeed steps through.
     */
    private static final double[] SPEEDS = {0.05, 0.1, 0.25, 0.5, 1, 2, 4};

    public static void changeSpeed(int direction) {
        RmSettings.Data s = RmSettings.get();
        int i = 0;
        // Finds the first speed that is not below the current one, with a small tolerance for
        // rounding; a value above the table stops at the last entry.
        while (i < SPEEDS.length - 1 && SPEEDS[i] < s.playbackSpeed - 1e-6)
            i++;
        s.playbackSpeed = SPEEDS[Math.max(0, Math.min(SPEEDS.length - 1, i + direction))];
        RmSettings.save();
    }

    /**
     * The seek itself - on the server thread, collects the net state at every
     * position touched by the diffs between the shown frame and {@code frame},
     * and sets each of them once.
     */
    private static void seek(int frame) {
        Recording r = replay;
        if (r == null)
            return;
        // The target is clamped to 0..frames(); targetFrame is updated at once, so repeated scrubs
        // add up before the server applies them.
        int to = Math.max(0, Math.min(r.frames(), frame));
        targetFrame = to;
        RmWorld.onServer(level -> {
            synchronized (Timeline.class) {
                // The task runs later on the server thread; if the replay was closed or replaced
                // in between, or the saved area was already dropped, this seek has no target and
                // is skipped.
                if (replay != r || showing == null)
                    return;
                int from = shownFrame;
                Map<Integer, Integer> changed = new HashMap<>();
                if (to > from) {
                    // Diff f takes frame f to frame f + 1, so moving from frame 2 to frame 5
                    // applies diffs 2, 3 and 4.
                    for (int f = from; f < to; f++) {
                        int[] d = r.diffs.get(f);
                        for (int i = 0; i < d.length; i += 3)
                            changed.put(d[i], d[i + 2]);
                    }
                } else {
                    for (int f = from - 1; f >= to; f--) {
                        int[] d = r.diffs.get(f);
                        // Backwards, each frame's triples are walked last to first and the "from"
                        // value is stored, so the earliest overwritten state of a cell is what
                        // remains in the map.
                        for (int i = d.length - 3; i >= 0; i -= 3)
                            changed.put(d[i], d[i + 1]);
                    }
                }
                for (Map.Entry<Integer, Integer> e : changed.entrySet()) {
                    if (showing[e.getKey()] != e.getValue()) {
                        setIndex(level, r, e.getKey(), e.getValue());
                        showing[e.getKey()] = e.getValue();
                    }
                }
                shownFrame = to;
            }
        });
    }

    /**
     * Per game tick: timeline keys and auto-playback.
     */
    public static void tick() {
        if (replay == null || !RedstoneMode.active())
            return;
        while (RmKeys.STEP.method_1436()) {
            scrub(RmKeys.shift() ? 10 : 1);
            heldTicks = 0;
        }
        while (RmKeys.BACK.method_1436()) {
            scrub(RmKeys.shift() ? -10 : -1);
            heldTicks = 0;
        }
        if (RmKeys.STEP.method_1434() || RmKeys.BACK.method_1434()) {
            // After a key has been held for more than 6 ticks, it steps one frame per tick.
            if (++heldTicks > 6)
                scrub(RmKeys.STEP.method_1434() ? 1 : -1);
        } else {
            heldTicks = 0;
        }
        while (RmKeys.PLAY.method_1436())
            togglePlay();
        while (RmKeys.REWIND.method_1436()) {
            playing = false;
            seek(0);
        }
        if (playing) {
            // Speed adds up across ticks, so a speed of 0.25 moves one frame every four ticks and
            // a speed of 2 moves two frames per tick.
            accumulator += RmSettings.get().playbackSpeed;
            int steps = (int) accumulator;
            if (steps > 0) {
                accumulator -= steps;
                int next = targetFrame + steps;
                // Playback stops at the last frame instead of running past it.
                if (next >= frameCount()) {
                    next = frameCount();
                    playing = false;
                }
                seek(next);
            }
        }
    }

    public static String speedComponent() {
        return String.format(Locale.ROOT, "%.2fx", RmSettings.get().playbackSpeed);
    }

    // ================== cleanup ==================

    /**
     * Leave any replay and drop all recordings, including a running one.
     */
    public static synchronized void discardAll() {
        // A running recording is dropped without stopping it, so its frames are never kept.
        if (replay != null)
            closeReplay();
        RECORDINGS.clear();
        recording = null;
        phase = Phase.IDLE;
    }
}
