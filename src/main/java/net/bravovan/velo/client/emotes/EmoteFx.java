/*
 * Turns effect templates into particles, continuous streams, lightning bolts and animated props,
 * all held by an Emitter that simulates them and hands draw calls to an Out callback. A caller
 * converts clock readings to a frame step with tick, starts effects with fire or prop, advances
 * everything with update and renders with draw plus the views from props. One-shot types spawn
 * their particles once at an anchor resolved on firing; continuous types become streams that spawn
 * particles during update, except orbit, whose sprites draw computes. Live particles are capped at
 * 420, with the oldest evicted first.
 */
package net.bravovan.velo.client.emotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Template expansion + simulation for data-driven emote effects. Some templates reference anchors
 * by name, which are resolved through an {@link Anchors} callback so the same engine works with or
 * without a player entity. Drawing goes through the {@link Out} callback.
 */
public final class EmoteFx {
    /** Sprite-sheet cell indices. */
    public static final int GLOW = 0, STAR = 1, BEAM = 2, HEART = 3, SMOKE = 7, RING = 25, SQUARE = 15;
    /**
     * Each name's array index is its sprite-sheet cell, 32 entries matching SOLID's length; cell()
     * searches it, so a text glyph like "Z" maps to index 12 and "!" to 29.
     */
    private static final String[] CELL_NAMES = {
            "glow", "star", "beam", "heart", "note", "notes", "sparkle", "smoke",
            "ring", "snowflake", "bat", "ghost", "z", "drop", "flame",
            "square", "skull", "bolt", "anger", "swirl", "candy", "bubble",
            "dust", "dust2", "streak", "ringfine", "glint", "mote", "arc",
            "!", "?", "X" };
    /**
     * Flags read through solid(); particle() also uses them, together with the cell index, to
     * choose between an upright and a random starting angle.
     */
    private static final boolean[] SOLID = new boolean[32];
    static {
        for (int c : new int[] {
                HEART, 4, 5, SMOKE, 10, 11, 12, 13, SQUARE, 16, 18, 19, 20, 22, 23, 29, 30, 31 })
            SOLID[c] = true;
    }
    /** A colour sentinel meaning "cycle through the rainbow". */
    public static final int RAINBOW = -1;
    /**
     * Enforced in add(), which drops the particle at index 0, the oldest, before appending once
     * the list is full.
     */
    private static final int MAX_PARTICLES = 420;

    private EmoteFx() {}

    /**
     * Linear, case-insensitive search where the first match wins; null or any unlisted name falls
     * back to GLOW, which is how text() turns unsupported characters into glow sprites.
     */
    public static int cell(String name) {
        if (name == null) return GLOW;
        for (int i = 0; i < CELL_NAMES.length; i++)
            if (CELL_NAMES[i].equalsIgnoreCase(name)) return i;
        return GLOW;
    }

    /**
     * Bounds-checked, so a negative or out-of-table index returns false instead of throwing.
     */
    public static boolean solid(int cell) { return cell >= 0 && cell < SOLID.length && SOLID[cell]; }

    /**
     * Everything an effect template can say — one flat record, not a hierarchy: the engine only
     * branches on {@code type}.
     */
    public record Spec(String type, int[] cells, int[] colors, int count,
                       float speed, float life, float size, float gravity,
                       float duration, float radius, float spin, String text) {
        /**
         * Continuous types are queued as streams by fire instead of spawning at once; for them
         * count is a rate per second, while one-shot types treat it as a total per firing, and
         * orbit uses it as the number of circling sprites.
         */
        public boolean continuous() {
            return switch (type) {
                case "trail", "spiral", "rain", "orbit", "fog", "stream" -> true;
                default -> false;
            };
        }
    }

    /** A cosmetic prop's own motion + lifetime. */
    public record PropSpec(String id, String at, float duration,
                           float x, float y, float z,
                           float yaw, float pitch, float roll,
                           float scale, String anim,
                           float vx, float vy, float vz,
                           float release, float spin, float pulse) {}

    /**
     * draw calls flat for particles marked flat, sprite for all other particles and for orbit
     * sprites, and beam twice per lightning segment; colours are packed 0xRRGGBB ints.
     */
    public interface Out {
        void sprite(float x, float y, float z, float size, int rgb, float alpha,
                    int cell, float angle, float offsetX);
        void flat(float x, float y, float z, float size, int rgb, float alpha, int cell, float angle);
        void beam(float x0, float y0, float z0, float x1, float y1, float z1, float width, int rgb, float alpha);
    }

    /**
     * Writes the named anchor's position into out[0..2] and returns false when it cannot be
     * resolved; callers then skip the effect, the frame's emission, or the orbit drawing.
     */
    public interface Anchors { boolean anchor(String name, float[] out); }

