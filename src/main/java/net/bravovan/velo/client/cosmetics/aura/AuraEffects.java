package net.bravovan.velo.client.cosmetics.aura;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Particle auras drawn around a player. Each {@link Emitter} runs the particle
 * simulation of one {@link Kind}, and the results are handed to an {@link Out}.
 * <p>
 * Settings reshape each preset: size scales the particles, speed scales the
 * simulation step, density scales the emission rates.
 */
public final class AuraEffects {
    private AuraEffects() {}

    /** Per-aura tuning: size, speed, density and colour. */
    public record Settings(float size, float speed, float density, int color) {
        public static final Settings DEFAULT = new Settings(1f, 1f, 1f, 0);

        /**
         * Non-finite inputs such as NaN or infinity fall back to 1 rather than to a bound. Finite
         * values are pinned to the range, so a size of 3 becomes 1.6.
         */
        public Settings {
            size = clamp(size, 0.5f, 1.6f, 1f);
            speed = clamp(speed, 0.25f, 2.5f, 1f);
            density = clamp(density, 0.25f, 2f, 1f);
            // 0 = per-aura default, RAINBOW = hue cycle, 1-9 = palette tint,
            // or a custom RGB.
            color = isCustom(color) ? custom(color)
                    : (color >= 0 && color <= RAINBOW ? color : 0);
        }

        private static float clamp(float v, float min, float max, float fallback) {
            return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
        }

        /** Semicolon-separated: size, speed and density in percent, then the raw colour. */
        public String encode() {
            // Percent rounding keeps two decimals, so a size of 1.234 is stored as 123 and decodes
            // to 1.23.
            return Math.round(size * 100) + ";" + Math.round(speed * 100) + ";"
                    + Math.round(density * 100) + ";" + color;
        }

        /**
         * Reads four integers starting at parts[from]: three percentages, then the raw colour id.
         * Example: "150;100;50;3" gives size 1.5, speed 1, density 0.5 and palette id 3.
         */
        public static Settings decode(String[] parts, int from) {
            // A short array or a non-numeric field drops the whole record back to DEFAULT, never
            // to a partial mix. Out-of-range values still pass through the constructor's clamps.
            try {
                return new Settings(
                        Integer.parseInt(parts[from]) / 100f,
                        Integer.parseInt(parts[from + 1]) / 100f,
                        Integer.parseInt(parts[from + 2]) / 100f,
                        Integer.parseInt(parts[from + 3]));
            } catch (RuntimeException e) {
                return DEFAULT;
            }
        }
    }

    /** Aura presets. */
    public enum Kind { ORBIT, EMBER, FROST, VOID, STORM, MATRIX, INFERNO, BLOOM, HEART, AURORA, HOLOGRAM,
            FESTIVE, SERAPH, SAKURA, GALAXY, CRYSTAL, SOUL, BUTTERFLY, BASS, FIREWORK, DRAGON, RIBBON,
            RAIN, KOI, BLADES, LANTERN, CHRONO, PYJAMA, LUCKY }

    /**
     * How far a preset's preview is lowered, as a fraction of its height.
     * Zero for every preset except PYJAMA.
     */
    public static float previewDrop(Kind kind) {
        // PYJAMA is the only preset lowered. Its preview is dropped by 35% of its height.
        return kind == Kind.PYJAMA ? 0.35f : 0f;
    }

    // Fixed tint palette. A colour id of 1-9 picks PALETTE[id - 1]; 0 keeps
    // the aura's own colours.
    public static final int[] PALETTE = {
            0xFF4D4D, 0xFF8A1F, 0xFFD84D, 0x5CFF7A, 0x3FF0FF,
            0x4D7CFF, 0xA65CFF, 0xFF4FD8, 0xF4F6FF
    };
    public static final String[] PALETTE_NAMES = {
            "Red", "Orange", "Gold", "Green", "Cyan", "Blue", "Purple", "Pink", "White"
    };
    /** The hue-cycle id, one past the palette. */
    public static final int RAINBOW = PALETTE.length + 1;
    /** Set in the colour id's high byte: the low twenty-four bits are an RGB. */
    public static final int CUSTOM = 0x01000000;

