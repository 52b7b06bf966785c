package net.bravovan.velo.devbuild.rewind;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4184;
import net.minecraft.class_640;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewind's sound. The recording's audio tracks are loaded as blocks of raw PCM and mixed together
 * onto the audio device, in step with the timeline.
 *
 * <p>There is no clip per sound, no streaming playback: each recording's blocks sit in memory,
 * placed by their start sample, and the mixer simply adds the active window.
 */
@Environment(EnvType.CLIENT)
public final class RewindSound {
    private static final Logger LOG = LoggerFactory.getLogger("Velo Rewind");

    /** Sample rate of the stored audio and of the output. */
    private static final int RATE = 48_000;
    /** Samples per tick — the timeline tracks ticks, the PCM is samples. */
    private static final int PER_TICK = RATE / 20;
    /** Frames handed to the output device at a time — 20 ms. */
    private static final int CHUNK = 960;
    /** Distant sounds fall silent by this many blocks. */
    private static final double VOICE_RANGE = 48.0;

    /** One captured fragment, positioned on the global timeline. */
    @Environment(EnvType.CLIENT)
    private record Block(long start, int frames, short[] pcm, int channels, float x, float y, float z) {}

    @Environment(EnvType.CLIENT)
    private static final class Track {
        final String id;
        final List<Block> blocks = new ArrayList<>();
        /**
         * Index of the first block that hasn't ended yet; only the mixer thread moves it, and a
         * jump of the clock resets it to 0.
         */
        int cursor;
        volatile float gain = 1f;
        /**
         * NaN means no current position for the track's player; pan() then silences a player voice
         * and plays any other track at full strength in both ears.
         */
        volatile double ex = Double.NaN;
        volatile double ey, ez;

        Track(String id) {
            this.id = id;
        }
    }

    /**
     * Replaced whole, never changed in place, so the mixer and client thread always see a complete
     * map.
     */
    private static volatile Map<String, Track> tracks = Map.of();
    private static volatile String status;
    /**
     * A fresh token per open(); a load that finishes after another open() or close() sees a
     * different value and drops its result.
     */
    private static volatile Object loadedFor;

    private static volatile Thread mixer;
    private static volatile boolean running;
    /** Tick the timeline sat on when it last moved. */
    private static volatile long tickAt;
    private static volatile long tickNanos;
    private static volatile boolean playing;

    private static volatile double camX, camY, camZ, camYaw;
    private static volatile float master = 1f;

    /** While set, the mixer writes silence to the device. */
    static volatile boolean exporting;
    /** While set, the mixer also writes its output here. */
    static volatile java.io.OutputStream capture;

    private RewindSound() {
    }

    private static volatile float voiceVolume = 1f;

    /**
     * The current volume of one Minecraft sound category during the replay, by ordinal; 1 for an
     * unknown ordinal.
     */
    public static float categoryGain(int ordinal) {
        return ordinal >= 0 && ordinal < CATEGORY.length ? CATEGORY[ordinal] : 1f;
    }

    /**
     * Loads the recording's audio into memory on a background thread, then sets the mixer going,
     * so none of it stalls opening the replay.
     */
    static void open(Path file) {
        close();
        Object token = new Object();
        loadedFor = token;
        status = "Loading audio...";

        Thread.ofPlatform().daemon().name("velo-rewind-audio-load").start(() -> {
            Map<String, Track> loaded = new LinkedHashMap<>();
            try (RewindReader r = new RewindReader(file)) {
                for (String name : r.names()) {
                    if (!name.startsWith("audio-") || !name.endsWith(".bin")) continue;
                    Track t = new Track(name.substring(6, name.length() - 4));

                    // A block whose tick lands less than two ticks before the end of the previous
                    // block starts at that end instead, so the two play one after another rather
                    // than on top of each other.
                    long nextStart = 0;
                    try (RewindReader.Frames f = r.open(name)) {
                        RewindReader.Frame fr;
                        while ((fr = f.next()) != null) {
                            if (fr.type() != 4) continue;
                            ByteBuffer b = ByteBuffer.wrap(fr.body());
                            int tick = b.getInt();
                            // A channel count of 0 or less is read as mono, so the frame count
                            // below never divides by zero.
                            int ch = Math.max(1, b.get());
                            b.getInt();
                            float x = b.getFloat(), y = b.getFloat(), z = b.getFloat();
                            short[] pcm = new short[b.remaining() / 2];
                            b.asShortBuffer().get(pcm);

                            // Ticks to samples: tick 100 starts at 100 × 2400 = 240000.
                            long at = tick * (long) PER_TICK;
                            // Example: the previous block ends at 242000 and this one lands at
                            // 240000, 2000 samples early and under the 4800 limit, so it starts at
                            // 242000. A gap of two ticks or more keeps the block at its own tick.
                            long start = nextStart > at && nextStart - at < 2L * PER_TICK ? nextStart : at;
                            int frames = pcm.length / ch;
                            t.blocks.add(new Block(start, frames, pcm, ch, x, y, z));
                            nextStart = start + frames;
                        }
                    }
                    if (!t.blocks.isEmpty()) {
                        loaded.put(t.id, t);
                    }
                }
            } catch (Exception e) {
                LOG.warn("Velo Rewind: couldn't read the audio of {}", file.getFileName(), e);
            }

            // Compared with the token from this open(); a newer open() or a close() makes this
            // load stale.
            if (loadedFor != token) return; // the replay moved on meanwhile
            tracks = loaded;
            status = loaded.isEmpty() ? null : loaded.size() + (loaded.size() == 1 ? " audio track" : " audio tracks");
            if (!loaded.isEmpty()) startMixer();
        });
    }