    /** Emitter-local view of a live prop with its animation applied. */
    public record PropView(String id, String at, float x, float y, float z,
                           float yaw, float pitch, float roll, float scale) {}

    /**
     * One live particle: age counts up in seconds to life; grow is the size multiplier reached at
     * end of life; drag is an exponential damping rate; offset and pop are only set for text
     * glyphs; a positive flutter turns on sway and a fall-speed cap.
     */
    private static final class P {
        float x, y, z, vx, vy, vz, age, life, size, grow = 1f, gravity, drag = 1.2f;
        float angle, spin, flutter, seed;
        int rgb, cell;
        boolean flat, rainbow;
        float offset, pop;
    }

    /**
     * A running continuous effect; debt carries the fractional particle count between frames, and
     * the random phase in [0,1) turns otherwise identical streams to different angles.
     */
    private static final class Stream {
        final Spec spec;
        final String at;
        float age, debt;
        final float phase;
        Stream(Spec spec, String at, float phase) {
            this.spec = spec;
            this.at = at;
            this.phase = phase;
        }
    }

    /**
     * One lightning strike from a sky point above (x, z) down to the ground point (tx, ty, tz);
     * seed fixes the jagged path.
     */
    private static final class Bolt {
        float x, z, tx, ty, tz, age, life;
        long seed;
        int rgb;
        float width;
    }

    /**
     * stopAge stays -1 while the prop is active; once set, the prop shrinks for 0.3 s and is then
     * removed. The p-fields and velocities hold the ballistic state once flying.
     */
    private static final class Prop {
        final PropSpec spec;
        float age;
        boolean flying;
        float px, py, pz, vx, vy, vz;
        float stopAge = -1f;
        Prop(PropSpec spec) { this.spec = spec; }
    }

    /**
     * Owns all live effect state; time accumulates every update step to drive flutter and rainbow
     * cycling, and tmp is a scratch anchor buffer shared by emit and the throw release in update.
     */
    public static final class Emitter {
        private final List<P> particles = new ArrayList<>();
        private final List<Stream> streams = new ArrayList<>();
        private final List<Bolt> bolts = new ArrayList<>();
        private final List<Prop> props = new ArrayList<>();
        private final Random random = new Random();
        private final float[] tmp = new float[3];
        private float time;
        private long lastNanos;

        /**
         * Converts consecutive clock readings into a step in seconds: the first call returns 0,
         * backwards clocks give 0, and gaps are capped, so readings 16,666,667 ns apart give about
         * 0.0167 while a 2 s stall gives 0.1.
         */
        public float tick(long nanos) {
            float dt = lastNanos == 0 ? 0f
                    : Math.min(0.1f, Math.max(0f, (nanos - lastNanos) / 1_000_000_000f));
            lastNanos = nanos;
            return dt;
        }

        public long lastNanos() { return lastNanos; }

        /**
         * release() alone does not make this true; remaining particles, bolts and props must first
         * age out in update.
         */
        public boolean idle() {
            return particles.isEmpty() && streams.isEmpty() && bolts.isEmpty() && props.isEmpty();
        }

        /** Stop continuous effects and start fading out the props. */
        public void release() {
            // Streams end at once, but particles they already spawned live out their lifetimes;
            // props already stopping keep their earlier stopAge.
            streams.clear();
            for (Prop p : props) if (p.stopAge < 0f) p.stopAge = p.age;
        }

        /**
         * Removes everything immediately with no fade; time and lastNanos are kept.
         */
        public void clear() {
            particles.clear();
            streams.clear();
            bolts.clear();
            props.clear();
        }

        /** Start an effect. One-shot effects whose anchor can't be resolved are skipped. */
        public void fire(Spec s, String at, Anchors anchors) {
            // The anchor is not checked here; emit resolves it again every frame, so a stream
            // follows a moving anchor.
            if (s.continuous()) {
                streams.add(new Stream(s, at, random.nextFloat()));
                return;
            }
            float[] a = new float[3];
            // Resolved once, so one-shot particles start at that point and do not follow the
            // anchor afterwards.
            if (!anchors.anchor(at, a)) return;
            switch (s.type()) {
                case "fountain" -> fountain(s, a, false);
                case "confetti" -> fountain(s, a, true);
                case "ring" -> ring(s, a);
                case "flash" -> flash(s, a);
                case "text" -> text(s, a);
                case "bolt" -> bolt(s, a);
                // Any type without its own case, including one named "burst", takes this path.
                default -> burst(s, a);
            }
        }

