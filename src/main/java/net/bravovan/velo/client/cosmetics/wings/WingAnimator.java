package net.bravovan.velo.client.cosmetics.wings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns an entity's movement into a {@link Pose} the rig can deform with.
 *
 * Channels, each with a target picked from what the entity is doing:
 * <ul>
 *   <li><b>sweep</b> - how spread the wings sit.</li>
 *   <li><b>frequency + amplitude</b> - how fast they beat and how far; on the ground both grow
 *       with horizontal speed.</li>
 *   <li><b>lift</b> - how far the wings are raised.</li>
 *   <li><b>writhe</b> - strength and rate of the tissue wobble.</li>
 * </ul>
 * Channels ease toward their targets, and the beat phase advances by the smoothed frequency
 * over real elapsed time, so a change in movement never makes the flap jump.
 *
 * State is kept per entity id, so each wearer has independent wings.
 */
public final class WingAnimator {

    /** The movement the pose reacts to. */
    public record Motion(double horizontalSpeed, double verticalSpeed, boolean onGround,
                         boolean gliding, boolean flying, boolean sneaking, boolean swimming) {}

    /**
     * Angles are in radians and rates in cycles per second.
     */
    private static final class State {
        double phase = 0;          // drives the beat
        float sweep = 0.35f;
        float amplitude = 0.10f;
        float frequency = 0.5f;    // smoothed current beat rate
        float lift = 0.08f;
        float writhe = 0f;         // smoothed current tissue wobble
        float writheSpeed = 0.5f;  // smoothed wobble clock rate
        double writheTime = 0;     // phase-accumulated wobble clock
        double gearAngle = 0;      // phase-accumulated gear clock
        double seconds = 0;        // wrapped elapsed time, for ripple and bob
        /**
         * Zero means never stepped, so the first frame gets dt = 0 and the state starts at its
         * defaults.
         */
        long lastNanos = 0;
        long lastSeen = 0;
    }

    /**
     * Keyed by entity id; accessed without any lock, so it is only safe from a single thread.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    private static final float ATTACH_Y = 0.30f;       // back-attachment height (pivot-local)
    private static final float ATTACH_Z = 0.17f;       // shoulders sit on the back
    private static final float SHOULDER_X = 0.05f;     // hinge offset from the spine

    /** The shape of one flap cycle. */
    enum Wave { SMOOTH, POWER, DOUBLE, SNAP, FLARE, DRIFT }

    /**
     * A wing's personality: its flap shape, multipliers on speed, amplitude and flex
     * (1.0 = unchanged), offsets to sweep and lift, a slow bob (amount and rate) and a
     * figure-eight lift term.
     */
    record Profile(Wave wave, float speed, float amplitude, float flex,
                   float sweep, float lift, float bob, float bobHz, float eight) {}

    private static final Profile DEFAULT =
            new Profile(Wave.SMOOTH, 1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f);

    /** Per-wing profiles; any other wing uses {@link #DEFAULT}. */
    private static final Map<String, Profile> PROFILES = Map.ofEntries(
            Map.entry("obsidian_dragon", new Profile(Wave.POWER, 0.72f, 1.45f, 1.9f,
                    0.02f, 0.02f, 0.015f, 0.21f, 0.05f)),
            Map.entry("pale_dragon", new Profile(Wave.DOUBLE, 0.6f, 1.1f, 1.4f,
                    -0.04f, 0.05f, 0.06f, 0.17f, 0.02f)),
            Map.entry("azure", new Profile(Wave.SMOOTH, 1.75f, 0.55f, 0.7f,
                    0.04f, 0.04f, 0.01f, 0.60f, 0.08f)),
            Map.entry("verdant", new Profile(Wave.DRIFT, 0.85f, 0.9f, 1.3f,
                    0f, 0f, 0.045f, 0.33f, 0.12f)),
            // a soft open flutter
            Map.entry("blossom", new Profile(Wave.DOUBLE, 1.1f, 0.75f, 1.1f,
                    -0.02f, 0.07f, 0.05f, 0.42f, 0.03f)),
            Map.entry("amethyst", new Profile(Wave.SNAP, 0.8f, 1.15f, 0.15f,
                    0.03f, 0.03f, 0f, 0f, 0f)),
            Map.entry("crimson", new Profile(Wave.POWER, 1.3f, 1.05f, 1.2f,
                    0.05f, -0.02f, 0f, 0f, 0.06f)),
            Map.entry("hellblade", new Profile(Wave.SMOOTH, 0.7f, 1.15f, 0.6f,
                    -0.04f, 0.05f, 0.015f, 0.2f, 0f)),
            Map.entry("voidcleaver", new Profile(Wave.SMOOTH, 0.6f, 1.25f, 0.7f,
                    -0.02f, 0.04f, 0.02f, 0.17f, 0f)),
            Map.entry("emerald_reaper", new Profile(Wave.SMOOTH, 0.78f, 1.0f, 0.9f,
                    0f, 0.06f, 0.02f, 0.23f, 0.03f)),
            Map.entry("eclipse", new Profile(Wave.SMOOTH, 0.55f, 1.1f, 0.5f,
                    0.06f, -0.02f, 0.012f, 0.15f, 0f)),
            Map.entry("frostblade", new Profile(Wave.SMOOTH, 0.72f, 1.2f, 0.6f,
                    -0.06f, 0.07f, 0.015f, 0.21f, 0f)),
            Map.entry("umbra", new Profile(Wave.SMOOTH, 0.55f, 0.8f, 1.5f,
                    0.18f, -0.08f, 0.02f, 0.14f, 0.22f)),
            Map.entry("solar", new Profile(Wave.SMOOTH, 0.45f, 0.7f, 0.8f,
                    -0.12f, 0.1f, 0.03f, 0.2f, 0f))
            );

