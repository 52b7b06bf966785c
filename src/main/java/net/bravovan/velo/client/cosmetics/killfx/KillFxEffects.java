/*
 * Defines fifteen timed 3D effects built from particles, sprites, beams and quads, and drives them
 * frame by frame. The static lookups map a lower-case id to a Kind and give each kind its two base
 * colours, its length and some tuning numbers. A Burst holds one running effect: update advances
 * its clock, lets a per-kind timeline spawn particles when marks or rate thresholds are crossed,
 * then ages and moves every particle. draw then emits that kind's scripted shapes, followed by all
 * live particles, into an AuraEffects.Out. The clock pair time/before is the shared state every
 * trigger reads, so update must run before draw each frame.
 */
package net.bravovan.velo.client.cosmetics.killfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.bravovan.velo.client.cosmetics.aura.AuraEffects;

public final class KillFxEffects {
    /**
     * Full turn in radians, used for random angles and for even spacing around circles.
     */
    private static final float TAU = (float)(Math.PI * 2);

    /**
     * defaults, timeline and draw each name every constant explicitly. kind and sound both work
     * from the lower-case constant name.
     */
    public enum Kind { SHATTER, ORBITAL, BLACKHOLE, PHOENIX, REAPER, GLITCH, SUPERNOVA, FROSTBITE, METEOR, TORNADO, GRAVE, THUNDER, SHADOW, KATANA, JACKPOT }

    private KillFxEffects() {}

    /**
     * Exact, case-sensitive match on the lower-case id. Any other string, including an upper-case
     * one, gives null. A null id throws NullPointerException, because switching on a null String
     * does.
     */
    public static Kind kind(String id) {
        return switch (id) {
            case "shatter" -> Kind.SHATTER;
            case "orbital" -> Kind.ORBITAL;
            case "blackhole" -> Kind.BLACKHOLE;
            case "phoenix" -> Kind.PHOENIX;
            case "reaper" -> Kind.REAPER;
            case "glitch" -> Kind.GLITCH;
            case "supernova" -> Kind.SUPERNOVA;
            case "frostbite" -> Kind.FROSTBITE;
            case "meteor" -> Kind.METEOR;
            case "tornado" -> Kind.TORNADO;
            case "grave" -> Kind.GRAVE;
            case "thunder" -> Kind.THUNDER;
            case "shadow" -> Kind.SHADOW;
            case "katana" -> Kind.KATANA;
            case "jackpot" -> Kind.JACKPOT;
            default -> null;
        };
    }

    /**
     * Appends the kind name to a fixed namespaced prefix, lower-cased with Locale.ROOT so the
     * result does not depend on the default locale. GLITCH, for example, ends in "killfx.glitch".
     */
    public static String sound(Kind kind) { return "velo-client:killfx." + kind.name().toLowerCase(Locale.ROOT); }

    /**
     * Returns a fresh two-element array of 0xRRGGBB colours on each call. Every colour this class
     * computes is passed to AuraEffects.color with this pair.
     */
    public static int[] defaults(Kind kind) {
        return switch (kind) {
            case SHATTER -> new int[]{0xE6F7FF, 0x5CC8FF};
            case ORBITAL -> new int[]{0xF0FBFF, 0xFF4D3D};
            case BLACKHOLE -> new int[]{0xE2B8FF, 0x7A2BFF};
            case PHOENIX -> new int[]{0xFFE17A, 0xFF4A1C};
            case REAPER -> new int[]{0xC8FFEA, 0x1FCF8A};
            case GLITCH -> new int[]{0x3FF0FF, 0xFF3FD8};
            case SUPERNOVA -> new int[]{0xFFF4D6, 0xFF7A3D};
            case FROSTBITE -> new int[]{0xF0FAFF, 0x5CB8FF};
            case METEOR -> new int[]{0xFFD27A, 0xFF4A1C};
            case TORNADO -> new int[]{0xE4F2FF, 0x8FA8C8};
            case GRAVE -> new int[]{0xD8DCE6, 0x8C7CFF};
            case THUNDER -> new int[]{0xF4F8FF, 0x6F8CFF};
            case SHADOW -> new int[]{0x2A1638, 0xFF2A4A};
            case KATANA -> new int[]{0xFFFFFF, 0xFF7FB3};
            case JACKPOT -> new int[]{0xFFF1A8, 0xFFB52E};
        };
    }

    /**
     * One representative colour: asks AuraEffects.color for the kind's pair at position 0.7, with
     * zero for the two arguments that Burst.color fills with a hue value and the elapsed time.
     */
    public static int accent(Kind kind, AuraEffects.Settings s) { return AuraEffects.color(defaults(kind), s, 0.7f, 0, 0); }

    /**
     * Nominal length, in the same units as the dt given to Burst.update. Burst.done uses it as the
     * point after which a burst may end. BLACKHOLE gets 2.4, the five listed kinds 2.6, and every
     * other kind 2.2.
     */
    public static float duration(Kind kind) {
        return switch (kind) {
            case BLACKHOLE -> 2.4f;
            case PHOENIX, REAPER, SUPERNOVA, TORNADO, GRAVE -> 2.6f;
            default -> 2.2f;
        };
    }

    /**
     * Returns a new two-float array of per-kind framing values; kinds not listed share 1.6 and
     * 1.0.
     */
    public static float[] previewFraming(Kind kind) {
        return switch (kind) {
            case PHOENIX -> new float[]{2.7f, 1.55f};
            case SUPERNOVA, TORNADO -> new float[]{1.6f, 1.3f};
            case GRAVE, JACKPOT -> new float[]{1.4f, 1.0f};
            default -> new float[]{1.6f, 1.0f};
        };
    }

    /**
     * Per-kind scalar that is 1.0 unless listed. THUNDER has the lowest value at 0.12 and PHOENIX
     * the highest at 1.6.
     */
    public static float highlight(Kind kind) {
        return switch (kind) {
            case SHATTER, KATANA -> 0.25f;
            case ORBITAL -> 0.55f;
            case PHOENIX -> 1.6f;
            case REAPER -> 0.6f;
            case SUPERNOVA, METEOR -> 0.65f;
            case GRAVE -> 1.2f;
            case THUNDER -> 0.12f;
            default -> 1.0f;
        };
    }

    /**
     * Float wrappers around Math, so the drawing code can stay in float arithmetic without casts
     * at each call.
     */
    private static float sin(float a) { return (float) Math.sin(a); }
    private static float cos(float a) { return (float) Math.cos(a); }
    /**
     * Clamps to the closed range 0..1; ease, easeOut and many alpha ramps rely on it to accept
     * times outside their window.
     */
    private static float clamp01(float x) { return Math.max(0f, Math.min(1f, x)); }
    /**
     * Smoothstep: clamps x to 0..1 and then applies 3x² − 2x³, so the curve starts and ends with
     * zero slope. For example, ease(0.25) = 0.0625 · 2.5 = 0.15625.
     */
    private static float ease(float x) { x = clamp01(x); return x * x * (3f - 2f * x); }
    /**
     * Cubic ease-out, fast at first and flat at the end: easeOut(0.5) = 1 − 0.125 = 0.875.
     */
    private static float easeOut(float x) { x = clamp01(x); return 1f - (1f - x) * (1f - x) * (1f - x); }

    /**
     * Returns zero before from, then falls linearly from 1 to 0 over length. For example,
     * fadeAfter(0.5, 0.45, 0.35) = 1 − 0.05/0.35 ≈ 0.857, and anything past from + length gives 0.
     * Because it is 0 before from, callers that want full strength earlier test the time
     * themselves first.
     */
    private static float fadeAfter(float t, float from, float length) {
        return t < from ? 0f : clamp01(1f - (t - from) / length);
    }

    /**
     * Mutable state of one particle, with coordinates relative to the burst's origin and y up.
     * role selects both the motion rules in move and the look in drawParticle. spin means angular
     * speed for most roles, the wait before moving for PIXEL_BIT, and the flip rate for COIN_BIT.
     */
    private static final class Particle {
        float x, y, z;
        float vx, vy, vz;
        float age, life, size, rot, spin;
        /**
         * Random value in [0, 1) set by add. It desynchronises colour, sway and flicker between
         * otherwise identical particles.
         */
        float seed;
        int role;
        /**
         * Both stay zero unless a spawn sets them. A drag of 0 makes move skip damping entirely.
         */
        float gravity, drag;
        /**
         * When set, the particle rebounds from the plane y = 0.02 instead of sinking below it.
         */
        boolean bounce;
    }

    /**
     * One running effect instance. The seed feeds both the spawn Random and the Randoms rebuilt in
     * the draw methods. Two bursts with the same kind and seed therefore spawn identically when
     * fed the same sequence of dt values.
     */
    public static final class Burst {
        private final Kind kind;
        /**
         * Spawn-time generator. Every rnd and add call advances it, so the order of those calls
         * fixes where each particle lands.
         */
        private final Random random;
        /**
         * Kept so the draw methods, strikeAt and bolt can rebuild their own generators from it and
         * get the same shapes on every frame.
         */
        private final long seed;
        /**
         * Live particles in spawn order; update removes each one once its age reaches its life.
         */
        private final List<Particle> particles = new ArrayList<>();
        /**
         * time is the clock after the current update, and before is its value at the start of that
         * update. Every mark and rate trigger compares the two.
         */
        private float time, before;
        /**
         * Unit horizontal direction the effect faces, (0, 1) until facing sets it. Cards, eyes,
         * candles, flowers and slash planes are all laid out from it.
         */
        private float faceX = 0, faceZ = 1;
        /**
         * Set after the first timeline pass, so at(0) fires on exactly one update.
         */
        private boolean started;

        /**
         * Unmirrored form of the card below.
         */
        private void card(AuraEffects.Out out, float x, float y, float z,
                          float w, float h, float rot, int cell, int rgb, float alpha) {
            card(out, x, y, z, w, h, rot, cell, rgb, alpha, false);
        }

        /**
         * Emits a w-by-h quad standing in the vertical plane across the facing direction, centred
         * at (x, y, z) and turned by rot within that plane. The right axis is the facing turned a
         * quarter turn, (faceZ, −faceX); mirrored negates it, which swaps the left and right
         * corners. With rot 0 the half-width vector is horizontal and the half-height vector
         * points straight up. The corners go top-left, bottom-left, bottom-right, top-right.
         */
        private void card(AuraEffects.Out out, float x, float y, float z,
                          float w, float h, float rot, int cell, int rgb, float alpha, boolean mirrored) {
            float rx = faceZ * (mirrored ? -1 : 1), rz = -faceX * (mirrored ? -1 : 1);
            float c = cos(rot), sn = sin(rot);
            float ux = rx * c * w / 2, uy = sn * w / 2, uz = rz * c * w / 2;
            float vx = -rx * sn * h / 2, vy = c * h / 2, vz = -rz * sn * h / 2;
            out.quad(new float[]{
                    x - ux + vx, y - uy + vy, z - uz + vz,
                    x - ux - vx, y - uy - vy, z - uz - vz,
                    x + ux - vx, y + uy - vy, z + uz - vz,
                    x + ux + vx, y + uy + vy, z + uz + vz
            }, cell, rgb, alpha);
        }

        /**
         * Seeds the spawn Random from seed. time starts at 0 and the facing at +z.
         */
        public Burst(Kind kind, long seed) { this.kind = kind; this.seed = seed; this.random = new Random(seed); }

        public Kind kind() { return kind; }

        /**
         * Normalises the horizontal direction (dx, dz). A near-zero length keeps the old facing
         * instead of dividing by almost zero. Returns this, so the call can be chained after the
         * constructor.
         */
        public Burst facing(double dx, double dz) {
            double l = Math.sqrt(dx * dx + dz * dz);
            if (l > 0.0001) {
                faceX = (float) (dx / l);
                faceZ = (float) (dz / l);
            }
            return this;
        }

        public float time() { return time; }

        /**
         * && binds tighter than ||. The burst is finished once time is more than 0.6 past
         * duration, or once it is past duration with no live particles. For BLACKHOLE, done turns
         * true somewhere between 2.4 and the first update past 3.0.
         */
        public boolean done() { return time > duration(kind) + 0.6f || time > duration(kind) && particles.isEmpty(); }

        /**
         * Uniform float in [min, max) drawn from the spawn Random, so each call shifts every later
         * spawn.
         */
        private float rnd(float min, float max) { return min + random.nextFloat() * (max - min); }

        /**
         * True on the update whose step crosses mark, meaning before < mark ≤ time, so a mark
         * fires once at any frame rate. For example, a step from 0.35 to 0.40 fires mark 0.38. A
         * mark of 0 can never satisfy before < 0, so the second clause fires it on the first
         * update instead, guarded by started.
         */
        private boolean at(float mark) { return before < mark && time >= mark || mark == 0 && before == 0 && time > 0 && !started; }

        /**
         * Creates a particle with a fresh seed and returns it for the caller to finish. Once 600
         * particles are live, the new one is still built and returned but not stored, so it is
         * never updated or drawn. The seed is drawn either way, so the spawn Random advances by
         * the same amount.
         */
        private Particle add(float x, float y, float z, float life, float size, int role) {
            Particle p = new Particle();
            p.x = x;
            p.y = y;
            p.z = z;
            p.life = life;
            p.size = size;
            p.role = role;
            p.seed = random.nextFloat();
            if (particles.size() < 600) particles.add(p);
            return p;
        }

        /**
         * Colour from the kind's base pair at position f, with the given hue argument and the
         * burst's elapsed time passed on to AuraEffects.color.
         */
        private int color(AuraEffects.Settings s, float f, float hue) {
            return AuraEffects.color(defaults(kind), s, f, hue, time);
        }