        /**
         * Added without checking any anchor; the anchor is only consulted on a throw release or
         * passed through in the view.
         */
        public void prop(PropSpec spec) { props.add(new Prop(spec)); }

        /**
         * Life is varied to 75–125 % of the template and size to 70–130 %, so a life of 1.0 gives
         * 0.75 to 1.25 s; an empty colour list gives white, and a RAINBOW entry picks a random hue
         * and flags the particle so draw keeps cycling it.
         */
        private P particle(Spec s, float x, float y, float z) {
            P p = new P();
            p.x = x;
            p.y = y;
            p.z = z;
            p.life = s.life() * (0.75f + 0.5f * random.nextFloat());
            p.size = s.size() * (0.7f + 0.6f * random.nextFloat());
            p.gravity = s.gravity();
            p.cell = s.cells().length == 0 ? GLOW : s.cells()[random.nextInt(s.cells().length)];
            int color = s.colors().length == 0 ? 0xFFFFFF
                    : s.colors()[random.nextInt(s.colors().length)];
            p.rainbow = color == RAINBOW;
            p.rgb = p.rainbow ? hsv(random.nextFloat(), 0.7f, 1f) : color;
            // Solid cells from 22 on start upright; everything else gets a random angle.
            p.angle = solid(p.cell) && p.cell >= 22 ? 0f : random.nextFloat() * 6.283f;
            // The template spin gets a random direction and a magnitude of 50–150 %.
            p.spin = s.spin() * (random.nextBoolean() ? 1 : -1) * (0.5f + random.nextFloat());
            p.seed = random.nextFloat() * 100f;
            return p;
        }

        private void add(P p) {
            // Eviction keeps the list at the cap, so a large burst can remove particles from other
            // effects still on screen.
            if (particles.size() >= MAX_PARTICLES) particles.remove(0);
            particles.add(p);
        }

        /**
         * Scatters count particles in uniformly random directions at 40–100 % of speed; drag 2
         * makes them decelerate quickly.
         */
        private void burst(Spec s, float[] a) {
            for (int i = 0; i < s.count(); i++) {
                P p = particle(s, a[0], a[1], a[2]);
                float[] d = sphere();
                float v = s.speed() * (0.4f + 0.6f * random.nextFloat());
                p.vx = d[0] * v;
                p.vy = d[1] * v;
                p.vz = d[2] * v;
                p.drag = 2f;
                add(p);
            }
        }

        private void fountain(Spec s, float[] a, boolean confetti) {
            for (int i = 0; i < s.count(); i++) {
                P p = particle(s, a[0], a[1], a[2]);
                float yaw = random.nextFloat() * 6.283f;
                // Directions lie within a cone around straight up, 40 degrees wide for confetti
                // and 28 for a fountain, at a random yaw.
                float cone = (float) Math.toRadians(confetti ? 40 : 28) * random.nextFloat();
                float v = s.speed() * (0.65f + 0.55f * random.nextFloat());
                p.vx = (float) (Math.sin(cone) * Math.cos(yaw)) * v;
                p.vy = (float) Math.cos(cone) * v;
                p.vz = (float) (Math.sin(cone) * Math.sin(yaw)) * v;
                // A template gravity of exactly 0 is replaced by 3 or 7, so these types always
                // fall back down.
                p.gravity = s.gravity() == 0f ? (confetti ? 3f : 7f) : s.gravity();
                if (confetti) {
                    p.drag = 2.6f;
                    p.flutter = 1f;
                    // Confetti ignores the template spin and tumbles at 4–10 radians per second in
                    // a random direction.
                    p.spin = (random.nextBoolean() ? 1 : -1) * (4f + random.nextFloat() * 6f);
                } else {
                    p.drag = 0.6f;
                }
                add(p);
            }
        }

        private void ring(Spec s, float[] a) {
            // One flat disc that widens at the anchor, plus particles flung outward along the rim.
            P p = particle(s, a[0], Math.max(0.02f, a[1]), a[2]);
            p.flat = true;
            p.cell = RING;
            p.size = 0.15f;
            // grow is a final size multiplier, so radius 1.2 gives 8 and the disc widens from 0.15
            // to 1.2 over its life; the floor of 1.5 keeps small radii visibly growing.
            p.grow = Math.max(1.5f, s.radius() / 0.15f);
            p.life = s.life();
            p.drag = 0f;
            add(p);
            for (int i = 0; i < s.count(); i++) {
                // Angles are spaced evenly around the circle with up to 0.2 radians of jitter; the
                // max guard only matters for the divisor since count 0 runs no loop.
                float ang = (float) (i * 6.283 / Math.max(1, s.count())) + random.nextFloat() * 0.2f;
                P q = particle(s, a[0], Math.max(0.05f, a[1]) + 0.05f, a[2]);
                // Rim particles never reuse the disc's own cell.
                if (q.cell == RING) q.cell = STAR;
                // Horizontal speed is radius over life, varied by 80–120 %, so rim particles
                // travel about as far as the disc grows, less the drag; life is floored at 0.1 to
                // bound the speed.
                float v = s.radius() / Math.max(0.1f, s.life()) * (0.8f + 0.4f * random.nextFloat());
                q.vx = (float) Math.cos(ang) * v;
                q.vz = (float) Math.sin(ang) * v;
                q.vy = s.speed() * random.nextFloat();
                q.size = s.size() * (0.4f + 0.4f * random.nextFloat());
                q.drag = 1.8f;
                add(q);
            }
        }