    static Profile profile(String wingId) {
        // A null wing id or an id without an entry gets the default profile, with no error.
        return wingId == null ? DEFAULT : PROFILES.getOrDefault(wingId, DEFAULT);
    }

    private WingAnimator() {}

    /**
     * @param sweep      yaw about the hinge (radians).
     * @param lift       roll of the wing about the shoulder (radians).
     * @param bend       extra yaw that grows with the square of a vertex's weight.
     * @param writhe     strength of the tissue wobble.
     * @param writheTime the wobble clock.
     * @param gearAngle  base angle for gear parts, scaled per gear by its ratio.
     * @param seconds    elapsed time for the surface ripple.
     */
    public record Pose(float sweep, float lift, float bend, float writhe, float writheTime,
                       float gearAngle, float seconds) {}

    /** The pose with the writhe zeroed and everything else kept. */
    public static Pose plain(Pose pose) {
        // The writhe clock is kept, so switching back to a writhing pose resumes without a jump.
        return new Pose(pose.sweep(), pose.lift(), pose.bend(), 0f, pose.writheTime(),
                pose.gearAngle(), pose.seconds());
    }

    /** Plain wings - the default profile. */
    public static Pose pose(int id, Motion motion, WingsManager.Style style,
            WingsManager.Settings settings) {
        return pose(id, motion, style, settings, null);
    }