        /**
         * Advances one frame. A dt of zero or less is ignored completely, so time never stands
         * still or goes backwards inside timeline. timeline runs with before and time already
         * updated. Particles spawned this frame are then aged by dt too, before their first draw.
         * The loop runs backwards so that remove(i) does not shift entries not yet visited.
         */
        public void update(float dt, AuraEffects.Settings s) {
            if (dt <= 0) return;
            before = time;
            time += dt;
            timeline(s);
            // Set only after timeline, so the at(0) check inside it still sees started == false on
            // the first frame.
            started = true;
            for (int i = particles.size() - 1; i >= 0; i--) {
                Particle p = particles.get(i);
                p.age += dt;
                if (p.age >= p.life) { particles.remove(i); continue; }
                move(p, dt);
            }
        }

        /**
         * Integrates one particle over step t. Role-specific forces come first: INFALL is pulled
         * toward (0, 1, 0), WISP orbits the y axis, SPIRAL is placed directly and returns early,
         * and PETAL_BIT, SNOW and FEATHER_BIT sway. Every role except SPIRAL then gets gravity,
         * drag, position integration, an optional bounce and, for some roles, rotation.
         */
        private void move(Particle p, float t) {
            if (p.role == INFALL) {
                // Vector to the attractor at height 1. The distance is floored at 0.05 so the pull
                // below cannot grow without bound.
                float dx = -p.x, dy = 1f - p.y, dz = -p.z;
                float d = Math.max(0.05f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
                // Close enough counts as absorbed: setting age to life makes the next update
                // remove the particle.
                if (d < 0.12f) {
                    p.age = p.life;
                    return;
                }
                // The pull grows as distance shrinks: at d = 2.7 it is 5/3.0 ≈ 1.67, or 3.0 for
                // SUPERNOVA. The extra 2.5 terms push along (−dz, dx), a horizontal tangent, so
                // particles swirl around the y axis as they fall in. The 1 − 1.2t factors then
                // bleed off speed every step.
                float pull = (kind == Kind.SUPERNOVA ? 9f : 5f) / (0.3f + d);
                p.vx += (dx / d * pull - dz / d * 2.5f) * t;
                p.vy += dy / d * pull * t;
                p.vz += (dz / d * pull + dx / d * 2.5f) * t;
                p.vx *= 1f - 1.2f * t;
                p.vy *= 1f - 1.2f * t;
                p.vz *= 1f - 1.2f * t;
            }
            // Rotates the position about the y axis by 2.2·t radians each step. It then falls
            // through to the normal integration below, which carries the rising vy.
            if (p.role == WISP) {
                float w = 2.2f * t;
                float x = p.x * cos(w) - p.z * sin(w);
                p.z = p.x * sin(w) + p.z * cos(w);
                p.x = x;
            }
            // Tornado particles: the radius eases toward a target that widens with height, 0.25 +
            // 0.4·y, which is 0.85 at y 1.5. After burst time 1.9 the target widens by a further 4
            // per unit of time, flinging the funnel outward. The angle advances 7 rad per unit of
            // time, and the return skips gravity, drag and bounce.
            if (p.role == SPIRAL) {
                float r = (float) Math.sqrt(p.x * p.x + p.z * p.z);
                float a = (float) Math.atan2(p.z, p.x) + 7.0f * t;
                float want = 0.25f + 0.40f * p.y;
                if (time > 1.9f) want += (time - 1.9f) * 4.0f;
                // Moves a fraction min(1, 3t) of the remaining gap each step, so a long step snaps
                // straight to the target instead of overshooting it.
                r += (want - r) * Math.min(1f, 3f * t);
                p.x = r * cos(a);
                p.z = r * sin(a);
                p.y += p.vy * t;
                p.rot += p.spin * t;
                return;
            }
            // After 0.6 of age, petals drift sideways under a slow sinusoidal push, phase-shifted
            // per particle by its seed.
            if (p.role == PETAL_BIT && p.age > 0.6f) {
                p.vx += sin(p.age * 2.3f + p.seed * 20f) * 0.6f * t;
                p.vz += cos(p.age * 1.9f + p.seed * 13f) * 0.6f * t;
            }
            // Horizontal velocity is replaced rather than accumulated, so snow and feathers sway
            // within ±0.25 and never build up sideways speed.
            if (p.role == SNOW || p.role == FEATHER_BIT) {
                p.vx = sin(p.age * 2.1f + p.seed * 20f) * 0.25f;
                p.vz = cos(p.age * 1.7f + p.seed * 13f) * 0.25f;
            }
            // PIXEL_BIT uses spin as a delay: the particle stays exactly in place until its age
            // reaches that value.
            if (p.role == PIXEL_BIT && p.age < p.spin) return;
            p.vy -= p.gravity * t;
            // Linear damping per step, floored at zero so that a large drag·t cannot reverse the
            // velocity.
            if (p.drag > 0) {
                float k = Math.max(0f, 1f - p.drag * t);
                p.vx *= k;
                p.vy *= k;
                p.vz *= k;
            }
            p.x += p.vx * t;
            p.y += p.vy * t;
            p.z += p.vz * t;
            // Bounces only when falling below the floor. It clamps y to 0.02, reverses vy while
            // keeping 35% of it, and keeps 60% of the horizontal speed and half the spin. A shard
            // hitting at vy = −4 comes back up at 1.4.
            if (p.bounce && p.y < 0.02f && p.vy < 0) {
                p.y = 0.02f;
                p.vy = -p.vy * 0.35f;
                p.vx *= 0.6f;
                p.vz *= 0.6f;
                p.spin *= 0.5f;
            }
            // Only these roles rotate here. Rocks are never given spin, so they tumble solely
            // through the extra 6 rad per unit while above 0.05, and stop turning once they rest.
            if (p.role == SHARD_BIT || p.role == FEATHER_BIT || p.role == ROCK || p.role == PETAL_BIT) {
                p.rot += p.spin * t + (p.role == ROCK && p.y > 0.05f ? 6.0f * t : 0);
            }
        }

        /**
         * Spawns this frame's particles for the kind. One-off bursts use at(mark). Continuous
         * streams use (int)(time·rate) − (int)(before·rate), the number of 1/rate ticks crossed
         * this step, which keeps the rate steady at any frame rate. For example, at 120 per unit,
         * going from 0.100 to 0.117 gives 14 − 12 = 2 new particles. Several marks here line up
         * with times used by the matching draw method.
         */
        private void timeline(AuraEffects.Settings s) {
            switch (kind) {
                case SHATTER -> {
                    // First frame: 60 spinning shards thrown outward from near the axis, falling
                    // under gravity 9.8 and bouncing, plus a spark spray from mid-height.
                    if (at(0)) {
                        for (int k = 0; k < 60; k++) {
                            float a = rnd(0, TAU), r = rnd(0, 0.3f);
                            Particle p = add(r * cos(a), rnd(0.1f, 1.8f), r * sin(a), rnd(1.6f, 2.3f), rnd(0.10f, 0.22f), SHARD_BIT);
                            float v = rnd(1.6f, 3.8f);
                            p.vx = cos(a) * v;
                            p.vz = sin(a) * v;
                            p.vy = rnd(1.0f, 3.8f);
                            p.gravity = 9.8f;
                            p.bounce = true;
                            p.drag = 0.4f;
                            p.spin = rnd(-14f, 14f);
                            p.rot = rnd(0, TAU);
                        }
                        sparks(30, 0.9f, 3.5f, 0.9f);
                    }
                }
                case ORBITAL -> {
                    // 0.38 is the same value drawOrbital uses as strike, so the spark, smoke and
                    // ember bursts coincide with the beam arriving.
                    if (at(0.38f)) {
                        sparks(50, 0.1f, 6.0f, 1.3f);
                        for (int k = 0; k < 18; k++) {
                            float a = rnd(0, TAU), r = rnd(0.2f, 1.4f);
                            Particle p = add(r * cos(a), 0.15f, r * sin(a), rnd(1.4f, 2.2f), rnd(0.35f, 0.60f), SMOKE_PUFF);
                            p.vy = rnd(0.3f, 0.8f);
                            p.vx = cos(a) * rnd(0.3f, 0.8f);
                            p.vz = sin(a) * rnd(0.3f, 0.8f);
                            p.drag = 1.2f;
                            p.rot = rnd(0, TAU);
                        }
                    }
                    // Ember stream at 30 per unit over a disc of radius 1.2, from the strike until
                    // 1.4.
                    if (time > 0.38f && time < 1.4f) embers(s, 30, 1.2f);
                }
                case BLACKHOLE -> {
                    // Until the hole starts collapsing at 1.6, particles spawn at 120 per unit on
                    // a shell. Taking u uniform in [−1, 1] with rr = sqrt(1 − u²) spreads the
                    // directions evenly over a sphere. The vertical spread is squashed to 0.6 and
                    // centred on y 1, where move pulls INFALL particles.
                    if (time < 1.6f) {
                        for (int k = 0; k < (int) (time * 120) - (int) (before * 120); k++) {
                            float u = rnd(-1, 1), a = rnd(0, TAU);
                            float rr = (float) Math.sqrt(1 - u * u);
                            float d = rnd(2.2f, 3.4f);
                            Particle p = add(rr * cos(a) * d, 1.0f + u * d * 0.6f, rr * sin(a) * d, 2.0f, rnd(0.04f, 0.08f), INFALL);
                            // The initial velocity is tangent to the horizontal circle, so each
                            // particle starts out orbiting before the pull drags it inward.
                            p.vx = -rr * sin(a) * 1.2f;
                            p.vz = rr * cos(a) * 1.2f;
                        }
                    }
                    // 1.75 is when drawBlackHole's collapse reaches zero radius and its flash and
                    // rings begin.
                    if (at(1.75f)) sparks(40, 1.0f, 5.0f, 1.2f);
                }
                case PHOENIX -> {
                    // First frame: a burst of embers near the ground, thrown outward and slowed by
                    // drag 2.
                    if (at(0)) {
                        for (int k = 0; k < 30; k++) {
                            float a = rnd(0, TAU);
                            Particle p = add(rnd(-0.2f, 0.2f), rnd(0.1f, 0.6f), rnd(-0.2f, 0.2f), rnd(0.6f, 1.1f), rnd(0.10f, 0.2f), EMBER);
                            float v = rnd(1.0f, 2.5f);
                            p.vx = cos(a) * v;
                            p.vz = sin(a) * v;
                            p.vy = rnd(0.5f, 2.0f);
                            p.drag = 2.0f;
                        }
                    }
                    if (at(0.45f)) sparks(60, 1.3f, 6.0f, 1.1f);
                    // While the bird flies, from 0.45 to 2.25, embers fall from around its current
                    // position at 70 per unit. One feather also drops each time time·7 crosses an
                    // integer.
                    if (time > 0.45f && time < 2.25f) {
                        float[] b = phoenixAt(time);
                        int n = (int) (time * 70) - (int) (before * 70);
                        for (int k = 0; k < n; k++) {
                            Particle p = add(b[0] + rnd(-0.9f, 0.9f), b[1] + rnd(-0.6f, 0.3f), b[2] + rnd(-0.9f, 0.9f), rnd(0.6f, 1.2f), rnd(0.05f, 0.11f), EMBER);
                            p.vy = -rnd(0.2f, 0.9f);
                            p.drag = 1.0f;
                        }
                        if ((int) (time * 7) != (int) (before * 7)) {
                            Particle p = add(b[0] + rnd(-0.8f, 0.8f), b[1], b[2] + rnd(-0.8f, 0.8f), rnd(1.6f, 2.2f), rnd(0.14f, 0.20f), FEATHER_BIT);
                            p.vy = -0.7f;
                            p.spin = rnd(-3, 3);
                        }
                    }
                    // At the end of the flight, the bird bursts into 70 sparks sent in all
                    // directions from its final position.
                    if (at(2.25f)) {
                        float[] b = phoenixAt(2.25f);
                        for (int k = 0; k < 70; k++) {
                            float u = rnd(-1, 1), a = rnd(0, TAU), rr = (float) Math.sqrt(1 - u * u);
                            Particle p = add(b[0], b[1], b[2], rnd(0.7f, 1.3f), rnd(0.05f, 0.09f), SPARK);
                            float v = rnd(2.0f, 5.0f);
                            p.vx = rr * cos(a) * v;
                            p.vy = u * v;
                            p.vz = rr * sin(a) * v;
                            p.gravity = 3.0f;
                            p.drag = 1.4f;
                        }
                    }
                }
                case REAPER -> {
                    // Wisps rise at 18 per unit from a ring around the base, and move makes them
                    // orbit as they climb.
                    if (time > 0.30f && time < 2.2f) {
                        int n = (int) (time * 18) - (int) (before * 18);
                        for (int k = 0; k < n; k++) {
                            float a = rnd(0, TAU), r = rnd(0.5f, 1.1f);
                            Particle p = add(r * cos(a), rnd(0.0f, 0.4f), r * sin(a), rnd(1.4f, 2.0f), rnd(0.05f, 0.09f), WISP);
                            p.vy = rnd(0.8f, 1.4f);
                        }
                    }
                    // 0.95 is when soulAt switches from the tethered lift to the fast ascent and
                    // drawReaper stops drawing the chains. The links are replaced by falling,
                    // bouncing particles placed along the same chain curves, using the same
                    // rotation pattern.
                    if (at(0.95f)) {
                        for (int c = 0; c < 2; c++) {
                            for (int k = 0; k < 7; k++) {
                                float[] q = chainPoint(c, k / 7f, 0.95f);
                                Particle p = add(q[0], q[1], q[2], rnd(0.8f, 1.2f), 0.06f, CHAIN);
                                p.vx = rnd(-0.8f, 0.8f);
                                p.vy = rnd(0.5f, 1.5f);
                                p.vz = rnd(-0.8f, 0.8f);
                                p.gravity = 9.0f;
                                p.bounce = true;
                                p.rot = c * 0.5f + k * 0.4f;
                            }
                        }
                    }
                }
                case GLITCH -> {
                    // First frame: the five boxes, each given as min x, y, z and then max x, y, z,
                    // are sampled on a 0.125 grid that starts half a step in, so samples sit at
                    // cell centres. About 45% of the cells are skipped at random.
                    if (at(0)) {
                        float[][] boxes = {
                                {-0.25f, 0, -0.12f, 0.25f, 0.75f, 0.12f},
                                {-0.25f, 0.75f, -0.12f, 0.25f, 1.5f, 0.12f},
                                {-0.50f, 0.75f, -0.12f, -0.25f, 1.5f, 0.12f},
                                {0.25f, 0.75f, -0.12f, 0.50f, 1.5f, 0.12f},
                                {-0.25f, 1.5f, -0.25f, 0.25f, 2.0f, 0.25f}
                        };
                        for (float[] b : boxes) {
                            for (float x = b[0] + 0.0625f; x < b[3]; x += 0.125f) for (float y = b[1] + 0.0625f; y < b[4]; y += 0.125f) for (float z = b[2] + 0.0625f; z < b[5]; z += 0.125f) {
                                if (random.nextFloat() > 0.55f) continue;
                                Particle p = add(x, y, z, rnd(1.4f, 2.1f), 0.06f, PIXEL_BIT);
                                // spin doubles as the hold time before the pixel moves: (2.1 −
                                // y)·0.35 plus up to 0.15. A cell at y 1.94 waits about 0.06 and
                                // one at y 0.06 about 0.71, so the shape dissolves from the top.
                                // life is extended by the same wait, so each pixel keeps its full
                                // span of motion.
                                p.spin = (2.1f - y) * 0.35f + rnd(0, 0.15f);
                                p.vx = rnd(-0.5f, 0.5f);
                                p.vy = rnd(0.6f, 1.6f);
                                p.vz = rnd(-0.5f, 0.5f);
                                p.life += p.spin;
                            }
                        }
                    }
                    // Until 1.6, binary panels fall from above at 26 per unit. rot stores the
                    // spawn angle so drawParticle can orient the panels by it.
                    if (time < 1.6f) {
                        int n = (int) (time * 26) - (int) (before * 26);
                        for (int k = 0; k < n; k++) {
                            float a = rnd(0, TAU), r = rnd(0.5f, 1.1f);
                            Particle p = add(r * cos(a), rnd(1.8f, 2.6f), r * sin(a), rnd(0.8f, 1.2f), 0.10f, BINARY);
                            p.vy = -rnd(1.5f, 2.5f);
                            p.rot = a;
                        }
                    }
                }
                case SUPERNOVA -> {
                    // Charge-up before the boom at 0.45: INFALL particles at 220 per unit on a
                    // shell of radius 1.4 to 2.2, which move pulls harder for this kind. They live
                    // only 0.5, so all are gone by 0.95.
                    if (time < 0.45f) {
                        int n = (int) (time * 220) - (int) (before * 220);
                        for (int k = 0; k < n; k++) {
                            float u = rnd(-1, 1), a = rnd(0, TAU), rr = (float) Math.sqrt(1 - u * u);
                            float d = rnd(1.4f, 2.2f);
                            add(rr * cos(a) * d, 1.0f + u * d * 0.7f, rr * sin(a) * d, 0.5f, rnd(0.04f, 0.07f), INFALL);
                        }
                    }
                    // 0.45 is the boom time also used by drawSupernova. Sparks and 14 smoke puffs
                    // are pushed out from the core at y 1, mostly sideways because u stays within
                    // ±0.6.
                    if (at(0.45f)) {
                        sparks(70, 1.0f, 7.0f, 1.6f);
                        for (int k = 0; k < 14; k++) {
                            float u = rnd(-0.6f, 0.6f), a = rnd(0, TAU);
                            Particle p = add(0, 1.0f, 0, rnd(1.6f, 2.2f), rnd(0.5f, 0.9f), SMOKE_PUFF);
                            float v = rnd(1.2f, 2.4f);
                            p.vx = cos(a) * v;
                            p.vy = u * v;
                            p.vz = sin(a) * v;
                            p.drag = 2.0f;
                            p.rot = rnd(0, TAU);
                        }
                    }
                }
                case FROSTBITE -> {
                    // 1.3 equals shatter in drawFrostbite, where the ice spikes stop being drawn;
                    // shards, puffs and sparks take their place.
                    if (at(1.3f)) {
                        for (int k = 0; k < 34; k++) {
                            float a = rnd(0, TAU), r = rnd(0.1f, 1.2f);
                            Particle p = add(r * cos(a), rnd(0.1f, 1.8f), r * sin(a), rnd(1.2f, 1.8f), rnd(0.06f, 0.14f), SHARD_BIT);
                            float v = rnd(1.5f, 4.0f);
                            p.vx = cos(a) * v;
                            p.vz = sin(a) * v;
                            p.vy = rnd(1.0f, 3.0f);
                            p.gravity = 9.8f;
                            p.bounce = true;
                            p.drag = 0.5f;
                            p.spin = rnd(-12f, 12f);
                            p.rot = rnd(0, TAU);
                        }

                        for (int k = 0; k < 10; k++) {
                            float a = rnd(0, TAU);
                            Particle p = add(rnd(-0.4f, 0.4f), rnd(0.2f, 1.6f), rnd(-0.4f, 0.4f), rnd(1.4f, 2.0f), rnd(0.4f, 0.7f), SMOKE_PUFF);
                            p.vx = cos(a) * rnd(0.4f, 1.0f);
                            p.vz = sin(a) * rnd(0.4f, 1.0f);
                            p.vy = 0.2f;
                            p.drag = 1.5f;
                            p.rot = rnd(0, TAU);
                        }
                        sparks(30, 1.0f, 3.0f, 0.8f);
                    }
                    // Snow falls from y 2.0–2.6 at 20 per unit. The time < 2.4 test sits in the
                    // loop condition, so spawning stops from 2.4 onward.
                    int n = (int) (time * 20) - (int) (before * 20);
                    for (int k = 0; k < n && time < 2.4f; k++) {
                        float a = rnd(0, TAU), r = rnd(0, 1.4f);
                        Particle p = add(r * cos(a), rnd(2.0f, 2.6f), r * sin(a), rnd(1.8f, 2.6f), rnd(0.03f, 0.05f), SNOW);
                        p.vy = -rnd(0.4f, 0.7f);
                    }
                }
                case METEOR -> {
                    // During the fall, which lasts 0.5, embers at 90 per unit are left at the
                    // meteor's current position. A dark puff is also left each time time·30
                    // crosses an integer.
                    if (time < 0.5f) {
                        float[] m = meteorAt(time);
                        int n = (int) (time * 90) - (int) (before * 90);
                        for (int k = 0; k < n; k++) {
                            Particle p = add(m[0] + rnd(-0.15f, 0.15f), m[1] + rnd(-0.15f, 0.15f), m[2] + rnd(-0.15f, 0.15f), rnd(0.4f, 0.9f), rnd(0.08f, 0.16f), EMBER);
                            p.vy = rnd(-0.3f, 0.3f);
                            p.drag = 1.0f;
                        }
                        if ((int) (time * 30) != (int) (before * 30)) {
                            Particle p = add(m[0], m[1], m[2], rnd(0.9f, 1.4f), rnd(0.3f, 0.5f), DARK);
                            p.vy = 0.2f;
                            p.rot = rnd(0, TAU);
                        }
                    }
                    // Impact at 0.5, when meteorAt reaches the ground: bouncing rocks under a
                    // strong gravity of 11, a spark spray from y 0.3 and dark dust.
                    if (at(0.5f)) {
                        for (int k = 0; k < 34; k++) {
                            float a = rnd(0, TAU);
                            Particle p = add(rnd(-0.3f, 0.3f), 0.3f, rnd(-0.3f, 0.3f), rnd(1.4f, 2.1f), rnd(0.06f, 0.13f), ROCK);
                            float v = rnd(2.0f, 5.0f);
                            p.vx = cos(a) * v;
                            p.vz = sin(a) * v;
                            p.vy = rnd(2.5f, 6.0f);
                            p.gravity = 11.0f;
                            p.bounce = true;
                            p.rot = rnd(0, TAU);
                        }
                        sparks(50, 0.3f, 6.0f, 1.2f);
                        for (int k = 0; k < 18; k++) {
                            float a = rnd(0, TAU);
                            Particle p = add(rnd(-0.4f, 0.4f), rnd(0.2f, 0.8f), rnd(-0.4f, 0.4f), rnd(1.5f, 2.2f), rnd(0.45f, 0.8f), DARK);
                            p.vx = cos(a) * rnd(0.6f, 1.6f);
                            p.vz = sin(a) * rnd(0.6f, 1.6f);
                            p.vy = rnd(0.5f, 1.4f);
                            p.drag = 1.6f;
                            p.rot = rnd(0, TAU);
                        }
                    }
                }
                case TORNADO -> {
                    // Until 2.0, the funnel is fed from the ground with SPIRAL particles at 45 per
                    // unit, which move lifts and winds. A fog puff is also pushed outward each
                    // time time·14 crosses an integer.
                    if (time < 2.0f) {
                        int n = (int) (time * 45) - (int) (before * 45);
                        for (int k = 0; k < n; k++) {
                            float a = rnd(0, TAU), r = rnd(0.3f, 1.1f);
                            Particle p = add(r * cos(a), 0.05f, r * sin(a), rnd(1.3f, 2.0f), rnd(0.04f, 0.09f), SPIRAL);
                            p.vy = rnd(1.2f, 2.2f);
                            p.rot = rnd(0, TAU);
                            p.spin = rnd(-8f, 8f);
                        }
                        if ((int) (time * 14) != (int) (before * 14)) {
                            float a = rnd(0, TAU);
                            Particle p = add(0.6f * cos(a), 0.1f, 0.6f * sin(a), rnd(1.0f, 1.5f), rnd(0.35f, 0.55f), FOG);
                            p.vx = cos(a) * 0.8f;
                            p.vz = sin(a) * 0.8f;
                            p.drag = 1.2f;
                            p.rot = rnd(0, TAU);
                        }
                    }
                }
                case GRAVE -> {
                    // First frame: a spray of dirt bits from the base, falling and bouncing.
                    if (at(0)) {
                        for (int k = 0; k < 30; k++) {
                            float a = rnd(0, TAU);
                            Particle p = add(rnd(-0.3f, 0.3f), 0.05f, rnd(-0.3f, 0.3f), rnd(0.8f, 1.3f), rnd(0.04f, 0.08f), DIRT);
                            float v = rnd(0.5f, 1.8f);
                            p.vx = cos(a) * v;
                            p.vz = sin(a) * v;
                            p.vy = rnd(1.5f, 3.5f);
                            p.gravity = 9.8f;
                            p.bounce = true;
                        }
                    }
                    // One fog puff each time time·8 crosses an integer, so eight per unit, until
                    // 2.2.
                    if (time < 2.2f && (int) (time * 8) != (int) (before * 8)) {
                        float a = rnd(0, TAU), r = rnd(0.3f, 1.2f);
                        Particle p = add(r * cos(a), 0.1f, r * sin(a), rnd(1.6f, 2.2f), rnd(0.4f, 0.7f), FOG);
                        p.vx = rnd(-0.2f, 0.2f);
                        p.vz = rnd(-0.2f, 0.2f);
                        p.rot = rnd(0, TAU);
                    }
                }
                case THUNDER -> {
                    // Each strike throws sparks at the ground point from strikeAt. drawThunder
                    // uses the same point, because both derive it from the burst seed.
                    for (int i = 0; i < 3; i++) if (at(STRIKES[i])) {
                        float[] g = strikeAt(i);
                        sparksAt(g[0], g[1], 26, 4.5f, 0.9f);
                    }
                }
                case SHADOW -> {
                    // Dark smoke at 16 per unit from within radius 0.8, rising and spreading,
                    // until 1.7.
                    if (time < 1.7f) {
                        int n = (int) (time * 16) - (int) (before * 16);
                        for (int k = 0; k < n; k++) {
                            float a = rnd(0, TAU), r = rnd(0, 0.8f);
                            Particle p = add(r * cos(a), rnd(0.0f, 0.5f), r * sin(a), rnd(1.2f, 1.8f), rnd(0.45f, 0.8f), DARK);
                            p.vy = rnd(0.3f, 0.8f);
                            p.vx = cos(a) * 0.3f;
                            p.vz = sin(a) * 0.3f;
                            p.drag = 0.8f;
                            p.rot = rnd(0, TAU);
                        }
                    }
                }
                case KATANA -> {
                    // 0.34 matches the ring start in drawKatana. 75 petals are thrown out over the
                    // 0.2–1.8 height range with light gravity and heavy drag, so they hang and
                    // drift.
                    if (at(0.34f)) {
                        for (int k = 0; k < 75; k++) {
                            float a = rnd(0, TAU);
                            Particle p = add(rnd(-0.25f, 0.25f), rnd(0.2f, 1.8f), rnd(-0.25f, 0.25f), rnd(1.9f, 2.5f), rnd(0.06f, 0.10f), PETAL_BIT);
                            float v = rnd(1.0f, 3.2f);
                            p.vx = cos(a) * v;
                            p.vz = sin(a) * v;
                            p.vy = rnd(0.5f, 2.5f);
                            p.gravity = 1.2f;
                            p.drag = 1.8f;
                            p.rot = rnd(0, TAU);
                            p.spin = rnd(-6, 6);
                        }
                    }
                }
                case JACKPOT -> {
                    // Coins shoot up from y 1.2 at 60 per unit between 0.3 and 1.3, then fall and
                    // bounce. spin is their flip rate in drawParticle.
                    if (time > 0.3f && time < 1.3f) {
                        int n = (int) (time * 60) - (int) (before * 60);
                        for (int k = 0; k < n; k++) {
                            float a = rnd(0, TAU);
                            Particle p = add(rnd(-0.15f, 0.15f), 1.2f, rnd(-0.15f, 0.15f), rnd(1.4f, 2.0f), rnd(0.09f, 0.13f), COIN_BIT);
                            float v = rnd(0.4f, 1.8f);
                            p.vx = cos(a) * v;
                            p.vz = sin(a) * v;
                            p.vy = rnd(3.5f, 5.5f);
                            p.gravity = 9.8f;
                            p.bounce = true;
                            p.spin = rnd(8, 16);
                        }
                    }
                    if (at(0.3f)) sparks(40, 1.2f, 4.0f, 1.0f);
                }
            }
        }

        /**
         * Spray of n sparks from (0, y, 0). u in [−0.4, 1] sets the vertical part of a unit
         * direction, so sparks go anywhere from somewhat below horizontal to straight up. Speed is
         * 40–100% of speed, and life is 60–100% of life.
         */
        private void sparks(int n, float y, float speed, float life) {
            for (int k = 0; k < n; k++) {
                float u = rnd(-0.4f, 1f), a = rnd(0, TAU), rr = (float) Math.sqrt(1 - u * u);
                Particle p = add(0, y, 0, rnd(life * 0.6f, life), rnd(0.04f, 0.08f), SPARK);
                float v = rnd(speed * 0.4f, speed);
                p.vx = rr * cos(a) * v;
                p.vy = u * v;
                p.vz = rr * sin(a) * v;
                p.gravity = 4.0f;
                p.drag = 1.4f;
            }
        }

        /**
         * Rising embers on a disc of the given radius, perSecond per unit of time, counted by the
         * same tick-crossing rule as timeline.
         */
        private void embers(AuraEffects.Settings s, int perSecond, float radius) {
            int n = (int) (time * perSecond) - (int) (before * perSecond);
            for (int k = 0; k < n; k++) {
                float a = rnd(0, TAU), r = rnd(0, radius);
                Particle p = add(r * cos(a), rnd(0.0f, 0.3f), r * sin(a), rnd(0.8f, 1.4f), rnd(0.03f, 0.06f), EMBER);
                p.vy = rnd(0.8f, 1.8f);
            }
        }

        /**
         * Expanding ring shown only between t0 and t0 + length. The radius eases out from r0 to r1
         * and alpha falls as (1 − f)^1.3. Halfway, with r0 0.2 and r1 3.2, the radius is 0.2 +
         * 3.0·0.875 = 2.825 and alpha is about 0.41 of the given value. The radius is divided by
         * 0.74 before being passed as the sprite size.
         */
        private void ring(AuraEffects.Out out, float y, float t0, float length, float r0, float r1, int rgb, float alpha) {
            if (time < t0 || time > t0 + length) return;
            float f = (time - t0) / length;
            float r = r0 + (r1 - r0) * easeOut(f);
            out.sprite(0, y, 0, r / 0.74f, rgb, alpha * (float) Math.pow(1 - f, 1.3), 261);
        }

        /**
         * Appears at t0 at full alpha and fades linearly over length, while its size grows from
         * 60% to 100% of size.
         */
        private void flash(AuraEffects.Out out, float y, float t0, float length, float size, int rgb, float alpha) {
            float a = fadeAfter(time, t0, length);
            if (a > 0) out.sprite(0, y, 0, size * (0.6f + 0.4f * (1 - a)), rgb, alpha * a, 0);
        }

        // particle roles, stored in Particle.role
        private static final int SHARD_BIT = 1, SPARK = 2, SMOKE_PUFF = 3, EMBER = 4, INFALL = 5, FEATHER_BIT = 6, PIXEL_BIT = 7,
                BINARY = 8, SNOW = 9, WISP = 10, CHAIN = 11, ROCK = 12, SPIRAL = 13, DIRT = 14, FOG = 15, DARK = 16,
                PETAL_BIT = 17, COIN_BIT = 18;

        /**
         * Kind-specific shapes are emitted first, then every live particle in list order.
         */
        public void draw(AuraEffects.Settings s, AuraEffects.Out out) {
            switch (kind) {
                case SHATTER -> drawShatter(s, out);
                case ORBITAL -> drawOrbital(s, out);
                case BLACKHOLE -> drawBlackHole(s, out);
                case PHOENIX -> drawPhoenix(s, out);
                case REAPER -> drawReaper(s, out);
                case GLITCH -> drawGlitch(s, out);
                case SUPERNOVA -> drawSupernova(s, out);
                case FROSTBITE -> drawFrostbite(s, out);
                case METEOR -> drawMeteor(s, out);
                case TORNADO -> drawTornado(s, out);
                case GRAVE -> drawGrave(s, out);
                case THUNDER -> drawThunder(s, out);
                case SHADOW -> drawShadow(s, out);
                case KATANA -> drawKatana(s, out);
                case JACKPOT -> drawJackpot(s, out);
            }
            for (Particle p : particles) drawParticle(p, s, out);
        }

        /**
         * f is the normalised age, 0 to 1. fade ramps in over the first 0.125 of age and out over
         * the last 0.4, so an age of 0.05 gives 0.4 and 0.2 of life remaining gives 0.5.
         */
        private void drawParticle(Particle p, AuraEffects.Settings s, AuraEffects.Out out) {
            float f = p.age / p.life;

            float fade = clamp01(Math.min(p.age * 8f, (p.life - p.age) * 2.5f));
            switch (p.role) {
                case SHARD_BIT -> {
                    int c = color(s, p.seed * 0.8f, p.seed);

                    out.sprite(p.x, p.y, p.z, p.size * 1.8f, c, fade * 0.18f, 0);
                    out.sprite(p.x, p.y, p.z, p.size, AuraEffects.mix(c, 0xFFFFFF, 0.2f), fade, 521, p.rot);
                }
                case SPARK -> {
                    // Sparks start white and take on the effect colour within their first 0.25 of
                    // age. The beam runs back along the velocity scaled by 0.05, so faster sparks
                    // leave longer streaks.
                    int c = AuraEffects.mix(0xFFFFFF, color(s, 0.4f + 0.6f * f, p.seed), Math.min(1f, p.age * 4f));

                    out.beam(p.x, p.y, p.z, p.x - p.vx * 0.05f, p.y - p.vy * 0.05f, p.z - p.vz * 0.05f, p.size * 0.7f, c, (1 - f) * 0.60f);
                    out.sprite(p.x, p.y, p.z, p.size * (1 - 0.5f * f), c, 1 - f, 11);
                }
                case SMOKE_PUFF -> {
                    // ORBITAL smoke is pushed most of the way toward a near-black colour and
                    // FROSTBITE smoke halfway to white. Other kinds use a colour that shifts with
                    // age.
                    int c = kind == Kind.ORBITAL ? AuraEffects.mix(color(s, 0.6f, p.seed), 0x1A1A1E, 0.8f) : kind == Kind.FROSTBITE ? AuraEffects.mix(color(s, 0, p.seed), 0xFFFFFF, 0.5f) : color(s, 0.4f + 0.6f * f, p.seed);
                    float alpha = kind == Kind.ORBITAL ? 0.55f : 0.30f;
                    out.sprite(p.x, p.y, p.z, p.size * (0.6f + 0.8f * f), c, fade * alpha * (1 - f), 6, p.rot + p.age * 0.5f);
                }
                case EMBER -> {
                    int c = color(s, Math.min(1f, f * 1.3f), p.seed);
                    out.sprite(p.x, p.y, p.z, p.size * (1 - 0.5f * f), c, (float) Math.pow(1 - f, 1.2) * (0.7f + 0.3f * sin(p.age * 30 + p.seed * 40)), 0);
                }
                case INFALL -> {
                    int c = color(s, 0.3f + 0.5f * p.seed, p.seed);
                    // INFALL particles fade in over their first 0.2 of age and are drawn as a
                    // streak trailing their velocity plus a whitened head.
                    float a = clamp01(p.age * 5f);
                    out.beam(p.x, p.y, p.z, p.x - p.vx * 0.06f, p.y - p.vy * 0.06f, p.z - p.vz * 0.06f, p.size * 0.8f, c, a * 0.55f);
                    out.sprite(p.x, p.y, p.z, p.size, AuraEffects.mix(c, 0xFFFFFF, 0.3f), a, 0);
                }
                case FEATHER_BIT -> card(out, p.x, p.y, p.z, p.size, p.size * 2.0f, p.rot, AuraEffects.cell(7), color(s, 0.3f, p.seed), fade);
                // While waiting (age < spin) the pixel is drawn solid. Afterwards g runs from 0 to
                // 1 over the remaining life, driving the fade-out and a widening split between two
                // coloured copies, from 0.025 to 0.065. A 0.04 x-jitter appears on one in three
                // steps of a counter that ticks 20 times per unit of age.
                case PIXEL_BIT -> {
                    boolean going = p.age >= p.spin;
                    float g = going ? (p.age - p.spin) / (p.life - p.spin) : 0;
                    float jx = going && ((int) (p.age * 20 + p.seed * 7) % 3 == 0) ? 0.04f : 0;
                    float a = going ? 1 - g : 1;
                    float split = 0.025f + 0.04f * g;
                    int c0 = color(s, 0, p.seed), c1 = color(s, 1, p.seed);
                    out.sprite(p.x + jx - split, p.y, p.z, p.size, c0, a * 0.7f, 19);
                    out.sprite(p.x + jx + split, p.y, p.z, p.size, c1, a * 0.7f, 19);
                    out.sprite(p.x + jx, p.y, p.z, p.size * 0.8f, 0xFFFFFF, a * (going ? 0.5f : 0.85f), 19);
                }
                case BINARY -> {
                    // g alternates between 0 and 1 eight times per unit of age, switching between
                    // 8 and 9. The two panels are set at right angles to each other.
                    int g = (int) (p.seed * 2 + p.age * 8) % 2;
                    float nx = cos(p.rot), nz = sin(p.rot);

                    out.panel(p.x, p.y, p.z, 0.14f, 0.14f, nx, nz, 8 + g, color(s, p.seed, p.seed), fade * 0.90f);
                    out.panel(p.x, p.y, p.z, 0.14f, 0.14f, -nz, nx, 8 + g, color(s, p.seed, p.seed), fade * 0.70f);
                }
                // Flakes whose seed is below 0.4, about 40% of them, pass 1 instead of 0 as the
                // last argument.
                case SNOW -> out.sprite(p.x, p.y, p.z, p.size, color(s, 0.1f, p.seed), fade * 0.9f, p.seed < 0.4f ? 1 : 0);
                case WISP -> out.sprite(p.x, p.y, p.z, p.size * (1 - 0.4f * f), color(s, 0.3f + 0.6f * f, p.seed), fade * (0.6f + 0.4f * sin(p.age * 12 + p.seed * 30)), 0);
                case CHAIN -> out.sprite(p.x, p.y, p.z, p.size, color(s, 0.6f, 0), fade * 0.9f, 517, p.rot);
                case ROCK -> {
                    // Rocks start near a lightened effect colour and darken toward a fixed dark
                    // colour over about 0.71 of age. A glow around them fades out over their first
                    // 0.5.
                    int c = AuraEffects.mix(AuraEffects.mix(color(s, 0.5f, p.seed), 0xFFFFFF, 0.2f), 0x2A2420, clamp01(p.age * 1.4f));
                    out.sprite(p.x, p.y, p.z, p.size, c, fade, 19, p.rot);
                    if (p.age < 0.5f) {
                        out.sprite(p.x, p.y, p.z, p.size * 2.5f, color(s, 0.8f, p.seed), 0.4f * (1 - p.age * 2), 0);
                    }
                }
                case SPIRAL -> out.sprite(p.x, p.y, p.z, p.size, AuraEffects.mix(color(s, 0.6f, p.seed), 0x5A5048, 0.4f), fade, 19, p.rot);
                case DIRT -> out.sprite(p.x, p.y, p.z, p.size, 0x4A3826, fade, 19, p.rot);
                case FOG -> out.sprite(p.x, p.y, p.z, p.size * (0.7f + 0.6f * f), AuraEffects.mix(color(s, 0, p.seed), 0xFFFFFF, 0.3f), fade * 0.22f * (1 - f), 6, p.rot + p.age * 0.3f);
                case DARK -> out.sprite(p.x, p.y, p.z, p.size * (0.6f + 0.7f * f), AuraEffects.mix(color(s, 0, p.seed), 0x000000, kind == Kind.METEOR ? 0.75f : 0.3f), fade * 0.65f * (1 - f * 0.7f), 6, p.rot + p.age * 0.4f);
                case PETAL_BIT -> out.sprite(p.x, p.y, p.z, p.size, color(s, 0.3f + 0.7f * p.seed, p.seed), fade, 520, p.rot);
                case COIN_BIT -> {
                    // flip = |cos(age·spin)| narrows and widens the card like a turning coin. The
                    // width never drops below 12% of full, and the colour shifts toward the first
                    // base colour as the coin turns face-on.
                    float flip = Math.abs(cos(p.age * p.spin));
                    int c = AuraEffects.mix(color(s, 1, p.seed), color(s, 0, p.seed), flip * 0.5f);
                    card(out, p.x, p.y, p.z, p.size * 2 * Math.max(0.12f, flip), p.size * 2, 0, AuraEffects.cell(25), c, fade);
                }
            }
        }

        /**
         * An opening flash, a spinning sprite that fades over 0.45, a ground ring and a ring at
         * height 0.9, and a ground glow that fades over 1.4.
         */
        private void drawShatter(AuraEffects.Settings s, AuraEffects.Out out) {
            flash(out, 0.9f, 0, 0.35f, 2.4f, AuraEffects.mix(color(s, 0.2f, 0), 0xFFFFFF, 0.5f), 1f);
            float b = fadeAfter(time, 0, 0.45f);
            if (b > 0) out.sprite(0, 0.9f, 0, 2.2f * (1.2f - b), AuraEffects.mix(color(s, 0.0f, 0), 0xFFFFFF, 0.5f), b, 22, time * 2);

            ring(out, 0.05f, 0, 0.5f, 0.2f, 3.2f, color(s, 0.4f, 0), 0.95f);
            ring(out, 0.9f, 0.02f, 0.4f, 0.2f, 2.4f, color(s, 0, 0), 0.7f);

            float g = fadeAfter(time, 0, 1.4f);
            out.sprite(0, 0.03f, 0, 1.6f, color(s, 0.8f, 0), 0.35f * g, 2);
        }

        /**
         * Two phases split at strike. Before it, a targeting ring shrinks from radius 1.6 to 0.5,
         * blinking between full and half alpha every 1/16 unit. Four rotating ticks and a thin
         * beam from height 40 accompany it, and the beam thickens as the strike nears.
         */
        private void drawOrbital(AuraEffects.Settings s, AuraEffects.Out out) {
            int c0 = color(s, 0, 0), c1 = color(s, 1, 0);
            float strike = 0.38f;
            if (time < strike) {
                float f = time / strike;
                float r = 1.6f - 1.1f * ease(f);
                float blink = ((int) (time * 16) % 2 == 0) ? 1f : 0.5f;
                out.sprite(0, 0.05f, 0, r / 0.74f, c1, 0.9f * blink, 261);
                float spin = time * 4;
                for (int k = 0; k < 4; k++) {
                    float a = spin + k * TAU / 4;
                    out.beam((r + 0.1f) * cos(a), 0.05f, (r + 0.1f) * sin(a), (r + 0.45f) * cos(a), 0.05f, (r + 0.45f) * sin(a), 0.06f, c1, 0.9f * blink);
                }

                out.beam(0, 40, 0, 0, 0.05f, 0, 0.05f + 0.1f * f, c1, 0.25f + 0.5f * f);
                return;
            }
            // After the strike, three nested beams from height 48 fade over 0.9 with an 8% width
            // wobble, followed by a flash, two staggered ground rings and ground marks.
            float t = time - strike;
            float beam = fadeAfter(t, 0, 0.9f);
            if (beam > 0) {
                float wob = 1f + 0.08f * sin(t * 60);
                out.beam(0, 48, 0, 0, 0, 0, 2.2f * beam * wob, c1, 0.45f * beam);
                out.beam(0, 48, 0, 0, 0, 0, 0.90f * beam * wob, AuraEffects.mix(c1, c0, 0.5f), 0.80f * beam);
                out.beam(0, 48, 0, 0, 0, 0, 0.35f * beam, 0xFFFFFF, beam);
            }
            flash(out, 0.3f, strike, 0.35f, 3.2f, AuraEffects.mix(c1, 0xFFFFFF, 0.5f), 1f);
            ring(out, 0.05f, strike, 0.6f, 0.3f, 4.2f, AuraEffects.mix(c1, 0xFFFFFF, 0.3f), 1f);
            ring(out, 0.06f, strike + 0.12f, 0.7f, 0.2f, 3.0f, c1, 0.7f);
            float scorch = t < 0.1f ? t / 0.1f : fadeAfter(t, 0.6f, 1.4f);
            out.sprite(0, 0.035f, 0, 1.7f, AuraEffects.mix(c1, 0xFFB060, 0.3f), scorch, 279, 0.7f);
            out.sprite(0, 0.03f, 0, 1.5f, c1, 0.4f * scorch, 2);
        }

        /**
         * The hole grows over 0.3, holds, and collapses over 0.15 from 1.6, reaching zero at 1.75.
         * That is when its flash, burst sprite and rings run and timeline fires its sparks.
         */
        private void drawBlackHole(AuraEffects.Settings s, AuraEffects.Out out) {
            float grow = ease(time / 0.3f);
            float collapse = time < 1.6f ? 1f : 1f - ease((time - 1.6f) / 0.15f);
            float r = 0.55f * grow * collapse;
            int rim = color(s, 0.5f, 0);

            if (r > 0.01f) {
                out.sprite(0, 1.0f, 0, r * 3.2f, color(s, 1.0f, 0), 0.5f, 0);
                out.sprite(0, 1.0f, 0, r * 1.4f / 0.74f, AuraEffects.mix(rim, 0xFFFFFF, 0.3f), 0.9f, 517, time * 0.5f);
                out.sprite(0, 1.0f, 0, r * 1.25f, 0x050208, 0.97f, 0);
                out.sprite(0, 1.0f, 0, r * 1.00f, 0x000000, 1.0f, 0);

                // 48 streaks orbit the hole as a tilted disc. Radius bands of 1.8–2.3 times r come
                // from (k·7)%5, and angular speeds of 6–8 from k%3. The height is lowered by
                // 0.35·z so the disc leans, and each streak spans 0.25 rad behind its head.
                int n = 48;
                for (int k = 0; k < n; k++) {
                    float th = k * TAU / n + time * (6 + k % 3);
                    float rr = r * (1.8f + 0.5f * ((k * 7) % 5) / 4f);
                    float x = rr * cos(th), z = rr * sin(th);
                    float y = 1.0f - z * 0.35f;
                    float x2 = rr * cos(th - 0.25f), z2 = rr * sin(th - 0.25f);

                    int c = color(s, ((k * 3) % 7) / 6f, (float) k / n);
                    out.beam(x, y, z * 0.94f, x2, 1.0f - z2 * 0.35f, z2 * 0.94f, 0.05f, c, 0.85f);
                }
            }

            out.sprite(0, 0.03f, 0, 2.2f, color(s, 1.0f, 0), 0.3f * grow * collapse, 2);
            flash(out, 1.0f, 1.75f, 0.35f, 2.6f, AuraEffects.mix(rim, 0xFFFFFF, 0.6f), 1f);
            float b = fadeAfter(time, 1.75f, 0.5f);
            if (b > 0) out.sprite(0, 1.0f, 0, 1.8f * (1.3f - b), AuraEffects.mix(rim, 0xFFFFFF, 0.4f), b, 22, time);
            ring(out, 1.0f, 1.75f, 0.5f, 0.2f, 3.0f, rim, 0.9f);
            ring(out, 0.05f, 1.78f, 0.6f, 0.2f, 3.5f, rim, 0.7f);
        }

        /**
         * Bird position: rises with ease-out from y 1.3 at 0.45 to y 4.7 at 2.25, while swaying
         * ±0.12 on x and z. Before 0.45 the clamp holds it at 1.3.
         */
        private static float[] phoenixAt(float t) {
            float rise = easeOut((t - 0.45f) / 1.8f);
            return new float[]{
                    0.12f * sin(t * 2.5f),
                    1.3f + rise * 3.4f,
                    0.12f * cos(t * 2.1f)
            };
        }

        /**
         * Wing quad: an edge through root along h, running from 0.65·len on one side of root to
         * 1.35·len on the other, swept out along w by 2·span.
         */
        private void phoenixWing(AuraEffects.Out out, float[] root, float[] w, float[] h,
                                 float span, float len, int rgb, float alpha) {
            float tx = w[0] * span * 2f, ty = w[1] * span * 2f, tz = w[2] * span * 2f;
            float ax = root[0] + h[0] * 0.65f * len, ay = root[1] + h[1] * 0.65f * len, az = root[2] + h[2] * 0.65f * len;
            float bx = root[0] - h[0] * 1.35f * len, by = root[1] - h[1] * 1.35f * len, bz = root[2] - h[2] * 1.35f * len;

            out.quad(new float[]{ax, ay, az, bx, by, bz, bx + tx, by + ty, bz + tz, ax + tx, ay + ty, az + tz}, AuraEffects.cell(26), rgb, alpha);
        }

        /**
         * A ground ring and flame ring, a twisting fire column that builds until 0.45 and then
         * fades over 0.35, and from 0.45 the rising bird with wings, tail, head and crest.
         */
        private void drawPhoenix(AuraEffects.Settings s, AuraEffects.Out out) {
            int hot = AuraEffects.mix(color(s, 0, 0), 0xFFFFFF, 0.35f);
            ring(out, 0.05f, 0, 0.6f, 0.2f, 2.6f, color(s, 0.6f, 0), 0.9f);

            float ground = time < 0.15f ? time / 0.15f : fadeAfter(time, 0.7f, 1.2f);
            for (int k = 0; k < 16; k++) {
                float a = k * TAU / 16;
                float h = (0.20f + 0.09f * sin(time * 14 + k * 2)) * ground;
                out.sprite(0.75f * cos(a), h * 0.8f, 0.75f * sin(a), h, color(s, 0.3f + 0.4f * (k % 3 / 2f), k / 16f), 0.9f * ground, 522);
            }
            out.sprite(0, 0.03f, 0, 1.8f, color(s, 0.8f, 0), 0.45f * ground, 2);

            float column = time < 0.45f ? easeOut(time / 0.45f) : fadeAfter(time, 0.45f, 0.35f);
            if (column > 0) {
                float height = 2.8f * (time < 0.45f ? column : 1f);
                // 34 flame sprites spiral up the column, their radius tapering from 0.5 toward
                // 0.275 and their angles turning with time.
                for (int i = 0; i < 34; i++) {
                    float f = i / 34f;
                    float a = f * 11 + time * 9;
                    float r = 0.5f * (1 - f * 0.45f);
                    float flick = 0.85f + 0.15f * sin(time * 25 + i * 3);
                    out.sprite(r * cos(a), f * height, r * sin(a), 0.32f * (1 - f * 0.4f) * flick, color(s, 0.2f + 0.6f * f, f), 0.9f * column, 522);
                }
                out.beam(0, 0, 0, 0, height, 0, 1.4f, color(s, 0.5f, 0), 0.35f * column);
                out.beam(0, 0, 0, 0, height * 0.9f, 0, 0.45f, hot, 0.8f * column);
            }

            flash(out, 1.4f, 0.45f, 0.35f, 3f, hot, 1f);

            if (time < 0.45f) return;
            // Bird alpha ramps up over 0.125 after 0.45 and drops to zero within 0.12 after 2.25,
            // when timeline bursts the bird into sparks.
            float alpha = time < 2.25f ? clamp01((time - 0.45f) * 8) : fadeAfter(time, 2.25f, 0.12f);
            if (alpha <= 0) return;

            float[] b = phoenixAt(time);
            // The body turns slowly, at 0.9 rad per unit, and (sx, sz) is its sideways axis for
            // the wings and tail.
            float yaw = time * 0.9f;
            float sx = cos(yaw), sz = sin(yaw);

            out.sprite(b[0], b[1], b[2], 2.4f, color(s, 0.7f, 0), 0.30f * alpha, 0);

            float beat = time * 8.5f;
            // Flap angle in radians around 0.25, scaled by 0.8 while sin(beat) is positive and by
            // 1.1 while it is negative, giving a range of about −0.41 to 0.73.
            float flap = 0.25f + 0.6f * sin(beat) * (sin(beat) > 0 ? 0.8f : 1.1f);
            float span = 1.25f, len = 0.75f;
            float[] root = {b[0], b[1] + 0.15f, b[2]};

            for (int side = -1; side <= 1; side += 2) {
                // Wing direction: the sideways axis for this side, tilted up by flap. It has unit
                // length because (sx, sz) does.
                float[] w = {sx * side * cos(flap), sin(flap), sz * side * cos(flap)};

                // Gram–Schmidt step: removing from world up its part along w leaves h
                // perpendicular to w. Its length is |cos(flap)|, at least about 0.74 over the flap
                // range, so hl stays well above zero.
                float dot = w[1];
                float[] h = {-w[0] * dot, 1f - w[1] * dot, -w[2] * dot};
                float hl = (float) Math.sqrt(h[0] * h[0] + h[1] * h[1] + h[2] * h[2]);
                h[0] /= hl;
                h[1] /= hl;
                h[2] /= hl;
                // Three layered wings: a wider faint outer one, the main one, and a smaller bright
                // inner one.
                phoenixWing(out, root, w, h, span * 1.08f, len * 1.12f, color(s, 0.85f, 0), 0.35f * alpha);
                phoenixWing(out, root, w, h, span, len, color(s, 0.4f, 0), 0.95f * alpha);
                phoenixWing(out, root, w, h, span * 0.9f, len * 0.85f, hot, 0.35f * alpha);

                // Six flame tips along the wing from 2/7 to the full span, offset slightly along
                // h.
                for (int k = 2; k <= 7; k++) {
                    float f = k / 7f;
                    float px = root[0] + w[0] * span * 2f * f * 0.92f + h[0] * 0.18f * len;
                    float py = root[1] + w[1] * span * 2f * f * 0.92f + h[1] * 0.18f * len;
                    float pz = root[2] + w[2] * span * 2f * f * 0.92f + h[2] * 0.18f * len;
                    float flick = 0.8f + 0.2f * sin(time * 22 + k * 3 + side);
                    out.sprite(px, py + 0.06f, pz, (0.14f - 0.05f * f) * flick, color(s, 0.15f + 0.4f * f, 0), 0.75f * alpha, 522);
                }
            }

            // Three tail strands spread sideways by k. Each has ten segments that drop 0.16 and
            // sway, and ends in a feather card.
            for (int k = -1; k <= 1; k++) {
                float[] prev = {b[0], b[1] - 0.35f, b[2]};
                for (int j = 1; j <= 10; j++) {
                    float f = j / 10f;
                    float spread = k * 0.07f * j;
                    float sway = 0.05f * j * sin(time * 4 + j * 0.45f + k * 1.3f);
                    float[] q = {b[0] + sx * (spread + sway), b[1] - 0.35f - j * 0.16f, b[2] + sz * (spread + sway)};
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.55f * (1 - f * 0.5f), color(s, 0.55f + 0.35f * f, 0), 0.22f * alpha);
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.20f * (1 - f * 0.55f), AuraEffects.mix(color(s, 0.25f + 0.5f * f, 0), 0xFFFFFF, 0.25f), 0.8f * alpha);
                    if (j % 3 == 0) {
                        out.sprite(q[0], q[1], q[2], 0.14f, color(s, 0.3f + 0.4f * f, 0), 0.7f * alpha, 522);
                    }
                    prev = q;
                }

                // A rotation of π turns the feather card upside down, with k fanning the three
                // cards by 0.25 rad steps.
                card(out, prev[0], prev[1] - 0.22f, prev[2], 0.26f, 0.5f, (float) Math.PI + k * 0.25f, AuraEffects.cell(7), color(s, 0.5f, 0), 0.95f * alpha);
                out.sprite(prev[0], prev[1] - 0.32f, prev[2], 0.10f, hot, 0.9f * alpha, 0);
            }

