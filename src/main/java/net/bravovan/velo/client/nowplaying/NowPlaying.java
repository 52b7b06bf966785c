package net.bravovan.velo.client.nowplaying;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whatever is playing on this computer, and the handle back to it.
 *
 * <p>One background thread talks to the operating system; everything else
 * reads the result through {@link #state()}.
 *
 * <p>The thread runs only while someone has acquired the feature, and stops
 * once all of them have released it. A failed read is logged once and simply
 * tried again on the next poll.
 */
public final class NowPlaying {

    private static final Logger LOGGER = LoggerFactory.getLogger("velo-client");

    /**
     * How long a control press wins over what the player reports back, so a
     * slow player doesn't snap the display back before it has caught up.
     */
    private static final long HOLD = 1_500_000_000L;
    private static final LinkedBlockingQueue<Runnable> COMMANDS = new LinkedBlockingQueue<>();
    private static volatile MediaState state;
    private static volatile boolean running;
    private static volatile Thread worker;
    private static volatile MediaBackend backend;
    private static volatile long playingHeldUntil;
    private static volatile long volumeHeldUntil;
    private static volatile long positionHeldUntil;
    /**
     * Negative means no volume command is waiting; zero and up is the latest level a drag asked
     * for.
     */
    private static volatile double pendingVolume = -1;
    private static volatile int trackSerial;
    /**
     * Bumps when the same track changes between playing and paused on its
     * own; presses made through {@link #playPause()} don't count.
     */
    private static volatile int playStateSerial;
    /**
     * Touched only from the worker through merge, so it needs no volatile.
     */
    private static String lastKey;
    private static volatile Boolean lastPlaying;

    private NowPlaying() {
    }

    /** Who is currently asking for this to exist. */
    private static final Set<String> USERS = ConcurrentHashMap.newKeySet();

    /**
     * Ask for it: a part of the client wants this feature running.
     *
     * @param who a name for whoever is asking ("overlay", "widget")
     */
    public static synchronized void acquire(String who) {
        // A set, so acquiring twice under one name needs only one release.
        USERS.add(who);
        start();
    }

    /**
     * Done with it. The worker only stops once nobody at all still wants it.
     */
    public static synchronized void release(String who) {
        USERS.remove(who);
        // Releasing a name that never acquired still stops the worker if the set ends up empty.
        if (USERS.isEmpty()) stop();
    }

    /** Start asking the operating system what is playing, if not already. */
    public static synchronized void start() {
        // Guards against a second worker; stop clears the flag, so a later start always makes a
        // fresh thread.
        if (running) return;
        running = true;
        worker = new Thread(NowPlaying::loop, "Velo Now Playing");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Stop asking. The worker closes its backend on the way out, which on
     * Windows also ends the helper process.
     */
    public static synchronized void stop() {
        running = false;
        if (worker != null) {
            // The interrupt cuts short the command wait or the settle sleep; the worker's own
            // check of worker against itself ends it even if the interrupt is swallowed.
            worker.interrupt();
            worker = null;
        }
        // Cleared here at once, so readers see the feature off before the old worker has finished
        // closing its backend.
        state = null;
    }

    public static boolean running() {
        return running;
    }

    /**
     * The last thing the operating system reported.
     *
     * @return that - or {@code null} when the feature is off or nothing is
     *         playing
     */
    public static MediaState state() {
        return state;
    }

    /** Bumps once per new track, as told apart by its track key. */
    public static int trackSerial() {
        return trackSerial;
    }

    /**
     * Bumps when the music changes between playing and paused without a
     * press from here.
     */
    public static int playStateSerial() {
        return playStateSerial;
    }

    /** Asks the cover art cache for the current track's artwork, or for none. */
    public static void syncCover() {
        MediaState s = state;
        CoverArt.want(s == null ? null : s.art());
    }

    private static void loop() {
        boolean failedOnce = false;
        Thread self = Thread.currentThread();
        // Held locally and closed on every way out: the field may already name
        // a newer backend by the time this thread ends.
        MediaBackend mine = MediaBackend.forThisOs();
        // Published for the command closures, which reach the backend through this field rather
        // than through the local.
        backend = mine;
        try {
            // A stop followed quickly by a start gives a new worker; this check makes the old one
            // leave even though running is true again.
            while (running && worker == self) {
                try {
                    merge(mine.poll());
                    // Reset on success, so a later run of failures is logged once more.
                    failedOnce = false;
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    if (!failedOnce) {
                        LOGGER.warn("Now Playing: couldn't read the system media session ({})", e.toString());
                        failedOnce = true;
                    }
                    // A failed read is treated as nothing playing, which also resets the track key
                    // so the next good read counts as a new track.
                    merge(null);
                }
                // Slow while nothing plays; on Windows the helper pushes its
                // updates, so polling it often is cheap.
                long wait;
                // Uses the state merge just wrote, so a poll that found nothing backs off to 1.5
                // seconds.
                if (state == null) wait = 1500;
                else if (mine instanceof WindowsSmtc) wait = 250;
                else wait = 600;
                // Wait for the next poll, running any presses that arrive.
                Runnable command = COMMANDS.poll(wait, TimeUnit.MILLISECONDS);
                boolean ran = false;
                while (command != null) {
                    ran = true;
                    try {
                        command.run();
                    } catch (RuntimeException e) {
                        // One press that failed must not cost us the next.
                        LOGGER.debug("Now Playing command failed", e);
                    }
                    // Drains whatever else queued up without waiting, so a burst of presses runs
                    // in one go before the next poll.
                    command = COMMANDS.poll();
                }
                // Give the player a moment to settle after a press before
                // reading it again; the Windows helper needs no such pause.
                if (ran && !(mine instanceof WindowsSmtc)) Thread.sleep(140);
            }
        } catch (InterruptedException ignored) {
            // stopped
        } finally {
            mine.close();
            // Only the worker whose backend is still current clears the shared fields; an older
            // worker must not wipe what a newer one set up.
            if (backend == mine) {
                backend = null;
                state = null;
            }
        }
    }

    /** Takes a fresh reading and keeps what a control press recently earned. */
    private static void merge(MediaState polled) {
        MediaState mine = state;

        if (polled == null) {
            // Nothing is playing; forget the last track too, so the next one
            // counts as new.
            state = null;
            lastKey = null;
            lastPlaying = null;
            return;
        }

        // What a press said a moment ago beats what the player, which may
        // not have caught up yet, now reports.
        long now = System.nanoTime();
        // Holds and smoothing apply only while the track key matches; any other key is a new
        // track.
        boolean sameTrack = mine != null && mine.trackKey().equals(polled.trackKey());
        MediaState merged = polled;
        if (sameTrack) {
            // The playing flag is held only when it disagrees; once the player agrees, the reading
            // wins.
            if (now < playingHeldUntil && mine.playing() != polled.playing()) merged = merged.withPlaying(mine.playing());
            if (now < volumeHeldUntil && mine.volume() >= 0) merged = merged.withVolume(mine.volume());
            // The held position is carried forward with positionNow, so it keeps advancing while
            // the hold lasts.
            if (now < positionHeldUntil) merged = merged.withPosition(mine.positionNow());
            // While a track carries on, move a quarter of the way toward the
            // reported position instead of jumping to it.
            long ours = mine.positionNow();
            long theirs = polled.positionNow();
            // Only when no hold changed anything, playback agrees and the gap is under 1200 ms.
            // E.g. ours 10,000 and theirs 10,800 gives 10,200; a gap of 1200 or more jumps
            // straight to the reported value.
            if (merged == polled && mine.playing() == polled.playing() && Math.abs(ours - theirs) < 1200) {
                merged = merged.withPosition(ours + (theirs - ours) / 4);
            }
        } else {
            // A new track drops every hold.
            positionHeldUntil = 0;
            volumeHeldUntil = 0;
            playingHeldUntil = 0;
        }
        state = merged;

        String key = merged.trackKey();
        // Compares with the last key merged, not the previous state, so a track that returns after
        // a stretch of nothing still counts as new.
        if (!key.equals(lastKey)) {
            lastKey = key;
            trackSerial++;
        } else if (lastPlaying != null && lastPlaying != merged.playing()) {
            playStateSerial++;
        }
        lastPlaying = merged.playing();
    }

    /** Plays the music if it's paused and pauses it if it's playing. */
    public static void playPause() {
        MediaState s = state;
        if (s == null) return;
        // Show the toggle at once and hold it until the player catches up.
        state = s.withPlaying(!s.playing());
        // Set ahead of the merge so this press does not bump playStateSerial.
        lastPlaying = !s.playing();
        playingHeldUntil = System.nanoTime() + HOLD;
        // The closure captures the state from before the toggle, not the one just shown.
        command(() -> backend.playPause(s));
    }

    public static void next() {
        MediaState s = state;
        if (s != null) command(() -> backend.next(s));
    }

    /**
     * Sends "previous"; past four seconds into a track the display jumps
     * back to its start right away.
     */
    public static void previous() {
        MediaState s = state;
        if (s == null) return;

        // Past 4000 ms the display jumps to zero for 0.6 s, shorter than HOLD; before that,
        // previous is left to the player with no local guess.
        if (s.positionNow() > 4_000) {
            state = s.withPosition(0);
            positionHeldUntil = System.nanoTime() + 600_000_000L;
        }
        command(() -> backend.previous(s));
    }

    public static void seek(long positionMs) {
        MediaState s = state;
        // Seeks are dropped, not queued, when the player can't seek or nothing is playing.
        if (s == null || !s.canSeek()) return;
        state = s.withPosition(positionMs);
        positionHeldUntil = System.nanoTime() + HOLD;
        command(() -> backend.seek(s, positionMs));
    }

    /** @param volume what you dragged to, 0..1. */
    public static void setVolume(double volume) {
        MediaState s = state;
        // A negative volume means the level can't be read, so the drag is ignored.
        if (s == null || s.volume() < 0) return;
        double v = Math.max(0.0, Math.min(1.0, volume));

        state = s.withVolume(v);
        volumeHeldUntil = System.nanoTime() + HOLD;

        // A drag sends many levels; only one command is queued at a time, and
        // after a short wait it sends whichever level is the latest.
        boolean queued = pendingVolume >= 0;
        pendingVolume = v;
        if (!queued) {
            command(() -> {
                try {
                    // Runs on the worker, so this 70 ms also delays every command queued behind
                    // it.
                    Thread.sleep(70);
                } catch (InterruptedException e) {
                    pendingVolume = -1;
                    Thread.currentThread().interrupt();
                    return;
                }
                double send = pendingVolume;
                // Cleared before sending, so the next drag step queues a fresh command.
                pendingVolume = -1;
                MediaState on = state;
                if (on != null && send >= 0) backend.setVolume(on, send);
            });
        }
    }

    @FunctionalInterface
    private interface Command {
        void run() throws Exception;
    }

    private static void command(Command command) {
        // Nothing is queued while the feature is off.
        if (!running) return;
        // Failures are caught in this wrapper, so the loop's own catch rarely sees one.
        COMMANDS.add((Runnable) () -> {
            try {
                // Checked against the backend itself, not the running flag,
                // so a press doesn't reach a backend that is being torn down.
                MediaBackend b = backend;
                if (b != null) command.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.debug("Now Playing command failed: {}", e.toString());
            }
        });
    }

    /** 3:07 or 1:02:15. */
    public static String time(long ms) {
        // Negative input shows as 0:00; anything under a whole second rounds down.
        long total = Math.max(0, ms / 1000);
        long h = total / 3600;
        long m = (total / 60) % 60;
        long s = total % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    /** Frees the cover texture, which outlives any single screen. */
    public static void releaseCover() {
        CoverArt.release();
    }
}