    static void close() {
        // Clearing the token first stops a load that is still running from starting the mixer
        // after this.
        loadedFor = null;
        running = false;
        // The old thread isn't joined; it sees running false, or that it is no longer the mixer,
        // and leaves after its current chunk.
        mixer = null;
        tracks = Map.of();
        status = null;
        java.util.Arrays.fill(CATEGORY, 1f);
        // The game's sound system is told on the client thread, whichever thread called close().
        class_310.method_1551().execute(RewindSound::refreshCategories);
    }

    /** Follows the timeline and the camera; runs on the client thread. */
    static void tick(RewindPlayer p) {
        class_310 mc = class_310.method_1551();
        RewindEdits.Clip c = p.edits.clip();
        // Follow the preview while the editor is open, so the volumes we set there are heard now.
        double t = RewindApply.previewTick >= 0 ? RewindApply.previewTick : p.clipPosition();

        float all = (float) or(c.value("volume", t), 1.0);
        for (class_3419 s : class_3419.values()) {
            String id = switch (s) {
                case field_15250 -> null;
                case field_15253 -> "vol_music";
                case field_15247 -> "vol_records";
                case field_15252 -> "vol_weather";
                case field_15245 -> "vol_blocks";
                case field_15251 -> "vol_hostile";
                case field_15254 -> "vol_neutral";
                case field_15248 -> "vol_players";
                case field_15256 -> "vol_ambient";
                case field_15246 -> "vol_voice";
                default -> null;
            };
            // The master category and field_61058 always stay at 1; the master volume is applied
            // to Rewind's own mix through master instead.
            CATEGORY[s.ordinal()] = s == class_3419.field_15250 || s == class_3419.field_61058 ? 1f
                    : all * (float) or(id == null ? null : c.value(id, t), 1.0);
        }
        refreshCategories();

        master = all * mc.field_1690.method_71978(class_3419.field_15250);
        voiceVolume = mc.field_1690.method_1630(class_3419.field_15246);

        for (Track tr : tracks.values()) {
            // Every voice rides the VOICE channel's volume, whoever spoke.
            float g;
            if (tr.id.startsWith("voice-")) {
                g = (float) (or(c.value("vol_voice", t), 1.0) * voiceVolume);
                // "voice-" plus a 36-character UUID is 42 characters; only such tracks belong to
                // one player.
                if (tr.id.length() == 42) {
                    g *= (float) or(c.value("voice:" + tr.id.substring(6), t), 1.0);
                    // Place the voice at its player's eyes, where they are now.
                    class_1297 e = entity(mc, tr.id.substring(6));
                    if (e != null) {
                        tr.ex = e.method_23317();
                        tr.ey = e.method_23320();
                        tr.ez = e.method_23321();
                    } else {
                        tr.ex = Double.NaN;
                    }
                }
            } else if (tr.id.equals("mic")) {
                g = (float) (or(c.value("vol_mic", t), 1.0) * voiceVolume);
            } else {
                g = (float) or(c.value("vol_system", t), 1.0);
            }
            tr.gain = g;
        }

        // Camera position and facing, for panning.
        class_4184 cam = mc.field_1773.method_19418();
        camX = cam.method_71156().field_1352;
        camY = cam.method_71156().field_1351;
        camZ = cam.method_71156().field_1350;
        camYaw = Math.toRadians(cam.method_19330());

        tickAt = p.position();
        tickNanos = System.nanoTime();
        // Audio plays only at normal speed, unpaused, with no editor preview; at any other speed
        // the mixer writes silence.
        playing = !p.paused() && Math.abs(p.speed() - 1f) < 0.01f && RewindApply.previewTick < 0;

        // Keep a name for every voice in the recording while the server still knows it.
        if (mc.method_1562() != null && mc.field_1687 != null && mc.field_1687.method_75260() % 20 == 0) {
            for (String uuid : voiceTracks()) {
                class_640 info = mc.method_1562().method_2871(java.util.UUID.fromString(uuid));
                if (info != null) RewindEdits.VOICE_NAMES.put(uuid, info.method_2966().name());
            }
        }
    }

