package net.bravovan.velo.client.lyrics;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.nowplaying.MediaState;
import net.bravovan.velo.client.nowplaying.NowPlaying;

/** What to show, where in the song we are, and when the words come. */
@Environment(EnvType.CLIENT)
final class LyricsSync {

    /**
     * Status is volatile because the loader thread sets it while the render side reads it.
     */
    @Environment(EnvType.CLIENT)
    enum Status { NOTHING_PLAYING, LOADING, FOUND, NOT_FOUND, OFFLINE }

    private static volatile Status status = Status.NOTHING_PLAYING;

    private static String trackKey;
    /**
     * Written by the virtual loader thread and read each frame, so it is volatile and readers copy
     * it to a local first.
     */
    private static volatile LyricsFetcher.Lyrics lyrics;
    private static long retryAt;

    private static long songStartedAt;
    private static String title = "";
    private static String artist = "";

    /** Shown in place of missing lyrics when the demo is asked for. */
    private static final List<LyricsFetcher.Line> DEMO = List.of(
            new LyricsFetcher.Line(0, "Velo Lyrics"),
            new LyricsFetcher.Line(2600, "Your song, right in the sky"),
            new LyricsFetcher.Line(5600, "Every word in time with the beat"),
            new LyricsFetcher.Line(8800, "Play something on Spotify"),
            new LyricsFetcher.Line(11800, "and watch it come alive"));
    private static final long DEMO_LENGTH = 15000;
    /**
     * Fixed at class load, so the demo loop's phase is the same however often it is shown.
     */
    private static final long DEMO_START = System.currentTimeMillis();

    private LyricsSync() {}

    /**
     * Picks up track changes and starts loading their lyrics; retries after a
     * failed fetch once the retry time has passed.
     */
    static void update() {
        MediaState media = NowPlaying.state();

        // A blank title counts as nothing playing, so a player that reports an empty track never
        // starts a fetch.
        if (media == null || media.title() == null || media.title().isBlank()) {
            // Nothing playing: forget the previous track.
            if (trackKey != null) {
                trackKey = null;
                lyrics = null;
            }
            status = Status.NOTHING_PLAYING;
            return;
        }

        String key = media.trackKey();
        // A new key resets the clock and the retry timer before loading, so the old song's lyrics
        // are never shown against the new position.
        if (!key.equals(trackKey)) {
            trackKey = key;
            lyrics = null;
            title = media.title();
            artist = media.artist() == null ? "" : media.artist();
            songStartedAt = System.currentTimeMillis();
            retryAt = 0;
            load(media, key);
        } else if (status == Status.OFFLINE && System.currentTimeMillis() > retryAt) {
            load(media, key);
        }
    }

    private static void load(MediaState media, String key) {
        status = Status.LOADING;
        // The fetch runs off the calling thread so a slow network never stalls a frame.
        Thread.ofVirtual().name("velo-lyrics").start(() -> {
            LyricsFetcher.Lyrics found = LyricsFetcher.fetch(
                    media.title(), media.artist(), media.album(), media.lengthMs());
            // The track changed while fetching, so the result is dropped rather than written over
            // the newer track's state.
            if (!key.equals(trackKey)) return;
            // A null result means the fetch itself failed, which is treated as offline and retried
            // about 30 seconds later.
            if (found == null) {
                status = Status.OFFLINE;
                retryAt = System.currentTimeMillis() + 30_000;
            } else {
                lyrics = found;
                status = found.found() ? Status.FOUND : Status.NOT_FOUND;
            }
        });
    }

    static Status status() { return status; }
    static String title() { return title; }
    static String artist() { return artist; }

    static long sinceSongStart() { return System.currentTimeMillis() - songStartedAt; }

    /** True while the current media is playing. */
    static boolean playing() {
        MediaState media = NowPlaying.state();
        return media != null && media.playing();
    }

    /** The lines to draw: the real ones, or the demo if there are none to show. */
    static List<LyricsFetcher.Line> lines(boolean demo) {
        // Read once so the null check and the use see the same object even if the loader swaps it
        // in between.
        LyricsFetcher.Lyrics current = lyrics;
        if (current != null && current.found()) return current.lines();
        return demo ? DEMO : null;
    }

    /** True when showing the demo rather than the song that's playing. */
    static boolean showingDemo(boolean demo) {
        LyricsFetcher.Lyrics current = lyrics;
        return demo && (current == null || !current.found());
    }

    /**
     * The moment to show right now. During the demo it loops; otherwise it's the
     * player's position plus the user's offset.
     */
    static long now(boolean demo, int offsetMs) {
        if (showingDemo(demo)) {
            // Loops over 15000 ms, e.g. 31200 ms after start gives 1200 ms.
            return (System.currentTimeMillis() - DEMO_START) % DEMO_LENGTH;
        }
        MediaState media = NowPlaying.state();
        // The offset is added after the player position; a negative offset shows lines later.
        return media == null ? 0 : media.positionNow() + offsetMs;
    }

    /** How long the demo or the current song runs. */
    static long length(boolean demo) {
        // The demo reports 14600 rather than DEMO_LENGTH, so it ends slightly before the loop
        // wraps.
        if (showingDemo(demo)) return 14600;
        MediaState media = NowPlaying.state();
        // Without a known length there's no end, so keep going.
        return media == null || media.lengthMs() <= 0 ? Long.MAX_VALUE : media.lengthMs();
    }
}