        private void flash(Spec s, float[] a) {
            // A single core that blooms and fades at the anchor.
            P p = particle(s, a[0], a[1], a[2]);
            p.size = s.size();
            // With life set exactly, the core ends at 1.8 times its size.
            p.grow = 1.8f;
            p.life = s.life();
            p.drag = 0f;
            p.spin = 0f;
            add(p);
        }

        private void text(Spec s, float[] a) {
            // One glyph per character so the word pops out left-to-right instead of flashing in.
            String text = s.text() == null ? "!" : s.text();
            int n = text.length();
            // Only the first colour is checked for RAINBOW; with several colours the letters cycle
            // through them by index.
            int color = s.colors().length == 0 ? 0xFFFFFF : s.colors()[0];
            for (int i = 0; i < n; i++) {
                char ch = text.charAt(i);
                if (ch == ' ') continue;
                P p = new P();
                p.x = a[0];
                p.y = a[1];
                p.z = a[2];
                p.cell = cell(String.valueOf(ch));
                p.size = s.size();
                p.life = s.life();
                p.vy = s.speed();
                p.drag = 1.5f;
                // Centres the word on the anchor: for three letters at size 0.2 the offsets are
                // -0.32, 0 and 0.32; spaces are skipped but still take a slot.
                p.offset = (i - (n - 1) / 2f) * s.size() * 1.6f;
                p.rgb = color == RAINBOW ? hsv((float) i / n, 0.7f, 1f)
                        : s.colors().length > 1 ? s.colors()[i % s.colors().length] : color;
                // Each letter waits 0.08 s longer before draw reveals it; life is not extended, so
                // later letters are visible for less time.
                p.pop = 0.08f * i;
                add(p);
            }
        }

        /**
         * Every strike in one firing shares a colour, with a fixed default when the template lists
         * none.
         */
        private void bolt(Spec s, float[] a) {
            int color = s.colors().length == 0 ? 0xBFE7FF : s.colors()[0];
            // At least one strike is made even when count is 0 or negative.
            for (int i = 0; i < Math.max(1, s.count()); i++) {
                Bolt b = new Bolt();
                // Taking the square root of the random fraction spreads strike points evenly over
                // the disc area instead of clustering them at the centre.
                float r = s.radius() * (float) Math.sqrt(random.nextFloat());
                float ang = random.nextFloat() * 6.283f;
                b.tx = a[0] + (float) Math.cos(ang) * r;
                b.ty = a[1];
                b.tz = a[2] + (float) Math.sin(ang) * r;
                // The sky end is offset up to 0.75 either way horizontally, so each bolt slants
                // toward its target.
                b.x = b.tx + (random.nextFloat() - 0.5f) * 1.5f;
                b.z = b.tz + (random.nextFloat() - 0.5f) * 1.5f;
                b.life = s.life();
                b.seed = random.nextLong();
                b.rgb = color;
                b.width = s.size();
                bolts.add(b);

                // The strike flash and the debris it kicks up at ground zero.
                P f = new P();
                f.x = b.tx;
                f.y = b.ty + 0.1f;
                f.z = b.tz;
                f.cell = GLOW;
                f.rgb = color;
                f.size = 0.9f;
                f.grow = 1.6f;
                f.life = 0.35f;
                f.drag = 0f;
                add(f);
                // Ten debris sparks per strike; the absolute vertical component sends them only
                // upward.
                for (int k = 0; k < 10; k++) {
                    P q = new P();
                    q.x = b.tx;
                    q.y = b.ty + 0.05f;
                    q.z = b.tz;
                    float[] d = sphere();
                    q.vx = d[0] * 3f;
                    q.vy = Math.abs(d[1]) * 3f;
                    q.vz = d[2] * 3f;
                    q.gravity = 8f;
                    q.drag = 1f;
                    q.cell = STAR;
                    q.rgb = color;
                    q.size = 0.08f;
                    q.life = 0.5f + random.nextFloat() * 0.3f;
                    add(q);
                }
            }
        }

