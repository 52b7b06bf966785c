package net.bravovan.velo.client.emotes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.bravovan.velo.client.network.VeloServerClient;

/**
 * What is playing on whom.
 *
 * <p>Three sources feed this:
 * <ul>
 * <li>your own play command, applied instantly (the server echo is ignored);</li>
 * <li>other players, from the emote state the server echoes;</li>
 * <li>the picker's local preview.</li>
 * </ul>
 *
 * <p>State is {@code "<id>;<seq>"}, so replaying a finished emote just means
 * bumping the sequence number.
 *
 * <p>Nothing here touches the renderer — it only answers: is this player
 * playing, at what time, and what pose to blend toward.
 *
 * <p>Thread model: {@link #PLAYING} is a {@link ConcurrentHashMap}, and
 * {@link #LAST_REMOTE} is only touched inside {@link #onOnline}, under the
 * {@code Emotes} class lock.
 */
public final class Emotes {

    /** One playing emote: which id, when it was requested, started and stopped,
     *  and the time up to which {@link EmoteFx} has fired its events. */
    public static final class Playing {
        /**
         * The clip id, shared by remote echoes and local plays; never changes for this instance.
         */
        public final String id;
        /** When the client saw this play happen — anchors the load timeout. */
        final long requestedNanos;
        /** Set on the first sample that finds the clip loaded. */
        volatile long startNanos;
        /** When the play was told to stop, or 0. */
        volatile long stopNanos;
        /**
         * Advanced only by the effects code, which fires events up to this time.
         */
        public float firedUntil = -1f;

        Playing(String id, long now) {
            this.id = id;
            this.requestedNanos = now;
        }

        /** Seconds since the clip started, or -1 while it is not loaded yet. */
        public float seconds() {
            long start = startNanos;
            return start == 0 ? -1f : (System.nanoTime() - start) / 1e9f;
        }

        /** True once a stop has been requested and the pose is blending toward rest. */
        public boolean stopping() {
            return stopNanos != 0;
        }
    }

    /**
     * Length of the fade in and out: a quarter second each way.
     */
    private static final float BLEND_SECONDS = 0.25f;
    /** How long the local network value outlives a local play that has ended. */
    private static final long STICKY_NANOS = 7_000_000_000L;
    /** How long a play may wait for its clip to load before it is dropped. */
    private static final long LOAD_TIMEOUT_NANOS = 10_000_000_000L;

    private static final Map<UUID, Playing> PLAYING = new ConcurrentHashMap<>();
    /** What each remote player's sync last carried — for change detection. */
    private static final Map<String, String> LAST_REMOTE = new HashMap<>();
    private static volatile UUID localUuid;

    /** Sequence number of the local player's last play. */
    private static int seq;

    /** The current local play as sent on the wire, or null, and when it was made. */
    private static volatile String networkValue;
    private static volatile long networkSince;

    /** Whether other players' emotes are shown. */
    private static volatile boolean showOthers = true;

    /** Preview-only play: local, never sent, ignores showOthers. */
    private static volatile Playing preview;

    private Emotes() {
    }

    /** Play an owned emote locally right away, bump the sequence and schedule a sync. */
    public static void playLocal(UUID self, String id) {
        if (self == null || id == null || !EmoteCatalog.owns(id)) return;
        localUuid = self;
        // Replaces any current play, so replaying the same id restarts it at once.
        PLAYING.put(self, new Playing(id, System.nanoTime()));
        EmoteLibrary.get(id);
        // Wraps at a million so the sent value stays short; only a change matters to receivers.
        seq = (seq + 1) % 1_000_000;
        networkValue = id + ";" + seq;
        networkSince = System.nanoTime();
        // Share it right away.
        VeloServerClient.syncSoon();
    }

    public static void stopLocal() {
        UUID self = localUuid;
        if (self != null) stop(self);
    }

    public static void setLocalUuid(UUID self) {
        localUuid = self;
    }

    /** What the local player is playing, or null once nothing plays or it is stopping. */
    public static String localEmote() {
        UUID self = localUuid;
        Playing p = self == null ? null : PLAYING.get(self);
        return p != null && p.stopNanos == 0 ? p.id : null;
    }

    /** What the local sync should carry: the last local play, or null once
     *  nothing local is playing and the value is older than {@link #STICKY_NANOS}. */
    public static String networkValue() {
        String value = networkValue;
        if (value == null) return null;
        // Keeps the value on the wire for a while after a play ends, so remote players that sync
        // slowly still see it.
        if (localEmote() == null && System.nanoTime() - networkSince > STICKY_NANOS) {
            networkValue = null;
            return null;
        }
        return value;
    }

    /** Start or stop the picker's preview; a different id replaces, null stops. */
    public static void setPreview(String id) {
        Playing current = preview;
        if (id == null) {
            if (current != null && current.stopNanos == 0) {
                current.stopNanos = System.nanoTime();
            }
            return;
        }
        // Re-selecting the running preview does nothing, so it does not restart; a stopping one is
        // restarted.
        if (current != null && current.id.equals(id) && current.stopNanos == 0) return;
        preview = new Playing(id, System.nanoTime());
        EmoteLibrary.get(id);
    }

