package net.bravovan.velo.client.emotes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.bravovan.velo.client.pvp.PvpCompat;

/**
 * Turns each playing emote into feedback: cue particles and the timeline's
 * sounds, the local player's included, plus the picker's preview.
 */
@Environment(EnvType.CLIENT)
public final class EmoteEffects {

    /** Emoters farther than 64 blocks from the camera get no cues. */
    private static final double MAX_DISTANCE_SQ = 64.0 * 64.0;

    /**
     * Settings written by configure and read on each tick; volatile so a write from another thread
     * is seen on the next read.
     */
    private static volatile boolean particles = true;
    private static volatile boolean sounds = true;
    private static volatile boolean music = true;
    private static volatile boolean othersSounds = true;
    private static volatile float volume = 1.0f;
    private static volatile float musicVolume = 0.8f;
    private static volatile float othersVolume = 0.8f;

    /**
     * Volumes are multipliers: own sounds use soundVolume, others' use soundVolume times
     * othersVolumeMul, and music is further scaled by musicVolumeMul.
     */
    public static void configure(boolean particlesOn, boolean soundsOn, boolean musicOn,
            boolean othersSoundsOn, float soundVolume, float musicVolumeMul, float othersVolumeMul) {
        particles = particlesOn;
        sounds = soundsOn;
        music = musicOn;
        othersSounds = othersSoundsOn;
        volume = soundVolume;
        musicVolume = musicVolumeMul;
        othersVolume = othersVolumeMul;
    }

    /** Each emoter's own particle emitter. */
    private static final Map<UUID, EmoteFx.Emitter> EMITTERS = new HashMap<>();
    /** The playing each one was last seen at — a change means a new emote, whose effects replace the old ones. */
    private static final Map<UUID, Emotes.Playing> SEEN = new HashMap<>();
    private static final Map<UUID, EmoteSounds.Handle> MUSIC = new HashMap<>();
    private static final EmoteFx.Emitter PREVIEW = new EmoteFx.Emitter();
    private static Emotes.Playing previewSeen;
    private static EmoteSounds.Handle previewMusic;
    /**
     * Shared scratch buffers: six parts times six floats. Reused by every anchor lookup, so
     * results must be copied out before the next call.
     */
    private static final float[] POSE = new float[36];
    private static final float[] POINT = new float[3];

    private EmoteEffects() {}

    /**
     * The emitter for one player. The local player gets the preview emitter
     * while a preview is active.
     */
    public static EmoteFx.Emitter emitter(UUID uuid) {
        // While a preview is active the local player's cues come from the preview emitter, not the
        // world one.
        if (uuid != null && uuid.equals(Emotes.localUuid()) && previewSeen != null) {
            return PREVIEW;
        }
        return uuid == null ? null : EMITTERS.get(uuid);
    }

    /** The preview emitter, or null when no preview is active and it has nothing left to show. */
    public static EmoteFx.Emitter previewEmitter() {
        return previewSeen == null && PREVIEW.idle() ? null : PREVIEW;
    }

    public static boolean particlesOn() {
        return particles;
    }

    /**
     * Resolves anchor names to block offsets: off the emoter's current pose,
     * or the preview pose, falling back to the rest pose. Reuses one shared
     * pose buffer.
     */
    public static EmoteFx.Anchors anchors(UUID uuid, boolean preview) {
        return (at, out) -> anchor(uuid, preview, at, out);
    }

    private static boolean anchor(UUID uuid, boolean preview, String at, float[] out) {
        // Literal "@x,y,z" offsets are used as given.
        if (at != null && at.startsWith("@")) {
            // Fewer than three parts or a bad number throws; either way the anchor is rejected
            // rather than partly written.
            String[] xyz = at.substring(1).split(",");
            try {
                for (int i = 0; i < 3; i++) {
                    out[i] = Float.parseFloat(xyz[i].trim());
                }
                return true;
            } catch (RuntimeException ex) {
                return false;
            }
        }
        // Fixed points around the character, in blocks relative to the feet
        // axis (y 0 = the ground).
        switch (at == null ? "chest" : at) {
            case "ground":
                out[0] = 0f; out[1] = 0.02f; out[2] = 0f;
                return true;
            // On the ground just in front of the character.
            case "front":
                out[0] = 0f; out[1] = 0.02f; out[2] = 0.9f;
                return true;
            // Above the head.
            case "above":
                out[0] = 0f; out[1] = 2.45f; out[2] = 0f;
                return true;
            default:
                // Preview lookups, and lookups with no player, read the preview pose; a weight of
                // zero or less means no pose, so the rest pose is used instead.
                float w = (preview || uuid == null) ? Emotes.posePreview(POSE) : Emotes.pose(uuid, POSE);
                if (w <= 0f) {
                    System.arraycopy(EmoteGeometry.restPose(), 0, POSE, 0, POSE.length);
                }
                EmoteGeometry.anchor(POSE, at, POINT);
                // Body-local pixels -> blocks centered on the feet axis, y 0 at the ground.
                out[0] = -POINT[0] / 16f;
                // Model y grows downward with the feet at 24 pixels: a point at y 8 becomes (24 -
                // 8) / 16 = 1.0 block above the ground.
                out[1] = (24f - POINT[1]) / 16f;
                out[2] = -POINT[2] / 16f;
                return true;
        }
    }