        /**
         * Runs streams, then particles, bolts and props; particles emitted this frame are appended
         * before the backwards particle loop reads its size, so they advance by dt at once.
         * Backwards loops allow removal by index, and a zero step does nothing.
         */
        public void update(float dt, Anchors anchors) {
            if (dt <= 0f) return;
            time += dt;
            for (int i = streams.size() - 1; i >= 0; i--) {
                Stream st = streams.get(i);
                st.age += dt;
                // A duration of 0 or less keeps the stream running until release or clear.
                if (st.spec.duration() > 0f && st.age > st.spec.duration()) {
                    streams.remove(i);
                    continue;
                }
                emit(st, dt, anchors);
            }
            for (int i = particles.size() - 1; i >= 0; i--) {
                P p = particles.get(i);
                p.age += dt;
                if (p.age >= p.life) {
                    particles.remove(i);
                    continue;
                }
                // Exponential damping is frame-rate independent: drag 2 over 0.05 s multiplies
                // velocity by e^-0.1, about 0.905.
                float drag = (float) Math.exp(-p.drag * dt);
                p.vx *= drag;
                p.vy *= drag;
                p.vz *= drag;
                p.vy -= p.gravity * dt;
                if (p.flutter > 0f) {
                    // Fluttering particles never fall faster than 0.9 per second and sway on
                    // phases set by their seed.
                    p.vy = Math.max(p.vy, -0.9f);
                    p.x += (float) Math.sin(time * 5f + p.seed) * 0.6f * dt;
                    p.z += (float) Math.cos(time * 4f + p.seed) * 0.6f * dt;
                }
                p.x += p.vx * dt;
                p.y += p.vy * dt;
                p.z += p.vz * dt;
                // Only falling non-flat particles bounce off the floor, keeping a quarter of their
                // vertical speed reversed and 60 % of their horizontal speed.
                if (p.y < 0.02f && p.gravity > 0f && !p.flat) {
                    p.y = 0.02f;
                    p.vy = -p.vy * 0.25f;
                    p.vx *= 0.6f;
                    p.vz *= 0.6f;
                }
                p.angle += p.spin * dt;
            }
            for (int i = bolts.size() - 1; i >= 0; i--) {
                Bolt b = bolts.get(i);
                b.age += dt;
                if (b.age >= b.life) bolts.remove(i);
            }
            for (int i = props.size() - 1; i >= 0; i--) {
                Prop p = props.get(i);
                p.age += dt;
                PropSpec s = p.spec;
                // A positive duration stops the prop automatically; the check on stopAge keeps an
                // earlier release time.
                if (p.stopAge < 0f && s.duration() > 0f && p.age > s.duration()) p.stopAge = p.age;
                // The 0.3 s matches the shrink applied in props(), so a prop leaves the list at
                // the moment its scale reaches 0.
                if (p.stopAge >= 0f && p.age - p.stopAge > 0.3f) { props.remove(i); continue; }
                // Throw/kick: the prop peels off at the release time and flies ballistically from there.
                if (!p.flying && s.release() > 0f && p.age >= s.release()
                        && ("throw".equals(s.anim()) || "kick".equals(s.anim()))) {
                    // Set once, so the release only ever happens a single time.
                    p.flying = true;
                    if ("throw".equals(s.anim()) && anchors.anchor(s.at(), tmp)) {
                        p.px = tmp[0]; p.py = tmp[1]; p.pz = tmp[2];
                    } else {
                        // Kicks, and throws without a resolvable anchor, start from the prop's own position.
                        p.px = s.x(); p.py = s.y(); p.pz = s.z();
                    }
                    // Launch velocity comes straight from the template and is then bent by a fixed
                    // gravity of 9.5.
                    p.vx = s.vx(); p.vy = s.vy(); p.vz = s.vz();
                }
                if (p.flying) {
                    p.vy -= 9.5f * dt;
                    p.px += p.vx * dt;
                    p.py += p.vy * dt;
                    p.pz += p.vz * dt;
                    // Bounces at y = 0 keep 35 % of the vertical speed and 70 % of the horizontal.
                    if (p.py < 0f && p.vy < 0f) { p.py = 0f; p.vy = -p.vy * 0.35f; p.vx *= 0.7f; p.vz *= 0.7f; }
                }
            }
        }