    /** The previewed id, or null; a stopping preview reads as null. */
    public static String previewId() {
        Playing p = preview;
        return p != null && p.stopNanos == 0 ? p.id : null;
    }

    /** The preview slot, including a preview that is still blending out. */
    public static Playing preview() {
        return preview;
    }

    /** Show other players' emotes. Turning it off drops everyone but the local player. */
    public static void setShowOthers(boolean show) {
        showOthers = show;
        // The local player is kept; others' later echoes are skipped while the flag is off.
        if (!show) PLAYING.keySet().removeIf(uuid -> !uuid.equals(localUuid));
    }

    /** Reconcile with the player list: start what changed, stop what vanished. */
    public static synchronized void onOnline(Map<String, String> playing) {
        long now = System.nanoTime();
        for (var e : playing.entrySet()) {
            UUID uuid = parseUuid(e.getKey());
            // The local player's own echo is ignored; it was applied on play.
            if (uuid == null || uuid.equals(localUuid)
                    || e.getValue().equals(LAST_REMOTE.get(e.getKey()))) continue;
            LAST_REMOTE.put(e.getKey(), e.getValue());
            // "<id>;<seq>" — a new sequence is a new play.
            String id = e.getValue().split(";", 2)[0];
            if (showOthers) {
                PLAYING.put(uuid, new Playing(id, now));
                EmoteLibrary.get(id);
            }
        }
        // Players absent from this list are forgotten, so a later return with the same value
        // counts as a new play.
        LAST_REMOTE.keySet().removeIf(key -> {
            if (playing.containsKey(key)) return false;
            UUID uuid = parseUuid(key);
            if (uuid != null) {
                Playing p = PLAYING.get(uuid);
                // A loaded one-shot plays out on its own; a loop, or a clip
                // that is not loaded yet, is stopped here.
                EmoteLibrary.Emote emote = p == null ? null : EmoteLibrary.get(p.id);
                if (p != null && (emote == null || emote.loop())) stop(uuid);
            }
            return true;
        });
    }

    private static void stop(UUID uuid) {
        Playing p = PLAYING.get(uuid);
        if (p != null && p.stopNanos == 0) p.stopNanos = System.nanoTime();
    }