            for (int k = 0; k < 5; k++) {
                float f = k / 4f;
                out.sprite(b[0], b[1] + 0.3f - f * 0.75f, b[2], 0.5f - 0.2f * f, color(s, 0.2f + 0.3f * f, 0), 0.75f * alpha, 0);
            }

            out.beam(b[0], b[1] - 0.45f, b[2], b[0], b[1] + 0.35f, b[2], 0.30f, color(s, 0.25f, 0), 0.8f * alpha);
            out.beam(b[0], b[1] - 0.40f, b[2], b[0], b[1] + 0.32f, b[2], 0.14f, hot, alpha);

            // The head sits 0.62 above the body. The eye highlights are placed 0.12 forward along
            // facing and 0.06 to either side, so they follow the facing rather than the body yaw.
            float hy = b[1] + 0.62f;
            out.sprite(b[0], hy, b[2], 0.45f, color(s, 0.3f, 0), 0.45f * alpha, 0);
            card(out, b[0], hy + 0.05f, b[2], 0.32f, 0.42f, 0, AuraEffects.cell(10), AuraEffects.mix(color(s, 0.1f, 0), 0xFFFFFF, 0.3f), alpha);
            for (int side = -1; side <= 1; side += 2)
                out.sprite(b[0] + faceZ * side * 0.06f + faceX * 0.12f, hy, b[2] - faceX * side * 0.06f + faceZ * 0.12f, 0.035f, 0xFFFFFF, alpha, 11);