    /** Advance this entity's wing state and return the pose for this frame. */
    public static Pose pose(int id, Motion motion,
            WingsManager.Style style,
            WingsManager.Settings settings,
            String wingId) {
        Profile profile = profile(wingId);
        long now = System.nanoTime();
        State s = STATES.computeIfAbsent(id, k -> new State());
        // Elapsed time is capped at 0.1 s, so after a pause or a hitch the state eases and the
        // phase advances at most one tenth of a second.
        float dt = s.lastNanos == 0 ? 0 : Math.min(0.1f, (now - s.lastNanos) / 1_000_000_000f);
        s.lastNanos = now;
        s.lastSeen = now;
        // reap state for entities not seen for a while, once more than 64 are tracked
        if (STATES.size() > 64) cleanUp(now);

        // 0.28 of horizontal speed counts as a full sprint; faster movement is held at 1.
        double speed = Math.min(1.0, motion.horizontalSpeed() / 0.28); // 0 walk .. 1 sprint+
        float tSweep, tAmp, tFreq, tLift;

        // Order sets priority: swimming beats gliding, which beats sneaking, then flying, then
        // airborne. The writhe chain below follows the same order.
        if (motion.swimming()) {
            // swept fully back, a small slow beat, lowered
            tSweep = 1.0f;
            tAmp = 0.20f;
            tFreq = 0.55f;
            tLift = -0.12f;
        } else if (motion.gliding()) {
            tSweep = -0.08f;
            tAmp = 0.07f;
            // Raw horizontal speed, capped at 1, is used here rather than the sprint ratio, so the
            // glide beat ranges from 0.7 to 1.7.
            tFreq = 0.7f + (float) Math.min(1.0, motion.horizontalSpeed());
            tLift = 0.06f;

        } else if (motion.sneaking()) {
            // tucked in and lowered, hardly moving
            tSweep = 0.95f;
            tAmp = 0.08f;
            tFreq = 0.3f;
            tLift = -0.20f;
        } else if (motion.flying()) {
            // flying: a smooth beat that widens and quickens a little with speed
            tSweep = 0.10f;
            tAmp = (float) (0.50 + 0.20 * speed);
            tFreq = (float) (0.65 + 0.45 * speed);
            tLift = 0.10f;

        } else if (!motion.onGround()) {          // airborne
            // A vertical speed below -0.5 counts as a fast fall; the wings then go up and nearly
            // still.
            boolean fastFall = motion.verticalSpeed() < -0.5;
            tSweep = fastFall ? -0.05f : 0.10f;
            tAmp = fastFall ? 0.12f : 0.60f;
            tFreq = fastFall ? 1.4f : 1.05f;
            tLift = fastFall ? 0.30f : 0.12f;
        } else {                                  // on the ground: walk .. sprint
            tSweep = (float) (0.45 - 0.15 * speed);
            tAmp = (float) (0.24 + 0.24 * speed);
            tFreq = (float) (0.28 + 0.50 * speed);
            tLift = 0.05f;
        }

        // Tissue wobble strength and rate for each kind of movement.
        float tWrithe, tWritheSpeed;
        if (motion.swimming()) {
            tWrithe = 0.65f;
            tWritheSpeed = 1.2f;
        } else if (motion.gliding()) {
            tWrithe = 0.25f;
            tWritheSpeed = 1.4f;
        } else if (motion.sneaking()) {
            tWrithe = 0.20f;
            tWritheSpeed = 0.4f;
        } else if (motion.flying() || !motion.onGround()) {
            tWrithe = 0.60f;
            tWritheSpeed = (float) (1.0 + 0.4 * speed);
        } else {
            tWrithe = (float) (0.42 + 0.14 * speed);
            tWritheSpeed = (float) (0.55 + 0.55 * speed);
        }
        // The settings multipliers scale both the flap and the wobble.
        tWrithe *= settings.flapStrength();
        tWritheSpeed *= settings.flapSpeed();

        // The style, the wing's profile and the settings shape the targets.
        tAmp *= style.amplitude * profile.amplitude() * settings.flapStrength();
        tFreq *= style.speed * profile.speed() * settings.flapSpeed();
        tSweep += settings.spreadRadians() + profile.sweep();
        tLift += profile.lift();

        // Ease toward targets so movement changes are fluid, not snapped.
        float k = 1f - (float) Math.exp(-dt / 0.35f);
        s.sweep += (tSweep - s.sweep) * k;
        s.amplitude += (tAmp - s.amplitude) * k;
        s.frequency += (tFreq - s.frequency) * k;
        s.lift += (tLift - s.lift) * k;
        s.writhe += (tWrithe - s.writhe) * k;
        s.writheSpeed += (tWritheSpeed - s.writheSpeed) * k;
        // The wobble clock runs at the smoothed rate; wrapping keeps its float precision for a
        // long-lived entity.
        s.writheTime = (s.writheTime + dt * s.writheSpeed) % 1000.0;
        // Seconds wraps at 3400, so the ripple, bob and drift terms jump once when it wraps.
        s.seconds = (s.seconds + dt) % 3400.0;
        // Gear angle advances faster with a bigger, quicker flap; it wraps at 84 full turns.
        s.gearAngle = (s.gearAngle + dt * (0.6 + 4.0 * s.amplitude * s.frequency)
                * settings.flapSpeed()) % 527.7875658030853;

        // Advance the beat by the smoothed rate, so a frequency change bends the stroke instead
        // of snapping it.
        s.phase = (s.phase + dt * s.frequency * Math.PI * 2) % (Math.PI * 2);
        float u = (float) (s.phase / (Math.PI * 2)); // [0,1)

        // flap weight and its rate of change over the cycle
        float flap = wave(profile.wave(), u, s.seconds);
        final float EPS = 0.01f;
        // Central difference over ±0.01 of a cycle. wave wraps u itself, so u - EPS near 0 is read
        // from the end of the cycle.
        float velocity = (wave(profile.wave(), u + EPS, s.seconds)
                - wave(profile.wave(), u - EPS, s.seconds)) / (2f * EPS) / (float) Math.PI;
        // Sharp waves like SNAP have steep edges; the clamp caps how hard lift and bend react to
        // them.
        velocity = Math.max(-2.5f, Math.min(2.5f, velocity)); // keep the coupling sane

        // Sweep swings around the eased value; 0.35 sets how far the flap reaches either side of
        // it.
        float flapSweep = s.sweep + s.amplitude * (flap - 0.35f);
        float flapLift = s.lift - s.amplitude * 0.12f * velocity
                + profile.eight() * s.amplitude * (float) Math.cos(s.phase * 2) // figure-eight term
                + profile.bob() * (float) Math.sin(s.seconds * profile.bobHz() * Math.PI * 2);
        // the tips trail the stroke, more for a flexible wing
        float bend = -s.amplitude * 0.25f * style.flex * profile.flex() * velocity;
        return new Pose(flapSweep, flapLift, bend, s.writhe, (float) s.writheTime,
                (float) s.gearAngle, (float) s.seconds);
    }

