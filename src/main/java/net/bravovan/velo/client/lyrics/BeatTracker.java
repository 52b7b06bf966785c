package net.bravovan.velo.client.lyrics;

import java.util.ArrayDeque;
import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.clips.DesktopAudio;

/**
 * Beats in the desktop sound, for the lyrics pulse. Listening starts on the first {@link #request()}
 * and stops two seconds after the last one. Every 20 ms the loudness of the window is compared with
 * the last ~1.3 s: a jump well above the average, at least 280 ms after the previous beat, is a beat;
 * a jump of twice the average or more is a big one. BPM is the median of the last eight gaps.
 */
@Environment(EnvType.CLIENT)
public final class BeatTracker {
    private BeatTracker() {}

    private static final int WINDOW = 960;              // 20 ms at 48 kHz
    private static final int HISTORY = 65;              // ~1.3 s of windows
    private static final long IDLE_NANOS = 2_000_000_000L, MIN_GAP_NANOS = 280_000_000L;
    private static final float QUIET = 0.004f;

    /**
     * Volatile: the listener thread writes these and other threads read them.
     */
    private static volatile long requestedAt;
    private static volatile boolean running, unavailable, quiet = true, big;
    private static volatile int beats;
    private static volatile float strength, bpm, level;
    private static volatile long lastBeatNanos;

    /** Keeps the tracker listening; call every frame it is wanted. */
    public static synchronized void request() {
        // The timestamp is refreshed even while running; that is what keeps the loop alive.
        requestedAt = System.nanoTime();
        // Unavailable is never reset, so after one failed open the tracker never tries again.
        if (running || unavailable) return;
        running = true;
        // A daemon thread, so it can't keep the game from exiting.
        Thread.ofPlatform().daemon().name("velo-beat-tracker").start(BeatTracker::listen);
    }

    /** No desktop sound can be read on this system. */
    public static boolean unavailable() {
        return unavailable;
    }

    public static boolean listening() {
        return running;
    }

    /** Nothing (or next to nothing) is playing. */
    public static boolean quiet() {
        return quiet;
    }

    /** The last beat was a big one. */
    public static boolean big() {
        return big;
    }

    /** Beats counted so far; a change is a new beat. */
    public static int beats() {
        return beats;
    }

    /** How far the last beat stood above the average (1 = not at all). */
    public static float strength() {
        return strength;
    }

    public static float bpm() {
        return bpm;
    }

    /** Loudness of the last window, 0..1. */
    public static float level() {
        return level;
    }

    public static long lastBeatNanos() {
        return lastBeatNanos;
    }

    private static void listen() {
        DesktopAudio audio = DesktopAudio.open();
        if (audio == null) {
            unavailable = true;
            running = false;
            return;
        }
        float[] samples = new float[WINDOW];
        float[] energies = new float[HISTORY];
        ArrayDeque<Long> gaps = new ArrayDeque<>();
        int filled = 0, at = 0;
        try {
            // Stops two seconds after the last request or when the audio source dies. A new
            // request starts a fresh thread.
            while (System.nanoTime() - requestedAt < IDLE_NANOS && !audio.dead()) {
                Thread.sleep(20);
                audio.read(samples, WINDOW);
                float sum = 0;
                for (float s : samples) sum += s * s;
                float energy = sum / WINDOW;
                // Level is the RMS times 4, capped at 1: an RMS of 0.25 or more reads as full.
                // QUIET (0.004) is therefore an RMS of 0.001.
                level = Math.min(1f, (float) Math.sqrt(energy) * 4f);
                float average = 0;
                for (int i = 0; i < filled; i++) average += energies[i];
                // The average is taken before this window is stored, so a beat is measured against
                // the history without itself.
                average = filled == 0 ? 0 : average / filled;
                energies[at] = energy;
                at = (at + 1) % HISTORY;
                filled = Math.min(HISTORY, filled + 1);
                quiet = level < QUIET;
                long now = System.nanoTime();
                // Needs 16 windows (65 / 4), about 320 ms, before any beat. Energy must be at
                // least 1.4 times the average.
                if (quiet || filled < HISTORY / 4 || energy < average * 1.4f || now - lastBeatNanos < MIN_GAP_NANOS) continue;
                // An average of zero with sound present counts as a big beat.
                float ratio = average <= 0 ? 2f : energy / average;
                // A gap of two seconds or more still counts as a beat but is left out of the BPM.
                if (lastBeatNanos != 0 && now - lastBeatNanos < 2_000_000_000L) {
                    gaps.addLast(now - lastBeatNanos);
                    if (gaps.size() > 8) gaps.removeFirst();
                    long[] sorted = gaps.stream().mapToLong(Long::longValue).toArray();
                    Arrays.sort(sorted);
                    // The median of up to eight gaps; with an even count it takes the upper
                    // middle. Gaps of 500 ms give 60e9 / 5e8 = 120 BPM.
                    bpm = 60e9f / sorted[sorted.length / 2];
                }
                strength = ratio;
                big = ratio >= 2f;
                lastBeatNanos = now;
                beats++;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            audio.shutdown();
            // Cleared in finally, so the next request can start a new listener even after an
            // interruption.
            running = false;
        }
    }
}