            // Three crest plumes swept backward from the head, each one reaching farther back and
            // higher than the last.
            for (int k = 0; k < 3; k++) {
                float lift = 0.18f + 0.1f * k;
                float wave = 0.05f * sin(time * 9 + k);
                float[] tip = {
                        b[0] - faceX * (0.30f + 0.08f * k) + wave * faceZ,
                        hy + lift,
                        b[2] - faceZ * (0.30f + 0.08f * k) - wave * faceX
                };
                out.beam(b[0], hy + 0.10f, b[2], tip[0], tip[1], tip[2], 0.07f - 0.015f * k, color(s, 0.3f + 0.2f * k, 0), 0.85f * alpha);
                out.sprite(tip[0], tip[1], tip[2], 0.08f, color(s, 0.4f + 0.2f * k, 0), 0.8f * alpha, 522);
            }
        }

        /**
         * Point at fraction f along a chain from a ground anchor at radius 1.1 to the soul at time
         * t. It is a straight line lowered by 0.25·sin(πf), so the sag is 0.25 at the middle and
         * zero at both ends.
         */
        private static float[] chainPoint(int c, float f, float t) {
            // the second chain is anchored half a turn from the first
            float a = c == 0 ? 0.6f : 3.741593f;
            float[] soul = soulAt(t);
            float gx = 1.1f * cos(a), gz = 1.1f * sin(a);
            float sag = 0.25f * sin((float) Math.PI * f);
            return new float[]{
                    gx + (soul[0] - gx) * f,
                    0.02f + (soul[1] - 0.02f) * f - sag,
                    gz + (soul[2] - gz) * f
            };
        }