    private static UUID parseUuid(String hex) {
        if (hex == null || hex.length() != 32) return null;
        try {
            return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16),
                    Long.parseUnsignedLong(hex.substring(16), 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether anything is playing or previewing. */
    public static boolean any() {
        return !PLAYING.isEmpty() || preview != null;
    }

    /** {@link #playing(UUID)} for an undashed hex uuid. */
    public static boolean playing(String uuid) {
        return playing(parseUuid(uuid));
    }

    /** True while the player has any play, including one that is blending out. */
    public static boolean posing(UUID uuid) {
        return uuid != null && PLAYING.containsKey(uuid);
    }

    public static boolean previewing() {
        return preview != null;
    }

    /** True while the player has a play that is not stopping. */
    public static boolean playing(UUID uuid) {
        Playing p = uuid == null ? null : PLAYING.get(uuid);
        return p != null && p.stopNanos == 0;
    }

    public static void forEachPlaying(BiConsumer<UUID, Playing> action) {
        PLAYING.forEach(action);
    }

    /**
     * Samples {@code uuid}'s pose for this frame into {@code out} and returns
     * its blend weight, 0 when nothing shows. Finished plays are removed.
     */
    public static float sample(UUID uuid, float[] out) {
        if (uuid == null) return 0f;
        // A running preview shows on the local player ahead of any network play.
        if (uuid.equals(localUuid)) {
            // A zero weight falls through, so the local player's own play shows when no preview is
            // running.
            float w = samplePreview(out);
            if (w > 0) return w;
        }
        Playing p = PLAYING.get(uuid);
        if (p == null) return 0f;
        float w = sample(p, out);
        if (w < 0) {
            // Finished: free the slot unless it was replaced meanwhile.
            PLAYING.remove(uuid, p);
            return 0f;
        }
        return w;
    }

    /** Samples the preview into {@code out}; clears it once finished. */
    public static float samplePreview(float[] out) {
        Playing p = preview;
        if (p == null) return 0f;
        float w = sample(p, out);
        if (w < 0) {
            preview = null;
            return 0f;
        }
        return w;
    }

    private static float sample(Playing p, float[] out) {
        long now = System.nanoTime();
        EmoteLibrary.Emote emote = EmoteLibrary.get(p.id);
        if (emote == null) {
            // Not loaded yet: wait, but not past the timeout or a stop.
            return now - p.requestedNanos > LOAD_TIMEOUT_NANOS || p.stopNanos != 0 ? -1f : 0f;
        }
        // The clock runs from the first sample with a loaded clip, not from the request.
        if (p.startNanos == 0) p.startNanos = now;
        float t = (now - p.startNanos) / 1e9f;
        float duration = emote.durationSeconds();
        // The preview always loops.
        boolean loops = emote.loop() || p == preview;
        // Weight rises in, and — once done — falls back out, so the pose blends
        // back to rest instead of popping off. Stopping early uses the same
        // fade, driven by how long ago the stop came.
        float weight = smooth(t / BLEND_SECONDS);
        if (p.stopNanos != 0) {
            weight = Math.min(weight, 1f - smooth((now - p.stopNanos) / 1e9f / BLEND_SECONDS));
        } else if (!loops) {
            // A one-shot fades out over its last quarter second: with duration 2, at t = 1.9 the
            // weight is smooth(0.4).
            weight = Math.min(weight, smooth((duration - t) / BLEND_SECONDS));
        }
        // Gone only once invisible: stopped, or a one-shot past its own fade.
        if (weight <= 0 && (p.stopNanos != 0 || (!loops && t > duration))) return -1f;

        // Looping uses the same frameCount - 1 span as durationSeconds, so the last frame wraps
        // onto the first.
        float frame = loops
                ? (t * emote.fps()) % Math.max(1, emote.frameCount() - 1)
                : Math.min(t * emote.fps(), emote.frameCount() - 1);
        poseAt(emote, frame, out);
        return Math.max(0f, Math.min(1f, weight));
    }

    /** The clip's pose at {@code frame}, interpolated between keyframes, into {@code out};
     *  bends and their flag follow the six parts when {@code out} holds
     *  {@link EmoteLibrary#POSE_FLOATS} floats. No blending; the fade is {@link #sample}'s job. */
    public static void poseAt(EmoteLibrary.Emote emote, float frame, float[] out) {
        // Clamped so a frame past the end holds the last keyframe; at the last frame a and b are
        // equal.
        int a = Math.max(0, Math.min(emote.frameCount() - 1, (int) frame));
        int b = Math.min(emote.frameCount() - 1, a + 1);
        float f = frame - a;
        float[] data = emote.frames();

        int fa = a * EmoteLibrary.FLOATS_PER_FRAME, fb = b * EmoteLibrary.FLOATS_PER_FRAME;
        for (int i = 0; i < EmoteLibrary.FLOATS_PER_FRAME; i++) {
            float va = data[fa + i], vb = data[fb + i];
            // Offsets lerp straight; rotations wrap so they take the short way round.
            out[i] = (i % 6) < 3 ? va + (vb - va) * f : va + wrap(vb - va) * f;
        }
        // Shorter arrays receive the six parts only, so a caller may pass FLOATS_PER_FRAME floats.
        if (out.length >= EmoteLibrary.POSE_FLOATS) {
            float[] bends = emote.bends();
            // Last slot flags whether the clip carries bends; without them the
            // bend slots are left untouched.
            out[EmoteLibrary.FLOATS_PER_FRAME + EmoteLibrary.BEND_FLOATS] = bends == null ? 0f : 1f;
            if (bends != null) {
                int ba = a * EmoteLibrary.BEND_FLOATS, bb = b * EmoteLibrary.BEND_FLOATS;
                for (int i = 0; i < EmoteLibrary.BEND_FLOATS; i++) {
                    float va = bends[ba + i], vb = bends[bb + i];
                    out[EmoteLibrary.FLOATS_PER_FRAME + i] = va + wrap(vb - va) * f;
                }
            }
        }
    }

    /** Like {@link #sample(UUID, float[])}, but never removes a finished play. */
    public static float pose(UUID uuid, float[] out) {
        Playing p = uuid == null ? null : PLAYING.get(uuid);
        return p == null ? 0f : Math.max(0f, sample(p, out));
    }

    /** The picker's preview, same as {@link #pose}. */
    public static float posePreview(float[] out) {
        Playing p = preview;
        return p == null ? 0f : Math.max(0f, sample(p, out));
    }

    /** Whether this exact instance still occupies {@code uuid}'s slot. */
    public static boolean isPlaying(UUID uuid, Playing current) {
        return PLAYING.get(uuid) == current;
    }

    /** The local player's id, or {@code null} if not known yet. */
    public static UUID localUuid() {
        return localUuid;
    }

    /** True when the local player has no play in the map (or is unknown). */
    public static boolean localDone() {
        UUID self = localUuid;
        return self == null || !PLAYING.containsKey(self);
    }

    /** Move {@code current} toward {@code target} by {@code weight}, along the short way round. */
    public static float blendAngle(float current, float target, float weight) {
        return current + wrap(target - current) * weight;
    }

    /** Wrap an angle into [-π, π] so rotations interpolate the short way round. */
    private static float wrap(float angle) {
        // Remainder keeps the sign, so one step corrects into range: 3π/2 becomes -π/2.
        float a = angle % (float) (2 * Math.PI);
        if (a > Math.PI) a -= (float) (2 * Math.PI);
        else if (a < -Math.PI) a += (float) (2 * Math.PI);
        return a;
    }

    /**
     * Smoothstep clamped to [0, 1]: 0.5 gives 0.5, 0.25 gives 0.15625.
     */
    private static float smooth(float x) {
        float t = Math.max(0f, Math.min(1f, x));
        return t * t * (3f - 2f * t);
    }
}