    /** The voices in the recording, by uuid. */
    static List<String> voiceTracks() {
        List<String> out = new ArrayList<>();
        for (String id : tracks.keySet()) {
            if (id.startsWith("voice-") && id.length() == 42) out.add(id.substring(6));
        }
        return out;
    }

    /** The loading / state line, or null. */
    static String status() {
        return status;
    }

    private static class_1297 entity(class_310 mc, String uuid) {
        try {
            java.util.UUID id = java.util.UUID.fromString(uuid);
            for (class_1297 e : mc.field_1687.method_18112()) if (e.method_5667().equals(id)) return e;
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    // --------------------------------------------------------------------- mixer

    private static final float[] CATEGORY = new float[class_3419.values().length];

    /** What each category's volume was last pushed to the sound system as. */
    private static final float[] APPLIED = new float[class_3419.values().length];
    static {
        java.util.Arrays.fill(CATEGORY, 1f);
        java.util.Arrays.fill(APPLIED, 1f);
    }

    /** Tells the game's own sound system about every category whose volume moved. */
    private static void refreshCategories() {
        class_310 mc = class_310.method_1551();
        for (class_3419 s : class_3419.values()) {
            // Only a change above 0.001 is pushed, so the sound system isn't told every tick.
            if (Math.abs(APPLIED[s.ordinal()] - CATEGORY[s.ordinal()]) > 0.001f) {
                APPLIED[s.ordinal()] = CATEGORY[s.ordinal()];
                mc.method_1483().method_76569(s);
            }
        }
    }

    private static double or(Double v, double fallback) {
        return v == null ? fallback : v;
    }

    private static synchronized void startMixer() {
        // Synchronized with this check, so two loads finishing together start one mixer, not two.
        if (running) return;
        running = true;
        mixer = Thread.ofPlatform().daemon().name("velo-rewind-audio").unstarted(RewindSound::mixLoop);
        mixer.start();
    }

    private static void mixLoop() {
        AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            // Device buffer of six chunks: 960 frames × 4 bytes × 6 = 23040 bytes, about 120 ms.
            line.open(format, CHUNK * 4 * 6);
            line.start();

            long clock = 0;
            float[] mix = new float[CHUNK * 2];
            byte[] out = new byte[CHUNK * 4];

            while (running && mixer == Thread.currentThread()) {
                long target = target();
                boolean on = playing;

                // Follow a scrub, a seek or a speed change: jump the whole clock to where the
                // timeline is rather than playing up to it.
                if (!on || Math.abs(clock - target) > RATE / 10) {
                    clock = target;
                    for (Track t : tracks.values()) t.cursor = 0;
                }

                Arrays.fill(mix, 0f);
                // Silence while exporting, so the export's mixExport calls are the only ones that
                // read the tracks.
                if (on && !exporting) {
                    for (Track t : tracks.values()) {
                        mixTrack(t, clock, mix, CHUNK);
                    }
                }

                ByteBuffer bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
                for (float v : mix) {
                    // Sums of several tracks can pass the 16-bit range; they are clamped rather
                    // than left to wrap around.
                    bb.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v))));
                }
                line.write(out, 0, out.length); // blocks only when the device is full: the pacing