        /**
         * Soul position. Until 0.95 it lifts by at most 0.5, starting at 0.25, while chained; it
         * then rises a further 2.6 over 1.5 with ease-out. Both pieces give 0.5 at 0.95, so the
         * path has no jump, and before 0.25 the lift is 0.
         */
        private static float[] soulAt(float t) {
            float rise = t < 0.95f ? ease((t - 0.25f) / 0.7f) * 0.5f : 0.5f + easeOut((t - 0.95f) / 1.5f) * 2.6f;
            return new float[]{0.12f * sin(t * 5f), 1.0f + Math.max(0, rise), 0};
        }

        /**
         * Two slashes 0.13 apart, each sweeping 2.6 rad over 0.30 in opposite directions while
         * fading. They are followed by a flash, ground sprites, the chains while bound, and the
         * soul with its trail.
         */
        private void drawReaper(AuraEffects.Settings s, AuraEffects.Out out) {
            int c0 = color(s, 0, 0), c1 = color(s, 1, 0);
            for (int k = 0; k < 2; k++) {
                float t0 = k * 0.13f;
                float f = (time - t0) / 0.30f;
                if (f < 0 || f > 1) continue;
                float rot = (k == 0 ? -1.4f : 1.4f) + (k == 0 ? 2.6f : -2.6f) * easeOut(f);
                out.sprite(0, 1.0f, 0, 1.75f, AuraEffects.mix(c0, 0xFFFFFF, 0.4f), (1 - f) * 1.0f, 532, rot);
                out.sprite(0, 1.0f, 0, 1.95f, c1, (1 - f) * 0.6f, 532, rot - 0.1f);
            }
            flash(out, 1.0f, 0.05f, 0.3f, 1.6f, c1, 0.8f);
            float g = clamp01(time * 4) * fadeAfter(time, 1.6f, 1.0f);
            out.sprite(0, 0.04f, 0, 1.6216216f, c1, 0.8f * g, 261);
            out.sprite(0, 0.045f, 0, 1.0135134f, c0, 0.6f * g, 261);
            out.sprite(0, 0.035f, 0, 1.4f, AuraEffects.mix(c1, 0x0A1A12, 0.4f), 0.7f * g, 279, time * 0.3f);
            out.sprite(0, 0.03f, 0, 1.6f, c1, 0.3f * g, 2);

            if (time < 0.25f) return;
            float[] soul = soulAt(time);
            // Soul alpha ramps up over 0.25 after 0.25 and fades over 0.5 after 2.1.
            float a = time < 2.1f ? clamp01((time - 0.25f) * 4) : fadeAfter(time, 2.1f, 0.5f);

            // Chains are drawn only while the soul is bound; at 0.95 timeline replaces them with
            // falling links.
            if (time < 0.95f) {
                for (int c = 0; c < 2; c++) for (int k = 0; k < 7; k++) {
                    float[] q = chainPoint(c, (k + 0.5f) / 7f, time);
                    out.sprite(q[0], q[1], q[2], 0.06f, AuraEffects.mix(c1, 0xFFFFFF, 0.2f), 0.9f, 517, c * 0.5f + k * 0.4f);
                }
            }

            // Six trailing ghosts sample the soul's path at 0.05 intervals in the past, each
            // larger and fainter than the last.
            for (int k = 1; k <= 6; k++) {
                float[] q = soulAt(time - k * 0.05f);
                out.sprite(q[0], q[1] - 0.15f, q[2], 0.25f + k * 0.04f, c1, 0.25f * a * (1 - k / 7f), 6, k + time);
            }
            out.sprite(soul[0], soul[1], soul[2], 0.85f, c1, 0.35f * a, 0);
            out.sprite(soul[0], soul[1], soul[2], 0.55f, AuraEffects.mix(c0, 0xFFFFFF, 0.3f), 0.95f * a, 533, 0.15f * sin(time * 4));
        }