        /**
         * Turns count per second into whole particles: at count 30 and 0.016 s frames debt goes
         * 0.48, then 0.96, then 1.44, so one particle emits on the third frame leaving 0.44. An
         * unresolved anchor returns before debt grows, so there is no catch-up burst later.
         */
        private void emit(Stream st, float dt, Anchors anchors) {
            Spec s = st.spec;
            if ("orbit".equals(s.type())) return; // orbit is derived at draw time
            float[] a = tmp;
            if (!anchors.anchor(st.at, a)) return;
            st.debt += dt * s.count();
            int n = (int) st.debt;
            st.debt -= n;
            for (int i = 0; i < n; i++) {
                switch (s.type()) {
                    // Spiral, rain and fog positions are built around the origin rather than the
                    // anchor; the anchor only has to resolve for them to emit.
                    case "spiral" -> {
                        // The angle advances with age and speed; odd-numbered particles in the
                        // same frame get an extra half turn, putting pairs on opposite sides.
                        float ang = st.age * s.speed() * 2.2f + (i % 2) * 3.1416f + st.phase * 6.283f;
                        float r = s.radius() <= 0 ? 0.55f : s.radius();
                        P p = particle(s, (float) Math.cos(ang) * r, 0.05f, (float) Math.sin(ang) * r);
                        p.vy = s.speed();
                        p.vx = (float) -Math.sin(ang) * 0.5f;
                        p.vz = (float) Math.cos(ang) * 0.5f;
                        p.drag = 0.3f;
                        add(p);
                    }
                    case "rain" -> {
                        float ang = random.nextFloat() * 6.283f;
                        // Spawned evenly over a disc, 2.6 to 3.2 units up, falling with flutter.
                        float r = (float) Math.sqrt(random.nextFloat()) * (s.radius() <= 0 ? 1.4f : s.radius());
                        P p = particle(s, (float) Math.cos(ang) * r, 2.6f + random.nextFloat() * 0.6f,
                                (float) Math.sin(ang) * r);
                        p.vy = -s.speed();
                        p.gravity = s.gravity();
                        p.flutter = 1f;
                        p.drag = 0.2f;
                        add(p);
                    }
                    case "fog" -> {
                        float ang = random.nextFloat() * 6.283f;
                        // Placed between 40 and 100 % of the radius, defaulting to 1.2, then
                        // drifting outward along the same angle.
                        float r = (s.radius() <= 0 ? 1.2f : s.radius()) * (0.4f + 0.6f * random.nextFloat());
                        P p = particle(s, (float) Math.cos(ang) * r,
                                0.05f + random.nextFloat() * 0.3f, (float) Math.sin(ang) * r);
                        p.vx = (float) Math.cos(ang) * s.speed();
                        p.vz = (float) Math.sin(ang) * s.speed();
                        p.vy = 0.08f;
                        p.grow = 1.8f;
                        p.drag = 0.4f;
                        p.spin = (random.nextFloat() - 0.5f) * 0.6f;
                        add(p);
                    }
                    case "stream" -> {
                        P p = particle(s, a[0] + (random.nextFloat() - 0.5f) * 0.06f, a[1],
                                a[2] + (random.nextFloat() - 0.5f) * 0.06f);
                        p.vy = s.speed() * (0.7f + 0.6f * random.nextFloat());
                        p.vx = (random.nextFloat() - 0.5f) * 0.25f;
                        p.vz = (random.nextFloat() - 0.5f) * 0.25f;
                        p.drag = 0.8f;
                        p.grow = 2f;
                        add(p);
                    }
                    // Small jitter around the anchor; high drag and a grow of 0.2 make each puff
                    // stall and shrink to a fifth of its size.
                    default -> { // trail
                        P p = particle(s, a[0] + (random.nextFloat() - 0.5f) * 0.05f,
                                a[1] + (random.nextFloat() - 0.5f) * 0.05f,
                                a[2] + (random.nextFloat() - 0.5f) * 0.05f);
                        float[] d = sphere();
                        p.vx = d[0] * s.speed();
                        p.vy = d[1] * s.speed();
                        p.vz = d[2] * s.speed();
                        p.drag = 2.5f;
                        p.grow = 0.2f;
                        add(p);
                    }
                }
            }
        }