    /**
     * The flag keeps a custom colour apart from ids 0-10. Even custom(0) is 0x01000000, a black
     * tint, not "use the default". Example: custom(0xFF8800) is 0x01FF8800.
     */
    public static int custom(int rgb) { return CUSTOM | (rgb & 0x00FFFFFF); }
    public static boolean isCustom(int color) { return (color & CUSTOM) != 0; }
    /**
     * Returns -1 for 0 (the preset's own colours) and for RAINBOW, because neither is a single
     * RGB.
     */
    public static int rgbOf(int color) {
        if (isCustom(color)) return color & 0x00FFFFFF;
        return color >= 1 && color <= PALETTE.length ? PALETTE[color - 1] : -1;
    }

    // Scales every emission rate; 1.0 leaves the presets alone.
    public static float particleScale = 1f;

    /** Live particle cap per emitter; the oldest is dropped beyond it. */
    private static final int MAX_PARTICLES = 340;
    private static final float TAU = 6.2831855f;

    /**
     * Collects what the emitter produced: sprite a camera-facing plate, beam a
     * stretched line between two points, panel a plate with the facing nx/nz.
     */
    public interface Out {
        void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape);
        void beam(float x1, float y1, float z1, float x2, float y2, float z2, float width,
                  int rgb, float alpha);
        void panel(float x, float y, float z, float w, float h, float nx, float nz,
                   int cell, int rgb, float alpha);