        /**
         * The six bars come from a Random reseeded with floor(time·16), so their layout holds for
         * 1/16 of a unit and then jumps, the same way at any frame rate. Two rings climb to 2.2 in
         * a loop of period 1/1.4, half a cycle apart, with alpha sin(πf) so each fades in and out.
         */
        private void drawGlitch(AuraEffects.Settings s, AuraEffects.Out out) {
            int c0 = color(s, 0, 0), c1 = color(s, 1, 0);
            flash(out, 1.0f, 0, 0.12f, 1.4f, 0xFFFFFF, 0.8f);
            Random bars = new Random(seed * 31 + (long) (time * 16));
            float on = time < 1.2f ? 1f : fadeAfter(time, 1.2f, 0.6f);
            for (int k = 0; k < 6; k++) {
                float y = bars.nextFloat() * 2.2f;
                float a = bars.nextFloat() * TAU;
                float len = 0.4f + bars.nextFloat() * 0.9f;
                float x0 = cos(a) * 0.6f, z0 = sin(a) * 0.6f;
                out.beam(x0 - sin(a) * len, y, z0 + cos(a) * len, x0 + sin(a) * len, y, z0 - cos(a) * len, 0.05f, k % 2 == 0 ? c0 : c1, 0.8f * on);
            }

            for (int k = 0; k < 2; k++) {
                float f = (time * 1.4f + k * 0.5f) % 1f;
                out.sprite(0, f * 2.2f, 0, 0.9459459f, k == 0 ? c0 : c1, (float) Math.sin(Math.PI * f) * 0.8f * on, 261);
            }
            out.sprite(0, 0.03f, 0, 1.4f, c0, 0.25f * on, 2);
        }

        /**
         * Before the boom, the core shrinks from 0.7 to 0.25 while pulsing and whitening. After it
         * come a flash, a shockwave sprite, 36 rays, two rings, an expanding halo and a fading
         * remnant.
         */
        private void drawSupernova(AuraEffects.Settings s, AuraEffects.Out out) {
            float boom = 0.45f;
            if (time < boom) {
                float f = time / boom;
                float pulse = 0.85f + 0.15f * sin(time * 50);
                out.sprite(0, 1.0f, 0, (0.7f - 0.45f * f) * pulse, AuraEffects.mix(color(s, 0.2f, 0), 0xFFFFFF, 0.3f + 0.6f * f), 1f, 0);
                out.sprite(0, 1.0f, 0, 1.4f * (1 - 0.5f * f), color(s, 0.6f, 0), 0.4f, 0);
                out.sprite(0, 1.0f, 0, 0.5f + 0.3f * f, 0xFFFFFF, 0.6f * f, 11, time * 3);
                return;
            }
            float t = time - boom;
            flash(out, 1.0f, boom, 0.5f, 4.5f, 0xFFFFFF, 1f);
            float b = fadeAfter(t, 0, 1.0f);
            if (b > 0) out.sprite(0, 1.0f, 0, 3.6f * easeOut(t / 0.4f), AuraEffects.mix(color(s, 0.1f, 0), 0xFFFFFF, 0.4f), b, 22, t * 0.6f);

            // Reseeded from seed every frame, so the 36 ray directions and length factors stay
            // fixed while reach grows. Each ray takes exactly four values, which keeps the
            // sequence aligned from frame to frame.
            Random rays = new Random(seed);
            // Rays start at 30% of their length and reach up to 4.5 by 0.7 after the boom.
            float reach = easeOut(t / 0.7f) * 4.5f;
            float ra = t < 0.15f ? 1f : fadeAfter(t, 0.15f, 0.9f);
            for (int k = 0; k < 36 && ra > 0; k++) {
                float u = rays.nextFloat() * 2 - 1, a = rays.nextFloat() * TAU, rr = (float) Math.sqrt(1 - u * u);
                float len = reach * (0.6f + 0.4f * rays.nextFloat());
                float dx = rr * cos(a), dz = rr * sin(a);
                out.beam(dx * len * 0.3f, 1.0f + u * len * 0.3f, dz * len * 0.3f, dx * len, 1.0f + u * len, dz * len, 0.08f, color(s, rays.nextFloat(), k), 0.8f * ra);
            }
            ring(out, 1.0f, boom, 0.8f, 0.3f, 4.5f, color(s, 0.3f, 0), 1f);
            ring(out, 0.05f, boom + 0.1f, 0.9f, 0.3f, 5.0f, color(s, 0.7f, 0), 0.8f);

            if (t < 0.7f) {
                float f = t / 0.7f;
                out.sprite(0, 1.0f, 0, (0.3f + 3.5f * easeOut(f)) / 0.74f, color(s, 0.5f, 0), 0.7f * (1 - f), 517, t);
            }
            float rem = t < 0.3f ? 1f : fadeAfter(t, 0.3f, 1.8f);
            out.sprite(0, 1.0f, 0, 0.8f, color(s, 0.9f, 0), 0.6f * rem, 0);
            out.sprite(0, 0.03f, 0, 3.0f, color(s, 0.8f, 0), 0.35f * rem, 2);
        }