        /**
         * Alpha ramps up over the first 0.06 s and falls linearly over the last 40 % of life, so
         * at 80 % of life it is 0.5; size moves linearly from size to size times grow.
         */
        public void draw(Out out, Anchors anchors) {
            for (P p : particles) {
                float f = p.age / p.life;
                float alpha = Math.min(1f, p.age / 0.06f) * (f < 0.6f ? 1f : 1f - (f - 0.6f) / 0.4f);
                float size = p.size * (1f + (p.grow - 1f) * f);
                if (p.pop > 0f || p.offset != 0f) {
                    // Per-letter cascades settle in with overshoot.
                    float t = Math.max(0f, p.age - p.pop);
                    size *= t <= 0f ? 0f : elastic(Math.min(1f, t / 0.45f));
                    alpha *= t <= 0f ? 0f : 1f;
                }
                // Rainbow particles cycle hue every 2.5 seconds, each offset by its seed.
                int rgb = p.rainbow ? hsv((p.seed * 0.1f + time * 0.4f) % 1f, 0.7f, 1f) : p.rgb;
                // Flat particles get an extra linear fade over their whole life.
                if (p.flat) out.flat(p.x, p.y, p.z, size, rgb, alpha * (1f - f), p.cell, p.angle);
                else out.sprite(p.x, p.y, p.z, size, rgb, alpha, p.cell, p.angle, p.offset);
            }
            float[] a = new float[3];
            for (Stream st : streams) {
                // Other stream types have already become particles; orbits are computed here each
                // frame from the anchor's current position.
                if (!"orbit".equals(st.spec.type()) || !anchors.anchor(st.at, a)) continue;
                Spec s = st.spec;
                // Fades in over 0.4 s and, for a timed stream, out over its last 0.4 s.
                float fade = Math.min(1f, st.age / 0.4f)
                        * (s.duration() > 0 ? Math.min(1f, (s.duration() - st.age) / 0.4f) : 1f);
                for (int i = 0; i < s.count(); i++) {
                    // Sprites are evenly spaced and rotate together with age; count 0 draws
                    // nothing, so the division is never reached.
                    float ang = st.age * s.speed() + i * 6.283f / s.count() + st.phase;
                    float bob = (float) Math.sin(st.age * 3f + i) * 0.08f;
                    int cell = s.cells().length == 0 ? GLOW : s.cells()[i % s.cells().length];
                    int color = s.colors().length == 0 ? 0xFFFFFF : s.colors()[i % s.colors().length];
                    int rgb = color == RAINBOW ? hsv(((float) i / s.count() + st.age * 0.2f) % 1f, 0.7f, 1f)
                            : color;
                    out.sprite(a[0] + (float) Math.cos(ang) * s.radius(), a[1] + bob,
                            a[2] + (float) Math.sin(ang) * s.radius(),
                            s.size(), rgb, fade, cell, 0f, 0f);
                }
            }
            // Lightning: a seeded jagged white core plus a wide faint copy in the bolt colour for the glow.
            for (Bolt b : bolts) {
                float f = b.age / b.life;
                // Full strength for the first half of life, then a linear fade; in every third
                // thirtieth of a second it dims to 55 % as a flicker.
                float alpha = (f < 0.5f ? 1f : 1f - (f - 0.5f) * 2f) * ((int) (b.age * 30f) % 3 == 0 ? 0.55f : 1f);
                // Reseeding from the bolt seed and age keeps the path fixed for each twentieth of
                // a second, then re-jags it.
                java.util.Random r = new java.util.Random(b.seed + (long) (b.age * 20f));
                float x = b.x, y = b.ty + 9f, z = b.z;
                int segments = 9;
                for (int i = 1; i <= segments; i++) {
                    float k = i / (float) segments;
                    // The last segment gets no jitter so the bolt lands exactly on its target.
                    float nx = b.x + (b.tx - b.x) * k + (i == segments ? 0 : (r.nextFloat() - 0.5f) * 0.7f);
                    float ny = b.ty + 9f * (1f - k);
                    float nz = b.z + (b.tz - b.z) * k + (i == segments ? 0 : (r.nextFloat() - 0.5f) * 0.7f);
                    out.beam(x, y, z, nx, ny, nz, b.width * 2.6f, b.rgb, alpha * 0.45f);
                    out.beam(x, y, z, nx, ny, nz, b.width, 0xFFFFFF, alpha);
                    x = nx; y = ny; z = nz;
                }
            }
        }