    /** 0..1 flap weight at cycle fraction {@code u}. */
    static float wave(Wave wave, float u, double seconds) {
        // Wraps u into [0, 1), so callers may pass values slightly outside the cycle.
        u -= (float) Math.floor(u);
        return switch (wave) {
            // Rises over 70% of the cycle and returns over 30%. Both parts meet at 1, so the shape
            // has no step.
            case POWER -> u < 0.7f ? ease(u / 0.7f) : 1f - ease((u - 0.7f) / 0.3f); // long rise .. quick return
            case DOUBLE -> {                                          // two strokes, then a rest
                if (u < 0.25f) yield (float) (0.5 - 0.5 * Math.cos(u / 0.25f * Math.PI * 2));
                if (u < 0.5f) yield 0.7f * (float) (0.5 - 0.5 * Math.cos((u - 0.25f) / 0.25f * Math.PI * 2));
                yield 0f;
            }
            case SNAP -> {                                            // hold .. snap .. hold .. return
                if (u < 0.4f) yield 0f;
                if (u < 0.5f) yield ease(ease((u - 0.4f) / 0.1f));
                if (u < 0.88f) yield 1f;
                yield 1f - ease(ease((u - 0.88f) / 0.12f));
            }
            case FLARE -> {                                           // swell .. trembling hold .. fold
                if (u < 0.45f) yield ease(u / 0.45f);
                if (u < 0.8f) yield 1f - 0.035f * (float) Math.sin((u - 0.45f) * 40f);
                yield 1f - ease(ease((u - 0.8f) / 0.2f));
            }
            case DRIFT -> {                                           // smooth beat with a slow wobble
                float w = (float) (0.5 - 0.5 * Math.cos(u * Math.PI * 2));
                float wobble = 0.18f * (float) Math.sin(u * Math.PI * 4 + seconds * 0.7)
                        * (float) Math.sin(seconds * 0.31);
                yield Math.max(0f, Math.min(1f, w + wobble));
            }
            default -> (float) (0.5 - 0.5 * Math.cos(u * Math.PI * 2)); // smooth harmonic
        };
    }