        /**
         * A frost ground patch grows over 0.4 and fades from 1.6. Until shatter at 1.3 there are
         * 14 ice spikes and a frozen block; from shatter there is a flash and two rings.
         */
        private void drawFrostbite(AuraEffects.Settings s, AuraEffects.Out out) {
            int c0 = color(s, 0, 0), c1 = color(s, 1, 0);
            float shatter = 1.3f;
            float frost = time < 1.6f ? easeOut(time / 0.4f) : fadeAfter(time, 1.6f, 0.8f);
            out.sprite(0, 0.035f, 0, 1.9f * frost, AuraEffects.mix(c0, c1, 0.3f), 0.85f * frost, 279, 1.3f);
            out.sprite(0, 0.03f, 0, 2.2f * frost, c1, 0.35f * frost, 2);
            if (time < shatter) {
                // Reseeded each frame, so every spike keeps its angle, radius, delay, height, tint
                // and tilt.
                Random spikes = new Random(seed);
                for (int k = 0; k < 14; k++) {
                    float a = spikes.nextFloat() * TAU;
                    float r = 0.45f + spikes.nextFloat() * 0.85f;
                    float delay = spikes.nextFloat() * 0.15f;
                    float full = 0.45f + spikes.nextFloat() * 0.45f;

                    float g = clamp01((time - delay) / 0.18f);
                    // Height grows with ease-out to 1.15·full over 0.18 after the delay, then
                    // settles back toward full with exp(−12·Δt). Both pieces equal 1.15·full at
                    // the join.
                    float h = full * (g < 1 ? easeOut(g) * 1.15f : 1 + 0.15f * (float) Math.exp(-(time - delay - 0.18f) * 12));
                    float tint = spikes.nextFloat(), tilt = (spikes.nextFloat() - 0.5f) * 0.5f;
                    // The skip comes after tint and tilt are drawn, so each spike always consumes
                    // six values. Spikes that are still flat therefore do not shift the values of
                    // the spikes after them.
                    if (h <= 0.01f) continue;
                    out.sprite(r * cos(a), h * 0.95f, r * sin(a), h, AuraEffects.mix(c0, c1, tint), 0.95f, 521, tilt);
                }
                // The block fades in over 0.2, starting at 0.15.
                float tomb = clamp01((time - 0.15f) * 5f);
                if (tomb > 0) {
                    out.sprite(0, 1.0f, 0, 1.3f * (0.8f + 0.2f * tomb), AuraEffects.mix(c0, c1, 0.4f), 0.5f * tomb, 521);
                    out.sprite(0, 1.0f, 0, 1.6f, c1, 0.2f * tomb, 0);
                }
            }
            flash(out, 1.0f, shatter, 0.30f, 2.4f, AuraEffects.mix(c0, 0xFFFFFF, 0.5f), 1f);
            ring(out, 0.05f, shatter, 0.5f, 0.3f, 3.0f, c1, 0.9f);
            ring(out, 1.0f, shatter, 0.45f, 0.2f, 2.2f, c0, 0.7f);
        }

        /**
         * Times of the three strikes. The first, at 0, fires through the first-frame rule in at.
         */
        private static final float[] STRIKES = {0.0f, 0.22f, 0.5f};

        /**
         * Meteor path: f = (t/0.5)^1.4 accelerates along a straight line from (−5, 10, −2.5) to
         * (0, 0.2, 0). At t = 0.25, f ≈ 0.379, giving x ≈ −3.1 and y ≈ 6.3.
         */
        private static float[] meteorAt(float t) {
            float f = (float) Math.pow(clamp01(t / 0.5f), 1.4);
            return new float[]{-5.0f + 5.0f * f, 10.0f - 9.8f * f, -2.5f + 2.5f * f};
        }

        /**
         * Ground point for strike i. Strike 0 is at the origin; the others sit 0.9–1.5 from it, at
         * an angle from a Random seeded by seed·13 + i, so timeline and drawThunder always get the
         * same point.
         */
        private float[] strikeAt(int i) {
            if (i == 0) return new float[]{0, 0};
            Random r = new Random(seed * 13 + i);
            float a = r.nextFloat() * TAU, d = 0.9f + r.nextFloat() * 0.6f;
            return new float[]{d * cos(a), d * sin(a)};
        }

        /**
         * Flatter spark splash at ground level: horizontal speed is 70% of v and the upward part
         * 40–100% of v, under gravity 6.
         */
        private void sparksAt(float x, float z, int n, float speed, float life) {
            for (int k = 0; k < n; k++) {
                float a = rnd(0, TAU);
                Particle p = add(x, 0.1f, z, rnd(life * 0.6f, life), rnd(0.04f, 0.07f), SPARK);
                float v = rnd(speed * 0.4f, speed);
                p.vx = cos(a) * v * 0.7f;
                p.vy = rnd(0.4f, 1.0f) * v;
                p.vz = sin(a) * v * 0.7f;
                p.gravity = 6.0f;
                p.drag = 1.2f;
            }
        }