        /**
         * A sprite turned by rot. The default ignores the rotation.
         */
        default void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape, float rot) {
            // An Out that does not override this variant draws the sprite unrotated.
            sprite(x, y, z, size, rgb, alpha, shape);
        }

        /**
         * A quad of four corners in world space, three floats each. The
         * default draws a faded glow sprite at its centre instead.
         */
        default void quad(float[] c, int cell, int rgb, float alpha) {
            // The centre is the average of the four corners.
            float x = (c[0] + c[3] + c[6] + c[9]) / 4f;
            float y = (c[1] + c[4] + c[7] + c[10]) / 4f;
            float z = (c[2] + c[5] + c[8] + c[11]) / 4f;
            // Size is half the distance from corner 0 to corner 2, the diagonal. For a unit square
            // that is about 0.707.
            float size = (float) Math.sqrt((c[6] - c[0]) * (c[6] - c[0])
                    + (c[7] - c[1]) * (c[7] - c[1]) + (c[8] - c[2]) * (c[8] - c[2])) / 2f;
            sprite(x, y, z, size, rgb, alpha * 0.6f, GLOW);
        }
    }

    /** An Out that draws everything it receives dy higher. */
    static Out raised(Out out, float dy) {
        return new Out() {
            public void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape) {
                out.sprite(x, y + dy, z, size, rgb, alpha, shape);
            }
            public void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape, float rot) {
                out.sprite(x, y + dy, z, size, rgb, alpha, shape, rot);
            }
            public void beam(float x1, float y1, float z1, float x2, float y2, float z2, float width,
                             int rgb, float alpha) {
                out.beam(x1, y1 + dy, z1, x2, y2 + dy, z2, width, rgb, alpha);
            }
            public void panel(float x, float y, float z, float w, float h, float nx, float nz,
                              int cell, int rgb, float alpha) {
                out.panel(x, y + dy, z, w, h, nx, nz, cell, rgb, alpha);
            }
            public void quad(float[] c, int cell, int rgb, float alpha) {
                // The array is copied so the caller's corners are not shifted. Only the y slots
                // (1, 4, 7, 10) get dy added.
                float[] q = c.clone();
                for (int i = 1; i < q.length; i += 3) q[i] += dy;
                out.quad(q, cell, rgb, alpha);
            }
        };
    }

    public static final int GLOW = 0, STAR = 1, DISC = 2, HEART = 3, LEAF = 4, HALO = 5,
            SMOKE = 6, FEATHER = 7, PETAL = 8, SHARD = 9, FLAME = 10, SPARKLE = 11,
            TAIJI = 12, KOI = 13, BLADE = 14, LANTERN = 15, GEAR = 16, LILY = 17,
            DIAL = 18, PIXEL = 19, SLASH = 20, GHOST = 21, BURST = 22, CRACKS = 23, TOMB = 24,
            COIN = 25, BIRD_WING = 26, MOON = 27, SNOOZE = 28, LUCKY_BLOCK = 29, LUCKY_MARKS = 30;

    // Shape-id flags, OR-ed over a particle's shape. <shape & 0xFF> names the
    // subject, the flags only steer how the plate is oriented.
    /** Keeps the plate from being stood upright. */
    public static final int FLAT = 0x100;
    /** Keeps the plate from being laid flat. */
    public static final int UPRIGHT = 0x200;
    /** Turns the plate toward the viewer; also keeps it from being laid flat. */
    public static final int FACING = 0x400;

    /** Sprite atlas layout and the cells used by name. */
    public static final int ATLAS_CELL = 256, ATLAS_COLUMNS = 8, ATLAS_ROWS = 8,
            CELL_CURTAIN = 5, CELL_GLYPH = 8, CELL_WING = 29, CELL_RIBBON = 30;
    public static final String GLYPHS = "0123457\uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff97\uff9c";

    /**
     * The atlas cell for a shape's low byte; 0 for shapes without art.
     */
    public static int cell(int shape) {
        // Only the low byte selects the cell, so the FLAT, UPRIGHT and FACING flags do not change
        // the art. DISC and GLOW have no case and map to cell 0.
        switch (shape & 0xFF) {
            case STAR:       return 1;
            case HEART:      return 3;
            case LEAF:       return 4;
            case HALO:       return 6;
            case SMOKE:      return 7;
            case FEATHER:    return 24;
            case PETAL:      return 25;
            case SHARD:      return 26;
            case FLAME:      return 27;
            case SPARKLE:    return 28;
            case TAIJI:      return 31;
            case KOI:        return 32;
            case BLADE:      return 33;
            case LANTERN:    return 34;
            case GEAR:       return 35;
            case LILY:       return 36;
            case DIAL:       return 37;
            case PIXEL:      return 38;
            case SLASH:      return 39;
            case GHOST:      return 40;
            case BURST:      return 41;
            case CRACKS:     return 42;
            case TOMB:       return 43;
            case COIN:       return 44;
            case BIRD_WING:  return 45;
            case MOON:       return 46;
            case SNOOZE:     return 47;
            case LUCKY_BLOCK:return 48;
            case LUCKY_MARKS:return 49;
            default:         return 0;
        }
    }

    /**
     * DISC shapes are never stood upright, whatever their flags.
     */
    public static boolean upright(int shape) { return (shape & FLAT) == 0 && (shape & 0xFF) != DISC; }
    /**
     * HEART shapes are never laid flat, and neither is anything carrying UPRIGHT or FACING.
     */
    public static boolean flat(int shape) { return (shape & (UPRIGHT | FACING)) == 0 && (shape & 0xFF) != HEART; }
    public static boolean facing(int shape) { return (shape & FACING) != 0; }

    /** The preset for an aura id, or null for an unknown id. */
    public static Kind kind(String id) {
        // Matches exact lowercase ids. Some ids differ from the enum name: "heartbeat" maps to
        // HEART and "raincloud" maps to RAIN.
        return switch (id) {
            case "orbit" -> Kind.ORBIT;
            case "ember" -> Kind.EMBER;
            case "frost" -> Kind.FROST;
            case "void" -> Kind.VOID;
            case "storm" -> Kind.STORM;
            case "matrix" -> Kind.MATRIX;
            case "inferno" -> Kind.INFERNO;
            case "bloom" -> Kind.BLOOM;
            case "heartbeat" -> Kind.HEART;
            case "aurora" -> Kind.AURORA;
            case "hologram" -> Kind.HOLOGRAM;
            case "festive" -> Kind.FESTIVE;
            case "seraph" -> Kind.SERAPH;
            case "sakura" -> Kind.SAKURA;
            case "galaxy" -> Kind.GALAXY;
            case "crystal" -> Kind.CRYSTAL;
            case "soul" -> Kind.SOUL;
            case "butterfly" -> Kind.BUTTERFLY;
            case "bass" -> Kind.BASS;
            case "firework" -> Kind.FIREWORK;
            case "dragon" -> Kind.DRAGON;
            case "ribbon" -> Kind.RIBBON;
            case "raincloud" -> Kind.RAIN;
            case "koi" -> Kind.KOI;
            case "blades" -> Kind.BLADES;
            case "lantern" -> Kind.LANTERN;
            case "chrono" -> Kind.CHRONO;
            case "pyjama" -> Kind.PYJAMA;
            case "lucky" -> Kind.LUCKY;
            default -> null;
        };
    }

    /** The two ends of a preset's own colour gradient. */
    private static int[] defaults(Kind kind) {
        return switch (kind) {
            case ORBIT -> new int[]{8177919, 11828479};
            case EMBER -> new int[]{16765803, 16730652};
            case FROST -> new int[]{14677247, 8177919};
            case VOID -> new int[]{8006655, 16735472};
            case STORM -> new int[]{16769357, 7333631};
            case MATRIX -> new int[]{14221280, 2086490};
            case INFERNO -> new int[]{16774064, 15217164};
            case BLOOM -> new int[]{10216299, 16752335};
            case HEART -> new int[]{16752335, 16723285};
            case AURORA -> new int[]{6094749, 11828479};
            case HOLOGRAM -> new int[]{4190463, 9067775};
            case FESTIVE -> new int[]{16726843, 3920239};
            case SERAPH -> new int[]{16774358, 16761405};
            case SAKURA -> new int[]{16770030, 16740264};
            case GALAXY -> new int[]{12904191, 10898943};
            case CRYSTAL -> new int[]{15983359, 9717759};
            case SOUL -> new int[]{14090233, 2077649};
            case BUTTERFLY -> new int[]{9435135, 11824383};
            case BASS -> new int[]{4190463, 16728024};
            case FIREWORK -> new int[]{16769402, 16731501};
            case DRAGON -> new int[]{16774886, 8019199};
            case RIBBON -> new int[]{16754406, 8097023};
            case RAIN -> new int[]{12575743, 6061311};
            case KOI -> new int[]{16742958, 16774378};
            case BLADES -> new int[]{15398655, 5941503};
            case LANTERN -> new int[]{16765562, 16742958};
            case CHRONO -> new int[]{16769955, 5101823};
            case PYJAMA -> new int[]{16771496, 8162559};
            case LUCKY -> new int[]{16765503, 13218047};
        };
    }

    /** The glow colour of an aura id, or -1 for an unknown or null id. */
    public static int glowColor(String auraId, Settings s, float time) {
        // A null Settings is treated as DEFAULT. The sample sits at gradient position 0.5 with hue
        // seed 0.3.
        Kind k = auraId == null ? null : kind(auraId);
        return k == null ? -1 : color(k, s == null ? Settings.DEFAULT : s, 0.5f, 0.3f, time);
    }

    private static int color(Kind kind, Settings s, float f, float hueSeed, float time) {
        return color(defaults(kind), s, f, hueSeed, time);
    }

    /**
     * A colour at position f along the gradient: the hue cycle for RAINBOW, a
     * whitened palette or custom tint, or the preset's own gradient.
     */
    public static int color(int[] defaults, Settings s, float f, float hueSeed, float time) {
        // The hue drifts 0.08 per second, so it completes one full cycle every 12.5 seconds. The
        // hue seed spreads particles apart by 0.37 of a turn per seed unit.
        if (s.color() == RAINBOW) {
            return hsv((hueSeed * 0.37f + time * 0.08f) % 1f, 0.75f, 1f);
        }
        if (isCustom(s.color())) {
            int base = s.color() & 0x00FFFFFF;
            // At f = 1 the result is the pure tint. At f = 0 it is the tint blended 45% toward
            // white.
            return mix(base, mix(base, 0xFFFFFF, 0.45f), 1f - f);
        }
        // Ids 1-9 index PALETTE. The constructor has already mapped anything outside 0-RAINBOW to
        // 0, so this index stays in range.
        if (s.color() > 0) {
            int base = PALETTE[s.color() - 1];
            return mix(base, mix(base, 0xFFFFFF, 0.45f), 1f - f);
        }
        // Id 0 uses the preset's own two-colour gradient.
        return mix(defaults[0], defaults[1], f);
    }

    /** Linear blend of two RGB colours, t clamped to 0-1. */
    public static int mix(int a, int b, float t) {
        // Channels blend independently. Example: mix(0xFF0000, 0x0000FF, 0.5f) gives 0x800080.
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round((a >> 16 & 0xFF) * (1f - t) + (b >> 16 & 0xFF) * t);
        int g = Math.round((a >> 8 & 0xFF) * (1f - t) + (b >> 8 & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1f - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    /** HSV (each 0-1) to packed RGB. */
    public static int hsv(float h, float s, float v) {
        float c = v * s;
        // Example: h = 0.5 with s = v = 1 lands in sector 3 with x = 1, giving 0x00FFFF.
        float x = c * (1f - Math.abs(h * 6f % 2f - 1f));
        float m = v - c;
        // The "% 6" folds h = 1 back onto sector 0, so a hue of exactly 1 equals red, as a hue of
        // 0 does.
        int sector = (int) (h * 6f) % 6;
        float r, g, b;
        switch (sector) {
            case 0 -> { r = c; g = x; b = 0f; }
            case 1 -> { r = x; g = c; b = 0f; }
            case 2 -> { r = 0f; g = c; b = x; }
            case 3 -> { r = 0f; g = x; b = c; }
            case 4 -> { r = x; g = 0f; b = c; }
            default -> { r = c; g = 0f; b = x; }
        }
        return Math.round((r + m) * 255f) << 16 | Math.round((g + m) * 255f) << 8 | Math.round((b + m) * 255f);
    }

    public static int accent(Kind kind, Settings s) {
        // Samples the gradient at 0.3 with time 0, so under RAINBOW this colour never animates.
        return color(kind, s, 0.3f, 0f, 0f);
    }

    private static final class P {
        double x, y, z;
        float vx, vy, vz;
        float age, life, size;
        float seed;
        int shape;
        float rot, spin;
        int tint;
    }

    /**
     * A short-lived arc between two angle/height points.
     */
    private static final class Arc {
        float a1, h1, a2, h2, age, life;
        long seed;
    }

    private static float sin(float a) { return (float) Math.sin(a); }
    private static float cos(float a) { return (float) Math.cos(a); }

    public static final class Emitter {
        /**
         * Expired rockets and drops, burst or splashed once the particle pass
         * is done.
         */
        private final List<P> bursts = new ArrayList<>();
        private final Kind kind;
        private final List<P> particles = new ArrayList<>();
        private final List<Arc> arcs = new ArrayList<>();
        private final Random random = new Random();
        private float time, ground, emitDebt, arcDebt;
        private int emitted;
        private long lastNanos;
        private static final float RAIN_STEP = 0.095f;

        public Emitter(Kind kind) {
            this.kind = kind;
        }

        public Kind kind() {
            return kind;
        }

        /**
         * Seconds since the previous tick, capped at 0.1; 0 on the first call.
         */
        public float tick(long nanos) {
            // The first call returns 0 and only records the clock. A backwards clock also yields
            // 0. Gaps longer than 0.1 s are capped at 0.1 so that a stall does not make particles
            // jump.
            float dt = lastNanos == 0L ? 0f : Math.min(0.1f, Math.max(0f, (nanos - lastNanos) / 1_000_000_000f));
            lastNanos = nanos;
            return dt;
        }

        /**
         * The timestamp passed to the last tick, 0 before the first.
         */
        public long lastNanos() { return lastNanos; }

        /**
         * Ground height relative to the anchor. KOI spawns nothing while it is NaN.
         */
        public void ground(float relative) { ground = relative; }

        /** Step the simulation; px/py/pz is the anchor. */
        public void update(float dt, Settings s, double px, double py, double pz) {
            // Speed scales simulated time itself. At speed 2, a 0.05 s frame advances everything
            // by 0.1.
            float t = dt * s.speed();
            // The clock still advances when t is 0, and ages nothing until the next positive step.
            time += t;
            if (t <= 0f) {
                return;
            }
            switch (kind) {
                case ORBIT -> emitOrbit(t, s, px, py, pz);
                case EMBER -> emitEmber(t, s, px, py, pz);
                case FROST -> emitFrost(t, s, px, py, pz);
                case VOID -> emitVoid(t, s, px, py, pz);
                case STORM -> emitStorm(t, s, px, py, pz);
                case MATRIX -> updateRain(t, s);
                case INFERNO -> emitInferno(t, s, px, py, pz);
                case BLOOM -> emitBloom(t, s, px, py, pz);
                case HEART -> emitHearts(t, s, px, py, pz);
                case AURORA -> emitAurora(t, s, px, py, pz);
                case HOLOGRAM -> emitHologram(t, s, px, py, pz);
                case FESTIVE -> emitFestive(t, s, px, py, pz);
                case SERAPH -> emitSeraph(t, s, px, py, pz);
                case SAKURA -> emitSakura(t, s, px, py, pz);
                case GALAXY -> emitGalaxy(t, s, px, py, pz);
                case CRYSTAL -> emitCrystal(t, s, px, py, pz);
                case SOUL -> emitSoul(t, s, px, py, pz);
                case BUTTERFLY -> emitButterflies(t, s, px, py, pz);
                case BASS -> updateBass(t, s, px, py, pz);
                case FIREWORK -> emitFireworks(t, s, px, py, pz);
                case DRAGON -> emitDragon(t, s, px, py, pz);
                case RIBBON -> emitRibbons(t, s, px, py, pz);
                case RAIN -> emitRain(t, s, px, py, pz);
                case KOI -> {
                    // While ground is NaN, KOI spawns nothing. Otherwise sparkles land just above
                    // ground. The sqrt gives them an even spread over the disc.
                    for (int k = Float.isNaN(ground) ? 0 : count(t, 6f * s.density(), 0); k > 0; k--) {
                        float a = rnd(0, TAU), r = (float) Math.sqrt(random.nextFloat()) * 1.2f * s.size();
                        spawn(px + Math.cos(a) * r, py + ground + 0.07, pz + Math.sin(a) * r,
                                rnd(0.6f, 1f), rnd(0.03f, 0.05f) * s.size(), SPARKLE);
                    }
                }
                case BLADES -> updateBlades(t, s, px, py, pz);
                case LANTERN -> emitLanterns(t, s, px, py, pz);
                case CHRONO -> emitChrono(t, s, px, py, pz);
                case PYJAMA -> emitPyjama(t, s, px, py, pz);
                case LUCKY -> emitLucky(t, s, px, py, pz);
            }
            // Age and move the particles. Expired shapes 1000 (rockets) and
            // 1007 (drops) are collected and burst or splashed after the pass.
            for (int i = particles.size() - 1; i >= 0; i--) {
                P p = particles.get(i);
                if ((p.age += t) >= p.life) {
                    particles.remove(i);
                    // Expired rockets (1000) and drops (1007) are deferred, not handled in place.
                    // burst and splash may add particles, which would disturb this loop.
                    if (p.shape == 1000 || p.shape == 1007) bursts.add(p);
                } else {
                    move(p, t, s, px, py, pz);
                }
            }
            // Runs only after every particle has moved. The list is cleared afterwards, so each
            // one bursts or splashes exactly once.
            for (P p : bursts) {
                if (p.shape == 1000) burst(p, s);
                else splash(p, s);
            }
            bursts.clear();
            for (int i = arcs.size() - 1; i >= 0; i--) {
                Arc a = arcs.get(i);
                if ((a.age += t) >= a.life) {
                    arcs.remove(i);
                }
            }
        }

        private void add(P p) {
            // At the cap the oldest particle, index 0, is evicted. The list therefore never
            // exceeds MAX_PARTICLES.
            if (particles.size() >= MAX_PARTICLES) {
                particles.remove(0);
            }
            // The seed is assigned here, so any value set before add() is overwritten.
            p.seed = random.nextFloat();
            emitted++;
            particles.add(p);
        }

        /** Particles due this step at <perSecond>, scaled by particleScale, carrying the fraction. */
        private int count(float t, float perSecond) {
            // The fractional remainder carries over between steps, so low rates still emit.
            // Example: 42 per second over 0.05 s gives 2.1, so 2 are emitted and 0.1 carries over.
            // Every preset on this emitter shares this single debt.
            emitDebt += t * perSecond * particleScale;
            int n = (int) emitDebt;
            emitDebt -= n;
            return n;
        }

        private float rnd(float min, float max) {
            return min + random.nextFloat() * (max - min);
        }

        // ---- Orbit: sparks shed from the orbiting stars ---------------
        private void emitOrbit(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 18f * s.density());
            for (int k = 0; k < n; k++) {
                // Each spark starts at a random star: one of three rings and one of the per-ring
                // orbs, at the current time.
                float[] at = orbitStar(random.nextInt(3), random.nextInt(orbsPerRing(s)), s, time);
                P p = new P();
                p.x = px + at[0];
                p.y = py + at[1];
                p.z = pz + at[2];
                p.vx = rnd(-0.15f, 0.15f);
                p.vy = rnd(-0.05f, 0.2f);
                p.vz = rnd(-0.15f, 0.15f);
                p.life = rnd(0.6f, 1f);
                p.size = rnd(0.035f, 0.06f) * s.size();
                p.shape = STAR;
                add(p);
            }
        }

        // ---- Ember: rising sparks on a swirling orbit -----------------
        private void emitEmber(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 42f * s.density());
            for (int k = 0; k < n; k++) {
                // emitted alternates between 0 and 1, which yields two streams half a turn apart,
                // each jittered by up to 0.25 rad.
                float a = time * 2.4f + (emitted % 2) * 3.1415927f + rnd(-0.25f, 0.25f);
                float r = 0.42f * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.y = py + 0.05;
                p.z = pz + Math.sin(a) * r;
                // The horizontal velocity is tangent to the circle at angle a, which sets the
                // swirl.
                p.vx = -sin(a) * 0.5f;
                p.vy = rnd(0.7f, 1.05f);
                p.vz = cos(a) * 0.5f;
                p.life = rnd(1.3f, 1.9f);
                p.size = rnd(0.12f, 0.18f) * s.size();
                p.shape = GLOW;
                add(p);
            }
        }
    }
}