    /** Advance each playing emote: cues on the beat, music started once, lifetimes retired. */
    public static void tick() {
        class_310 client = class_310.method_1551();
        // Firing runs first so newly seen or replaced emotes are recorded in SEEN before the
        // cleanup pass below.
        Emotes.forEachPlaying((uuid, playing) -> fire(client, uuid, playing));
        // Anything that stopped or was replaced drops its music and releases its emitter.
        Iterator<Map.Entry<UUID, Emotes.Playing>> it = SEEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Emotes.Playing> e = it.next();
            if (!Emotes.isPlaying(e.getKey(), e.getValue())) {
                end(e.getKey());
                it.remove();
            }
        }
        // Drop emitters that have been idle for over two seconds.
        EMITTERS.values().removeIf(em -> em.idle() && System.nanoTime() - em.lastNanos() > 2_000_000_000L);
        previewTick();
    }

    private static void fire(class_310 client, UUID uuid, Emotes.Playing playing) {
        // Identity comparison: a new Playing object counts as a new emote even if the id is the
        // same.
        if (SEEN.get(uuid) != playing) {
            // A different animation: its effects replace the previous ones.
            end(uuid);
            EmoteFx.Emitter old = EMITTERS.get(uuid);
            if (old != null) {
                old.clear();
            }
            SEEN.put(uuid, playing);
        }
        if (playing.stopping()) {
            // Stopping: fade the music and release the emitter.
            end(uuid);
            return;
        }
        EmoteLibrary.Emote emote = EmoteLibrary.get(playing.id);
        float t = playing.seconds();
        if (emote == null || t < 0f) {
            return;
        }
        Object player = player(client, uuid);
        if (player == null) {
            // No loaded player: skip the cues but keep the timeline moving.
            playing.firedUntil = t;
            return;
        }
        if (distanceSq(player) > MAX_DISTANCE_SQ) {
            playing.firedUntil = t;
            return;
        }

        boolean self = uuid.equals(Emotes.localUuid());
        boolean hear = sounds && (self || othersSounds);
        float gain = volume * (self ? 1f : othersVolume);
        EmoteFx.Emitter emitter = EMITTERS.computeIfAbsent(uuid, k -> new EmoteFx.Emitter());
        EmoteFx.Anchors anchors = anchors(uuid, false);
        forEvents(emote, emote.loop(), playing, t, e -> {
            if (e.sound() != null && hear) {
                EmoteSounds.play(player, e.sound(), e.volume() * gain, e.pitch());
            }
            // At most one music handle per emoter; further music events are ignored while one is
            // held.
            if (e.music() != null && hear && music && !MUSIC.containsKey(uuid)) {
                EmoteSounds.Handle h = EmoteSounds.music(player, e.music(), e.volume() * gain * musicVolume, e.every() > 0f);
                if (h != null) {
                    MUSIC.put(uuid, h);
                }
            }
            if (e.fx() != null && particles) {
                emitter.fire(e.fx(), e.at(), anchors);
            }
            if (e.prop() != null) {
                emitter.prop(e.prop());
            }
        });
        // Keep running music in step with the settings, or fade it out.
        EmoteSounds.Handle h = MUSIC.get(uuid);
        if (h != null) {
            // A finished handle is forgotten so a later music event can start a new one.
            if (h.done()) {
                MUSIC.remove(uuid);
            } else if (music && hear) {
                h.volume(gain * musicVolume);
            } else {
                h.fadeOut();
                MUSIC.remove(uuid);
            }
        }
    }

    private static void end(UUID uuid) {
        // Music fades out rather than cutting off; the emitter is released.
        EmoteSounds.Handle h = MUSIC.remove(uuid);
        if (h != null) {
            h.fadeOut();
        }
        EmoteFx.Emitter em = EMITTERS.get(uuid);
        if (em != null) {
            em.release();
        }
    }

    /** Drives the picker preview's cues on its own emitter. */
    private static void previewTick() {
        Emotes.Playing preview = Emotes.preview();
        if (preview != previewSeen) {
            stopPreviewMusic();
            PREVIEW.clear();
            previewSeen = preview;
        }
        if (preview == null) {
            return;
        }
        if (preview.stopping()) {
            // Stopping: the preview's effects wind down.
            stopPreviewMusic();
            PREVIEW.release();
            return;
        }
        EmoteLibrary.Emote emote = EmoteLibrary.get(preview.id);
        float t = preview.seconds();
        if (emote == null || t < 0f) {
            return;
        }
        EmoteFx.Anchors anchors = anchors(null, true);
        float cycle = emote.durationSeconds();
        // For a non-looping emote, a change in whole cycle count between firedUntil and t means
        // the preview restarted. For example, with cycle 2 s, firedUntil 1.9 and t 2.1 give runs 0
        // and 1.
        if (!emote.loop() && preview.firedUntil >= 0f
                && (int) (t / cycle) != (int) (preview.firedUntil / cycle)) {
            // A non-looping preview started a new run: release the previous run's effects.
            stopPreviewMusic();
            PREVIEW.release();
        }
        // The preview always walks cycles as looping so a restarted non-looping preview fires its
        // cues again.
        forEvents(emote, true, preview, t, e -> {
            if (e.sound() != null && sounds) {
                // Preview sounds play at 60% of the normal volume, with no source player.
                EmoteSounds.play(null, e.sound(), e.volume() * volume * 0.6f, e.pitch());
            }
            if (e.music() != null && sounds && music && previewMusic == null) {
                previewMusic = EmoteSounds.music(null, e.music(), e.volume() * volume * musicVolume * 0.6f, e.every() > 0f);
            }
            if (e.fx() != null && particles) {
                PREVIEW.fire(e.fx(), e.at(), anchors);
            }
            if (e.prop() != null) {
                PREVIEW.prop(e.prop());
            }
        });
    }

    private static void stopPreviewMusic() {
        if (previewMusic != null) {
            previewMusic.fadeOut();
            previewMusic = null;
        }
    }

    /**
     * Every timeline event crossed since the last call. When looping, each
     * cycle between `from` and `t` is walked so no beat is skipped.
     */
    private static void forEvents(EmoteLibrary.Emote emote, boolean loops, Emotes.Playing playing, float t,
            Consumer<EmoteLibrary.Event> action) {
        float from = playing.firedUntil;
        // firedUntil is advanced before any early return, so every call consumes its time range
        // even when nothing fires.
        playing.firedUntil = t;
        if (emote.events().isEmpty() || t <= from) {
            return;
        }
        float cycle = emote.durationSeconds();
        // A negative firedUntil, as on the first call, is clamped so walking starts at cycle 0.
        // For example, cycle 2, from 1.5 and t 4.2 walk cycles 0 to 2.
        int firstLoop = loops ? (int) Math.floor(Math.max(0f, from) / cycle) : 0;
        int lastLoop = loops ? (int) Math.floor(t / cycle) : 0;
        for (int k = firstLoop; k <= lastLoop; k++) {
            for (EmoteLibrary.Event e : emote.events()) {
                // Repeating music is only started in the first cycle.
                if (e.music() != null && k > 0 && e.every() > 0f) {
                    continue;
                }
                float at = k * cycle + e.t();
                // The range is half-open (from, t]: an event exactly at from already fired on the
                // previous call.
                if (at > from && at <= t) {
                    action.accept(e);
                }
            }
        }
    }

    private static double distanceSq(Object player) {
        double[] cam = PvpCompat.cameraPos();
        double[] pos = position(player);
        if (cam == null || pos == null) {
            // With no camera or position the distance counts as zero, so cues are never skipped
            // for lack of one.
            return 0;
        }
        double dx = cam[0] - pos[0];
        double dy = cam[1] - pos[1];
        double dz = cam[2] - pos[2];
        return dx * dx + dy * dy + dz * dz;
    }

    private static Object player(class_310 client, UUID uuid) {
        return client.field_1687 == null ? null : client.field_1687.method_18470(uuid);
    }

    private static double[] position(Object o) {
        return o instanceof class_1657 p
                ? new double[] {p.method_23317(), p.method_23318(), p.method_23321()}
                : null;
    }
}