                // While capturing, the same bytes go to the capture stream too.
                java.io.OutputStream cap = capture;
                if (cap != null) {
                    try {
                        cap.write(out);
                    } catch (java.io.IOException e) {
                        // A failed write ends the capture without stopping playback.
                        capture = null;
                    }
                }
                // Only a running clock advances; when stopped it is pinned to the target each
                // pass.
                if (on) clock += CHUNK;
            }
            line.drain();
        } catch (Exception e) {
            LOG.warn("Velo Rewind: no audio output", e);
            status = "No audio output: " + e.getMessage();
        }
    }

    /** Where the timeline is, in samples: the last tick plus, while playing, the time since it
     *  (at most one tick's worth). */
    private static long target() {
        long since = System.nanoTime() - tickNanos;
        // Capped at one tick, 2400 samples, so a late tick doesn't carry the clock past where the
        // timeline will be.
        long into = playing ? Math.min(PER_TICK, since * RATE / 1_000_000_000L) : 0;
        return tickAt * (long) PER_TICK + into;
    }

    /**
     * The clip export path: renders {@code frames} stereo 16-bit frames starting at sample
     * {@code fromSample} straight into {@code out}.
     */
    static void mixExport(long fromSample, int frames, java.io.OutputStream out) {
        float[] mix = new float[frames * 2];
        for (Track t : tracks.values()) {
            mixTrack(t, fromSample, mix, frames);
        }
        byte[] bytes = new byte[frames * 4];
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : mix) {
            bb.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v))));
        }
        try {
            out.write(bytes);
        } catch (java.io.IOException ignored) {
        }
    }

    /** Adds the part of one track that falls inside [clock, clock + len) to the mix. */
    private static void mixTrack(Track t, long clock, float[] mix, int len) {
        List<Block> blocks = t.blocks;
        // The cursor is the first block that could still matter: skip those that already played.
        int i = t.cursor;
        // When the cursor's block already started by the clock, scanning forward from it is
        // enough; otherwise the block must be found again.
        if (i >= blocks.size() || blocks.get(i).start() > clock) {
            // The cursor is out of range or past the clock: binary search for the first block
            // that hasn't ended yet.
            int lo = 0, hi = blocks.size() - 1;
            i = blocks.size();
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                Block b = blocks.get(mid);
                // Blocks are sorted by start and don't overlap, so their end points rise too,
                // which keeps this search valid.
                if (b.start() + b.frames() > clock) {
                    i = mid;
                    hi = mid - 1;
                } else {
                    lo = mid + 1;
                }
            }
        }
        while (i < blocks.size() && blocks.get(i).start() + blocks.get(i).frames() <= clock) i++;
        t.cursor = i;

        float gain = t.gain * master;
        if (gain <= 0.0001f) return;

        for (int k = i; k < blocks.size(); k++) {
            Block b = blocks.get(k);
            if (b.start() >= clock + len) break;
            float[] lr = pan(t, b);
            float gl = gain * lr[0], gr = gain * lr[1];
            if (gl <= 0.0001f && gr <= 0.0001f) continue;

            // Clips the block to the window. Example: a block starting at 1000 and a clock of 1500
            // give from = 500.
            int from = (int) Math.max(0, clock - b.start());
            int to = (int) Math.min(b.frames(), clock + len - b.start());
            for (int f = from; f < to; f++) {
                // Each output frame takes two floats, left then right.
                int o = (int) (b.start() + f - clock) * 2;
                if (b.channels() == 2) {
                    mix[o] += b.pcm()[f * 2] * gl;
                    mix[o + 1] += b.pcm()[f * 2 + 1] * gr;
                } else {
                    float s = b.pcm()[f];
                    mix[o] += s * gl;
                    mix[o + 1] += s * gr;
                }
            }
        }
    }

    /**
     * Where a sound comes from, as left/right gains. The block's recorded position is used, else
     * the position of the track's player; the sound is panned by its direction from the camera and
     * fades out by {@link #VOICE_RANGE} blocks. A player's voice whose player isn't around is
     * silent; other sounds without a position play at full strength in both ears.
     */
    private static float[] pan(Track t, Block b) {
        double x, y, z;
        if (!Float.isNaN(b.x())) {
            x = b.x();
            y = b.y();
            z = b.z();
        } else if (Double.isNaN(t.ex)) {
            // A player's voice with nobody to place it on stays silent; other unplaced sounds play
            // unpanned.
            return t.id.startsWith("voice-") && t.id.length() == 42 ? new float[]{0f, 0f} : new float[]{1f, 1f};
        } else {
            x = t.ex;
            y = t.ey;
            z = t.ez;
        }

        double dx = x - camX, dy = y - camY, dz = z - camZ;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float fade = (float) Math.max(0, 1 - d / VOICE_RANGE);
        // Too close to tell a direction; both ears get the same level.
        if (d < 0.5) return new float[]{fade, fade};

        // Which side of the camera the source is on, from -1 to 1.
        double side = (dx * -Math.cos(camYaw) + dz * -Math.sin(camYaw)) / Math.max(0.001, Math.hypot(dx, dz));
        double angle = (side + 1) * Math.PI / 4; // 0 all left … π/4 centre … π/2 all right
        // Constant-power pan: cos and sin times √2 give 1 in each ear at centre. The 0.85 keeps a
        // hard-panned side at √2 × 0.85, about 1.2.
        return new float[]{(float) (Math.cos(angle) * Math.sqrt(2)) * fade * 0.85f,
                (float) (Math.sin(angle) * Math.sqrt(2)) * fade * 0.85f};
    }
}