        /** Live props with their animation applied, in emitter-local space. */
        public List<PropView> props(Anchors anchors) {
            // Builds fresh views on each call and does not change prop state; throw and kick fall
            // back to the default pop until they are flying.
            List<PropView> out = new ArrayList<>(props.size());
            for (Prop p : props) {
                PropSpec s = p.spec;
                float scale = s.scale(), y = s.y(), yaw = s.yaw(), pitch = s.pitch(), roll = s.roll();
                switch (s.anim() == null ? "pop" : s.anim()) {
                    case "rise" -> {
                        // Rises over 0.9 s from 1.05 times its scale below its position, with a
                        // roll wobble that dies out as it arrives.
                        float k = smooth(Math.min(1f, p.age / 0.9f));
                        y -= scale * 1.05f * (1f - k);          // grows out of the ground
                        roll += (float) Math.sin(p.age * 40f) * 2.5f * (1f - k);
                    }
                    case "drop" -> {
                        // Falls from above and lands with a small settle bounce.
                        float k = Math.min(1f, p.age / 0.5f);
                        // A quadratic fall from 2.2 units above over 0.5 s, then a rebound of
                        // decaying height.
                        y += (1f - k * k) * 2.2f;
                        if (k >= 1f) {
                            float b = p.age - 0.5f;
                            y += Math.abs((float) Math.sin(b * 9f)) * 0.25f * (float) Math.exp(-b * 5f);
                        }
                    }
                    case "hat" -> {
                        // Flies in from above and settles, spinning down as it lands.
                        float k = Math.min(1f, p.age / 0.45f);
                        y += (1f - smooth(k)) * 0.9f;
                        yaw += (1f - smooth(k)) * 200f;
                    }
                    // Null or unlisted animations pop in with an elastic scale over 0.4 s.
                    default -> scale *= elastic(Math.min(1f, p.age / 0.4f));
                }
                if (s.pulse() > 0f) {
                    // Heartbeat: a punch on each beat that decays in between.
                    float beat = (p.age * s.pulse()) % 1f;
                    scale *= 1f + 0.07f * (float) Math.exp(-beat * 7f);
                }
                // While grounded the spin accumulates from the prop's start; in flight the spin is
                // instead measured from the release time.
                if (s.spin() != 0f && !p.flying) yaw += s.spin() * p.age;
                if (p.stopAge >= 0f) {
                    // Stopped props shrink away instead of vanishing instantly.
                    scale *= 1f - smooth(Math.min(1f, (p.age - p.stopAge) / 0.3f));
                }
                if (p.flying) {
                    // Spin plus end-over-end tumble while in flight.
                    float t = p.age - s.release();
                    // In flight the ballistic position is reported against the ground, tumbling
                    // end over end by 540 per second of flight.
                    out.add(new PropView(s.id(), "ground", p.px, p.py, p.pz,
                            yaw + s.spin() * t, pitch + 540f * t, roll, scale));
                } else if ("kick".equals(s.anim()) || "ground".equals(s.at()) || s.at() == null) {
                    // Kicked, ground and unanchored props sit at their own position on the ground.
                    out.add(new PropView(s.id(), "ground", s.x(), y, s.z(), yaw, pitch, roll, scale));
                } else {
                    out.add(new PropView(s.id(), s.at(), s.x(), y, s.z(), yaw, pitch, roll, scale));
                }
            }
            return out;
        }

        /**
         * Picks a uniformly distributed unit vector by choosing a uniform height in [-1, 1] and a
         * random azimuth; returns a new array each call.
         */
        private float[] sphere() {
            float z = random.nextFloat() * 2f - 1f;
            float a = random.nextFloat() * 6.283f;
            float r = (float) Math.sqrt(1f - z * z);
            return new float[] { (float) Math.cos(a) * r, z, (float) Math.sin(a) * r };
        }
    }

    /**
     * Clamped smoothstep: smooth(0.25) is 0.15625 and smooth(0.5) is 0.5.
     */
    static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /** Overshooting settle from 0 to 1. */
    static float elastic(float x) {
        if (x <= 0f) return 0f;
        if (x >= 1f) return 1f;
        // A decaying sine around 1: at x = 0 it gives exactly 0, and its first peak near x = 0.15
        // reaches about 1.35 before settling.
        return (float) (Math.pow(2.0, -10.0f * x) * Math.sin((x - 0.075) * (2 * Math.PI) / 0.3) + 1f);
    }

    /**
     * Converts hue, saturation and value in [0, 1] to a packed 0xRRGGBB int without alpha; h = 0,
     * s = 0.7, v = 1 gives c = 0.7, m = 0.3 and channels 255, 77, 77.
     */
    public static int hsv(float h, float s, float v) {
        float c = v * s;
        float x = c * (1f - Math.abs(h * 6f % 2f - 1f));
        float m = v - c, r, g, b;
        // Picks one of six hue sectors; h = 1 lands in sector 0 and matches h = 0.
        switch ((int) (h * 6f) % 6) {
            case 0 -> { r = c; g = x; b = 0f; }
            case 1 -> { r = x; g = c; b = 0f; }
            case 2 -> { r = 0f; g = c; b = x; }
            case 3 -> { r = 0f; g = x; b = c; }
            case 4 -> { r = x; g = 0f; b = c; }
            default -> { r = c; g = 0f; b = x; }
        }
        return (Math.round((r + m) * 255f) << 16)
                | (Math.round((g + m) * 255f) << 8)
                | Math.round((b + m) * 255f);
    }
}