        /**
         * Before impact at 0.5: the meteor, its two tail beams and a growing ground shadow. After
         * it: a flash, fireball puffs, a shockwave sprite, rings and a crater.
         */
        private void drawMeteor(AuraEffects.Settings s, AuraEffects.Out out) {
            int c0 = color(s, 0, 0), c1 = color(s, 1, 0);
            if (time < 0.5f) {
                // The direction of travel comes from the position 0.12 earlier. At time 0 the two
                // points coincide, so the length floor keeps the division finite.
                float[] m = meteorAt(time), back = meteorAt(Math.max(0, time - 0.12f));
                float dx = m[0] - back[0], dy = m[1] - back[1], dz = m[2] - back[2];
                float l = Math.max(0.0001f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
                float tx = m[0] - dx / l * 2.6f, ty = m[1] - dy / l * 2.6f, tz = m[2] - dz / l * 2.6f;
                out.beam(m[0], m[1], m[2], tx, ty, tz, 0.90f, c1, 0.45f);
                out.beam(m[0], m[1], m[2], m[0] - dx / l * 1.4f, m[1] - dy / l * 1.4f, m[2] - dz / l * 1.4f, 0.40f, c0, 0.80f);
                out.sprite(m[0], m[1], m[2], 1.1f, c1, 0.55f, 0);
                out.sprite(m[0], m[1], m[2], 0.45f, AuraEffects.mix(c0, 0xFFFFFF, 0.5f), 1f, 0);
                out.sprite(m[0], m[1], m[2], 0.28f, 0x2A1E18, 0.9f, 19, time * 9);
                float f = time / 0.5f;
                out.sprite(0, 0.04f, 0, 0.6f + 1.4f * f, c1, 0.5f * f * f, 2);
                return;
            }
            float t = time - 0.5f;
            flash(out, 0.6f, 0.5f, 0.4f, 4f, AuraEffects.mix(c0, 0xFFFFFF, 0.5f), 1f);
            float fire = fadeAfter(t, 0, 0.8f);
            if (fire > 0) {
                for (int k = 0; k < 5; k++) {
                    float a = k * TAU / 5 + 0.4f;
                    float r = 0.5f * easeOut(t / 0.3f);
                    out.sprite(r * cos(a), 0.4f + 0.5f * easeOut(t / 0.4f), r * sin(a), 0.7f + 0.9f * easeOut(t / 0.5f), color(s, 0.3f + 0.15f * k, k), 0.7f * fire, 0);
                }
                out.sprite(0, 0.6f, 0, 2.4f * (1.2f - fire), AuraEffects.mix(c0, 0xFFFFFF, 0.3f), fire, 22, t);
            }
            ring(out, 0.05f, 0.5f, 0.55f, 0.3f, 4.0f, c1, 1f);
            ring(out, 0.06f, 0.6f, 0.6f, 0.2f, 2.8f, c0, 0.7f);
            // cool moves the crater tint from hot to a dark colour over 1.6 after impact.
            float cool = clamp01(t / 1.6f);
            float a = t < 0.05f ? t / 0.05f : fadeAfter(t, 1.1f, 0.9f);
            out.sprite(0, 0.035f, 0, 1.9f, AuraEffects.mix(AuraEffects.mix(c1, 0xFFE0A0, 0.3f), 0x3A1A10, cool), a, 279, 0.4f);
            out.sprite(0, 0.03f, 0, 1.4f, c1, 0.5f * a * (1 - cool), 2);
        }

        /**
         * Eleven stacked levels of arcs form the funnel. It grows over 0.35, and after 1.9 it
         * widens by 3 per unit while fading over 0.7.
         */
        private void drawTornado(AuraEffects.Settings s, AuraEffects.Out out) {
            float grow = easeOut(time / 0.35f);
            float end = 1.9f;
            float spread = time > end ? 1 + (time - end) * 3 : 1;
            float alpha = time > end ? fadeAfter(time, end, 0.7f) : 1;

            for (int k = 0; k < 11; k++) {
                // Level k sits 0.3·k up and widens with height: at full growth, level 10 is at y
                // 3.0 with radius 1.52.
                float y = k * 0.30f * grow;
                float r = (0.22f + 0.13f * k) * grow * spread;
                float cx = 0.15f * sin(time * 3 + k * 0.5f), cz = 0.15f * cos(time * 2.6f + k * 0.4f);
                // Higher levels turn more slowly, at 9 − 0.4k rad per unit, and start at offset
                // phases.
                float spin = time * (9 - k * 0.4f) + k * 1.3f;
                int c = color(s, k / 10f, k);

                // Three arcs per level, each made of four 0.28-rad segments that climb 0.05 and
                // grow thinner and fainter toward the tail.
                for (int arc = 0; arc < 3; arc++) {
                    float a0 = spin + arc * TAU / 3;
                    for (int j = 0; j < 4; j++) {
                        float a1 = a0 + j * 0.28f, a2 = a1 + 0.28f;
                        float w = 0.05f + 0.03f * (3 - j);
                        out.beam(cx + r * cos(a1), y + 0.05f * j, cz + r * sin(a1), cx + r * cos(a2), y + 0.05f * (j + 1), cz + r * sin(a2), w, c, 0.55f * alpha * (1 - j / 4f));
                    }
                }

                // A faint haze sprite on every third level.
                if (k % 3 == 0)
                    out.sprite(cx, y, cz, r * 1.3f, c, 0.10f * alpha, 6, spin * 0.3f);
            }
            out.sprite(0, 0.03f, 0, 1.8f * grow * spread, color(s, 0.8f, 0), 0.3f * alpha, 2);
            ring(out, 0.05f, 0, 0.6f, 0.2f, 2.4f, color(s, 0.3f, 0), 0.8f);
        }

        /**
         * A ground patch, a headstone card that rises, wobbles and sinks, two candles to either
         * side and three flowers in front, all laid out across the facing direction.
         */
        private void drawGrave(AuraEffects.Settings s, AuraEffects.Out out) {
            int stone = color(s, 0, 0), accent = color(s, 1, 0);
            float earth = clamp01(time * 6) * (time > 2.1f ? fadeAfter(time, 2.1f, 0.5f) : 1f);
            out.sprite(0, 0.035f, 0, 1.3f, 0x2A2018, 0.85f * earth, 279, 0.9f);
            out.sprite(0, 0.03f, 0, 1.6f, accent, 0.25f * earth, 2);

            float rise = easeOut((time - 0.1f) / 0.5f);
            float sink = time > 2.1f ? ease((time - 2.1f) / 0.5f) : 0f;
            float h = 1.25f;
            // The card starts centred at −h/2, with its top edge at ground level, and rises to y
            // 0.6 by time 0.6. After 2.1 it sinks by h over 0.5.
            float y = -h / 2f + h * 0.98f * rise - h * sink;
            // The wobble starts at 0.55 with amplitude 0.08 and rate 30, and decays as
            // exp(−5·(time − 0.6)) after 0.6.
            float wobble = 0.08f * (float) Math.exp(-Math.max(0, time - 0.6f) * 5) * sin(time * 30) * (time > 0.55f ? 1 : 0);

            if (rise > 0) {
                // Alpha follows how far the top edge has risen, reaching full once it is 0.15
                // above ground.
                float a = clamp01((y + h / 2f) / 0.15f) * (1 - sink);
                card(out, 0, y, 0, 1.0f, h, wobble, AuraEffects.cell(24), stone, 0.95f * a, false);
                card(out, 0, y, 0, 1.4f, h * 1.2f, wobble, AuraEffects.cell(24), accent, 0.18f * a, false);
            }

            float lit = clamp01((time - 0.55f) * 4) * (1 - sink);
            if (lit > 0) {

                // Right vector across the facing direction. The candles sit 0.6 to each side and
                // 0.15 forward.
                float rx = faceZ, rz = -faceX;
                for (int side = -1; side <= 1; side += 2) {
                    float x = rx * side * 0.6f + faceX * 0.15f, z = rz * side * 0.6f + faceZ * 0.15f;
                    float flick = 0.85f + 0.15f * sin(time * 17 + side * 4);

                    out.beam(x, 0, z, x, 0.18f, z, 0.07f, 0xEDE4D0, 0.9f * lit);
                    out.sprite(x, 0.25f, z, 0.07f * flick, 0xFFD27A, lit, 522);
                    out.sprite(x, 0.25f, z, 0.30f, 0xFFB347, 0.35f * lit * flick, 0);
                }

                // Flowers at −0.22, 0 and 0.22 along the right vector and 0.4 forward, blooming
                // 0.08 apart from 0.65. Each has five petals placed 0.04 around its centre and a
                // centre dot.
                for (int f = 0; f < 3; f++) {
                    float off = (f - 1) * 0.22f;
                    float x = rx * off + faceX * 0.40f, z = rz * off + faceZ * 0.40f;
                    float bloom = clamp01((time - 0.65f - f * 0.08f) * 5) * (1 - sink);
                    for (int k = 0; k < 5; k++) {
                        float pa = k * TAU / 5 + f;
                        out.sprite(x + 0.04f * cos(pa), 0.08f, z + 0.04f * sin(pa), 0.045f * bloom, accent, 0.9f * bloom, 264, -pa - (float) Math.PI / 2);
                    }
                    out.sprite(x, 0.09f, z, 0.025f * bloom, 0xFFF4A0, bloom, 267);
                }
            }
        }

        /**
         * Jagged 14-segment bolt from a random point at height 14, within ±1.5 of (x, z), down to
         * (x, 0, z). Each step covers 1/(steps remaining) of the remaining horizontal gap plus up
         * to ±0.3 of jitter, with no jitter on the last step, so the bolt lands on the target. The
         * whole shape comes from boltSeed.
         */
        private void bolt(AuraEffects.Out out, float x, float z, long boltSeed, float alpha, int glow) {
            Random r = new Random(boltSeed);
            float px = x + (r.nextFloat() - 0.5f) * 3f, py = 14f, pz = z + (r.nextFloat() - 0.5f) * 3f;
            int segs = 14;
            for (int k = 1; k <= segs; k++) {
                float f = (float) k / segs;
                float nx = px + (x - px) / (segs - k + 1) + (k == segs ? 0 : (r.nextFloat() - 0.5f) * 0.6f);
                float ny = 14f * (1 - f);
                float nz = pz + (z - pz) / (segs - k + 1) + (k == segs ? 0 : (r.nextFloat() - 0.5f) * 0.6f);
                out.beam(px, py, pz, nx, ny, nz, 0.45f, glow, 0.5f * alpha);
                out.beam(px, py, pz, nx, ny, nz, 0.09f, 0xFFFFFF, alpha);

                // Segments 4 to 10 each have a 30% chance of a four-segment fork that drops 0.6
                // per step along a random drift, fading toward its tip.
                if (k > 3 && k < segs - 3 && r.nextFloat() < 0.3f) {
                    float bx = nx, by = ny, bz = nz, dirx = (r.nextFloat() - 0.5f) * 1.2f, dirz = (r.nextFloat() - 0.5f) * 1.2f;
                    for (int j = 0; j < 4; j++) {
                        float qx = bx + dirx * 0.5f + (r.nextFloat() - 0.5f) * 0.3f, qy = by - 0.6f, qz = bz + dirz * 0.5f + (r.nextFloat() - 0.5f) * 0.3f;
                        out.beam(bx, by, bz, qx, qy, qz, 0.20f, glow, 0.35f * alpha * (1 - j / 4f));
                        out.beam(bx, by, bz, qx, qy, qz, 0.04f, 0xFFFFFF, 0.8f * alpha * (1 - j / 4f));
                        bx = qx;
                        by = qy;
                        bz = qz;
                    }
                }
                px = nx;
                py = ny;
                pz = nz;
            }
        }

        /**
         * Per strike: a flickering bolt during its first 0.2, a flash, an expanding ground ring
         * for 0.5 and a scorch mark. Crawling ground arcs and a glow are added across all strikes.
         */
        private void drawThunder(AuraEffects.Settings s, AuraEffects.Out out) {
            int c0 = color(s, 0, 0), c1 = color(s, 1, 0);
            for (int i = 0; i < 3; i++) {
                float t = time - STRIKES[i];
                if (t < 0) continue;
                float[] g = strikeAt(i);
                if (t < 0.20f) {
                    // Dims to 0.35 on one of every three 1/40-unit steps, offset per strike.
                    float flick = ((int) (time * 40 + i) % 3 == 0) ? 0.35f : 1f;
                    // Adding (long)(t·12) to the seed redraws the bolt shape 12 times per unit of
                    // time.
                    bolt(out, g[0], g[1], seed * 7 + i * 101 + (long) (t * 12), flick * (1 - t / 0.25f), c1);
                }
                float flash = fadeAfter(t, 0, 0.30f);
                if (flash > 0) out.sprite(g[0], 0.4f, g[1], 2.6f * (1.2f - flash), AuraEffects.mix(c1, 0xFFFFFF, 0.5f), flash, 0);
                if (t < 0.5f) {
                    float f = t / 0.5f;
                    out.sprite(g[0], 0.05f, g[1], (0.3f + 2.6f * easeOut(f)) / 0.74f, c1, (1 - f) * 0.9f, 261);
                }
                float scorch = t < 0.05f ? t / 0.05f : fadeAfter(t, 0.8f, 1.2f);
                // Small per-strike height offsets separate the overlapping scorch sprites, and the
                // first strike's mark is larger.
                out.sprite(g[0], 0.035f + i * 0.002f, g[1], 0.90f + 0.30f * (i == 0 ? 1 : 0), AuraEffects.mix(c1, c0, 0.4f), scorch, 279, i * 2.1f);
            }
            float crawl = time < 1.3f ? 1f : fadeAfter(time, 1.3f, 0.5f);
            // Five four-segment zigzags within radius 1.4, from a Random reseeded 24 times per
            // unit of time.
            Random r = new Random(seed * 3 + (long) (time * 24));
            for (int k = 0; k < 5 && crawl > 0; k++) {
                float a = r.nextFloat() * TAU, d0 = r.nextFloat() * 1.4f;
                float px = d0 * cos(a), pz = d0 * sin(a);
                for (int j = 0; j < 4; j++) {
                    float qx = px + (r.nextFloat() - 0.5f) * 0.5f, qz = pz + (r.nextFloat() - 0.5f) * 0.5f;
                    float y0 = 0.05f + r.nextFloat() * 0.15f;
                    out.beam(px, y0, pz, qx, 0.05f + r.nextFloat() * 0.15f, qz, 0.12f, c1, 0.40f * crawl);
                    out.beam(px, y0, pz, qx, 0.05f, qz, 0.03f, 0xFFFFFF, 0.9f * crawl);
                    px = qx;
                    pz = qz;
                }
            }
            out.sprite(0, 0.03f, 0, 2.4f, c1, 0.25f * crawl, 2);
        }

        /**
         * A dark pool, eight tendrils that grow over 0.45 and pull back from 1.5, and a pair of
         * glowing eyes in front.
         */
        private void drawShadow(AuraEffects.Settings s, AuraEffects.Out out) {
            int dark = color(s, 0, 0), glow = color(s, 1, 0);
            float rise = easeOut(time / 0.45f);
            // back eases from 0 to 1 over 0.5 starting at 1.5, so reach returns to zero by 2.0.
            float back = time > 1.5f ? ease((time - 1.5f) / 0.5f) : 0f;
            float reach = rise * (1 - back);
            float pool = clamp01(time * 5) * (time > 1.9f ? fadeAfter(time, 1.9f, 0.6f) : 1f);
            out.sprite(0, 0.03f, 0, 1.9f, glow, 0.25f * pool, 2);
            out.sprite(0, 0.035f, 0, 1.4f, AuraEffects.mix(dark, 0x000000, 0.5f), 0.9f * pool, 256);
            out.sprite(0, 0.04f, 0, 1.6891892f, glow, 0.6f * pool, 261);
            if (reach > 0.01f) {
                // Reseeded from seed, so each tendril keeps its angle jitter (up to 0.5 rad) and
                // length factor (1.6–2.3) on every frame.
                Random r = new Random(seed);
                for (int i = 0; i < 8; i++) {
                    float a = i * TAU / 8 + r.nextFloat() * 0.5f, length = (1.6f + r.nextFloat() * 0.7f) * reach;
                    float bx = 0.95f * cos(a), bz = 0.95f * sin(a);
                    float[] prev = {bx, 0.02f, bz};
                    for (int k = 1; k <= 10; k++) {
                        float u = k / 10f;
                        float inward = 1 - u * 0.85f;
                        float wave = 0.12f * sin(time * 6 + i * 1.7f + u * 5) * u;
                        // Each segment climbs toward 90% of the tendril length while being pulled
                        // in to 15% of the base radius at the tip. It also waves sideways along
                        // (−bz, bx), with an amplitude that grows to 0.12 at the tip.
                        float[] q = {bx * inward + -bz * wave, u * length * 0.9f, bz * inward + bx * wave};
                        float w = 0.24f * (1 - u * 0.8f);
                        out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], w * 2.4f, glow, 0.22f);
                        out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], w, dark, 0.95f);
                        prev = q;
                    }
                }
            }

            float eyes = clamp01((time - 0.4f) * 4) * (time > 1.6f ? fadeAfter(time, 1.6f, 0.3f) : 1f);
            // (int)(time·3) % 4 == 3 dims the eyes to 0.2 for one third of a unit out of every
            // 4/3.
            float blink = ((int) (time * 3) % 4 == 3) ? 0.2f : 1f;
            if (eyes > 0) {
                float rx = faceZ, rz = -faceX;
                for (int side = -1; side <= 1; side += 2) {
                    // The eyes sit 0.45 forward at height 1.35, 0.12 to either side of centre.
                    float x = faceX * 0.45f + rx * side * 0.12f, z = faceZ * 0.45f + rz * side * 0.12f;
                    out.sprite(x, 1.35f, z, 0.25f, glow, 0.5f * eyes * blink, 0);
                    out.sprite(x, 1.35f, z, 0.08f, AuraEffects.mix(glow, 0xFFFFFF, 0.4f), eyes * blink, 11);
                }
            }
        }

        /**
         * Three slashes start 0.10 apart and each last 0.35. They are drawn in the plane across
         * the facing direction at the listed angles, centred 0.4 in front at height 1. A flash at
         * 0.2, a glint at 0.6 and a ring from 0.34 follow.
         */
        private void drawKatana(AuraEffects.Settings s, AuraEffects.Out out) {
            int c0 = color(s, 0, 0), c1 = color(s, 1, 0);

            float[] angles = {0.55f, -0.60f, 1.45f};
            float rx = faceZ, rz = -faceX;
            for (int k = 0; k < 3; k++) {
                float t = time - k * 0.10f;
                if (t < 0 || t > 0.35f) continue;
                float f = t / 0.35f;
                // The half-length grows from 1.6 to 2.0 while width and alpha fade with 1 − f.
                float len = 1.6f + 0.4f * easeOut(f);
                float dx = rx * cos(angles[k]), dy = sin(angles[k]), dz = rz * cos(angles[k]);
                float cx = faceX * 0.4f, cz = faceZ * 0.4f;
                out.beam(cx - dx * len, 1.0f - dy * len, cz - dz * len, cx + dx * len, 1.0f + dy * len, cz + dz * len, 0.35f * (1 - f), c1, 0.6f * (1 - f));
                out.beam(cx - dx * len, 1.0f - dy * len, cz - dz * len, cx + dx * len, 1.0f + dy * len, cz + dz * len, 0.06f * (1 - f), c0, 1f - f);
            }
            flash(out, 1.0f, 0.2f, 0.25f, 1.4f, AuraEffects.mix(c1, 0xFFFFFF, 0.5f), 0.9f);
            float ting = fadeAfter(time, 0.6f, 0.4f);
            if (ting > 0) out.sprite(faceX * 0.4f, 1.1f, faceZ * 0.4f, 0.5f * (1.3f - ting), 0xFFFFFF, ting, 11, time * 4);
            ring(out, 0.05f, 0.34f, 0.6f, 0.2f, 2.6f, c1, 0.8f);
        }

        /**
         * Three mirrored cards pop in 0.10 apart in a row across the facing direction and bob.
         * After 1.6 they drift up 0.6 while fading over 0.5.
         */
        private void drawJackpot(AuraEffects.Settings s, AuraEffects.Out out) {
            int gold = color(s, 1, 0), light = color(s, 0, 0);
            flash(out, 1.2f, 0.28f, 0.35f, 2.2f, AuraEffects.mix(light, 0xFFFFFF, 0.4f), 0.9f);
            ring(out, 0.05f, 0.30f, 0.6f, 0.2f, 2.8f, gold, 0.9f);
            float rx = faceZ, rz = -faceX;
            float leave = time > 1.6f ? ease((time - 1.6f) / 0.5f) : 0f;
            for (int k = 0; k < 3; k++) {
                float t = time - 0.05f - k * 0.10f;
                if (t <= 0) continue;
                // The pop scale eases out to 1.25 over 0.15, then rings down to 1 as a damped
                // cosine. Both pieces give 1.25 at 0.15.
                float pop = t < 0.15f ? easeOut(t / 0.15f) * 1.25f : 1f + 0.25f * (float) Math.exp(-(t - 0.15f) * 10) * cos((t - 0.15f) * 30);
                float off = (k - 1) * 0.55f;
                float x = rx * off + faceX * 0.30f, z = rz * off + faceZ * 0.30f;
                float y = 2.45f + 0.06f * sin(time * 5 + k) + leave * 0.6f;
                float a = 1 - leave;
                card(out, x, y, z, 0.62f * pop, 0.62f * pop, 0, 14, gold, 0.35f * a, true);
                card(out, x, y, z, 0.50f * pop, 0.50f * pop, 0, 14, AuraEffects.mix(light, 0xFFFFFF, 0.3f), a, true);
                out.sprite(x, y, z, 0.50f * pop, gold, 0.25f * a, 0);
            }
            out.sprite(0, 0.03f, 0, 1.8f, gold, 0.30f * clamp01(time * 3) * (1 - leave), 2);
        }
    }
}