    private static float ease(float x) {
        // Smoothstep of x clamped to [0, 1]; its slope is zero at both ends, so segments joined
        // with it meet without a kink.
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /** Drop state for entities not seen for more than 10 seconds. */
    private static void cleanUp(long now) {
        Iterator<State> it = STATES.values().iterator();
        while (it.hasNext()) {
            // Removing through the iterator avoids a concurrent modification while walking the
            // map.
            if (now - it.next().lastSeen > 10_000_000_000L) it.remove(); // 10s stale
        }
    }

    /** Bend the model's halves into the pose, writing into {@code out}. */
    public static float[][] deform(WingModel model, Pose pose,
            WingsManager.Settings settings, float[][] out) {
        return deform(model, pose, settings, 0f, out);
    }

    /**
     * @param baseOffsetY extra attachment height for this wing.
     */
    public static float[][] deform(WingModel model, Pose pose,
            WingsManager.Settings settings, float baseOffsetY, float[][] out) {
        float scale = settings.scale();
        float attachY = ATTACH_Y + baseOffsetY + settings.offsetY();
        float attachZ = ATTACH_Z + settings.offsetZ();

        // The out arrays are reused across frames; they are replaced only when the half count or
        // vertex length changes.
        if (out == null || out.length != model.halves.length) {
            out = new float[model.halves.length][];
        }
        for (int h = 0; h < model.halves.length; h++) {
            WingModel.Half half = model.halves[h];
            float[] src = half.geometry;
            // rigged halves are posed by the wobble first, into half.posed
            if (half.arms != null && pose.writhe() > 0.001f) {
                WingRigs.pose(half.arms, pose.writhe(), pose.writheTime(), src, 6, half.posed, half.side);
                src = half.posed;
            }
            float billow = model.effect != null ? model.effect.billow() : 0f;
            float[] dst = out[h];
            if (dst == null || dst.length != src.length) {
                dst = new float[src.length];
                out[h] = dst;
            }
            int s = half.side;
            // Side is the mirroring sign per half; negating by it mirrors lift, yaw, hinge and
            // gear spin between the halves.
            float lift = -s * pose.lift();

            float cosL = (float) Math.cos(lift), sinL = (float) Math.sin(lift);
            float hingeX = s * SHOULDER_X;      // wing hinge offset at the body seam
            int n = half.vertexCount();
            // yaw per weight band (0..8): sweep plus a bend growing with the weight squared,
            // computed once per half instead of per vertex
            float[] cosY = new float[9], sinY = new float[9];
            for (int b = 0; b <= 8; b++) {
                float w = b / 8f;
                float yaw = -s * (pose.sweep() + pose.bend() * w * w);
                cosY[b] = (float) Math.cos(yaw);
                sinY[b] = (float) Math.sin(yaw);
            }
            // gear parts rotate about their pivots, each at its own ratio of the gear angle
            int[] gear = half.gear;
            float[] gearCos = null, gearSin = null;
            if (gear != null) {
                gearCos = new float[half.gearRatio.length];
                gearSin = new float[half.gearRatio.length];
                for (int g = 0; g < gearCos.length; g++) {
                    float a = s * pose.gearAngle() * half.gearRatio[g];
                    gearCos[g] = (float) Math.cos(a);
                    gearSin[g] = (float) Math.sin(a);
                }
            }
            for (int v = 0; v < n; v++) {
                int i = v * 6;
                int band = Math.round(half.weight[v] * 8f);
                float cy = cosY[band], sy = sinY[band];
                // Positions are scaled and normals are not, so the later normal rotation needs no
                // rescaling.
                float px = src[i] * scale, py = src[i + 1] * scale, pz = src[i + 2] * scale;
                float qx = src[i + 3], qy = src[i + 4], qz = src[i + 5];
                // surface ripple along z for shiny models
                if (model.shine != null)
                    pz += WingRigs.ripple(src[i], src[i + 1], half.weight[v], pose.seconds()) * scale;
                // billow along z for models whose effect has one
                if (billow > 0f)
                    pz += WingRigs.billow(billow, pose.writhe(), half.weight[v], pose.writheTime()) * scale;
                // A gear index below zero marks a vertex that is not part of any gear. Gear pivots
                // are scaled like px and py.
                if (gear != null && gear[v] >= 0) {           // gear part: rotate about its pivot
                    int g = gear[v];
                    float gx = half.gearPivot[g * 2] * scale, gy = half.gearPivot[g * 2 + 1] * scale;
                    float c = gearCos[g], sn = gearSin[g];
                    float dx = px - gx, dy = py - gy;
                    px = gx + dx * c - dy * sn;  py = gy + dx * sn + dy * c;
                    // The normal is turned by the same angle so lighting follows the spinning
                    // part.
                    float n1 = qx * c - qy * sn; qy = qx * sn + qy * c; qx = n1;
                }
                // lift: rotate in the x-y plane
                float x = px * cosL - py * sinL, y = px * sinL + py * cosL, z = pz;
                float nx = qx * cosL - qy * sinL, ny = qx * sinL + qy * cosL, nz = qz;
                // sweep + bend: yaw in the x-z plane by the vertex's band, then attach
                dst[i] = x * cy + z * sy + hingeX;
                dst[i + 1] = y + attachY;
                dst[i + 2] = -x * sy + z * cy + attachZ;
                dst[i + 3] = nx * cy + nz * sy;
                dst[i + 4] = ny;
                dst[i + 5] = -nx * sy + nz * cy;
            }
        }
        return out;
    }

}
