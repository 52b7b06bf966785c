package net.bravovan.velo.client.clips;

import java.util.Arrays;

/**
 * Desktop audio for clips: reads AudioCapture's desktop source and mixes its two channels down to mono
 * samples at 48 kHz.
 */
public final class DesktopAudio {
    public static final int RATE = 48000;

    /** A connected desktop-audio source, or null when none is available. */
    public static DesktopAudio open() {
        AudioCapture.Source src = AudioCapture.desktopSource();
        return src == null ? null : new DesktopAudio(src);
    }

    private final AudioCapture.Source source;
    /**
     * Interleaved stereo ints; 1920 entries hold 960 stereo frames, 20 ms at 48 kHz.
     */
    private final int[] mix = new int[1920];

    private DesktopAudio(AudioCapture.Source source) {
        this.source = source;
    }

    /**
     * Fills up to {@code frames} mono samples (at most half the mix buffer's length) with captured audio mixed
     * over silence.
     */
    public void read(float[] out, int frames) {
        int n = Math.min(frames, mix.length / 2);
        // Zeroed first because mixInto adds into the buffer rather than overwriting it.
        Arrays.fill(mix, 0, n * 2, 0);
        source.mixInto(mix, n);
        for (int i = 0; i < n; i++) {
            // The sum of two channels divided by 65536 is their average scaled to about -1..1.
            out[i] = (mix[2 * i] + mix[2 * i + 1]) / 65536f; // two summed 16-bit channels
        }
    }

    /** Whether the capture source has died. */
    public boolean dead() {
        return source.dead;
    }

    public void shutdown() {
        source.close();
    }
}
