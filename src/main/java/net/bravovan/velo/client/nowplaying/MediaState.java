package net.bravovan.velo.client.nowplaying;

/**
 * What one player is doing. {@code positionMs} is a snapshot taken at the nanoTime
 * {@code sampledAt}, so the live position is extrapolated instead of re-read.
 */
public record MediaState(
        String player,
        String title,
        String artist,
        String album,
        String art,
        long lengthMs,
        long positionMs,
        long sampledAt,
        boolean playing,
        double volume,
        boolean canNext,
        boolean canPrevious,
        boolean canSeek
) {
    /**
     * Album is left out, so the same title and artist from the same player count as one track.
     */
    public String trackKey() {
        return player + "|" + title + "|" + artist;
    }

    /** The position right now, extrapolated between backend polls. */
    public long positionNow() {
        long pos = positionMs;
        if (playing) {
            // Nanoseconds to milliseconds; a paused state keeps its snapshot unchanged.
            pos += (System.nanoTime() - sampledAt) / 1_000_000L;
        }
        // Clamped to the track length when it is known; an unknown length of zero or less only
        // clamps at zero.
        return lengthMs > 0 ? Math.max(0, Math.min(lengthMs, pos)) : Math.max(0, pos);
    }

    public MediaState withPlaying(boolean nowPlaying) {
        // The current extrapolated position is frozen with a new sample time, so toggling play
        // does not make the position jump.
        return new MediaState(player, title, artist, album, art, lengthMs, positionNow(),
                System.nanoTime(), nowPlaying, volume, canNext, canPrevious, canSeek);
    }

    public MediaState withVolume(double v) {
        // Keeps the old sample time because the position snapshot is not touched.
        return new MediaState(player, title, artist, album, art, lengthMs, positionMs, sampledAt,
                playing, v, canNext, canPrevious, canSeek);
    }

    public MediaState withPosition(long ms) {
        return new MediaState(player, title, artist, album, art, lengthMs, ms, System.nanoTime(),
                playing, volume, canNext, canPrevious, canSeek);
    }

    /** Turns a raw player id into a short, capitalized name worth reading. */
    public String playerLabel() {
        String p = player == null ? "" : player;
        int bang = p.lastIndexOf('!');
        if (bang >= 0) {
            p = p.substring(bang + 1);
        }
        // A player id that starts with kdeconnect becomes Phone before the last-dot trim, and it
        // has no dot to trim.
        p = p.replaceAll("(?i)\\.exe$", "").replaceAll("\\.instance\\d+$", "").replaceAll("^kdeconnect.*", "Phone");
        int dot = p.lastIndexOf('.');
        // A trailing dot is kept rather than leaving an empty name.
        if (dot >= 0 && dot < p.length() - 1) {
            p = p.substring(dot + 1);
        }
        return p.isEmpty() ? "Media" : Character.toUpperCase(p.charAt(0)) + p.substring(1);
    }
}
