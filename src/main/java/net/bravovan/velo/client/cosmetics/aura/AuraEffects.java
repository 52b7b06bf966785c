/*
 * Simulates and draws the particle auras shown around a player. A caller gets a Kind from kind(id)
 * and keeps one Emitter per aura. Each frame, tick(nanos) turns a clock into a capped step and
 * update(dt, settings, anchor) spawns, ages and moves particles. draw then reads that state and
 * sends sprites, beams, panels and quads to an Out, in coordinates relative to the anchor.
 * Settings clamp size, speed, density and a colour id, and round-trip through a semicolon text
 * form; color, mix and hsv turn a colour id, a gradient position and time into packed RGB.
 */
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
        /**
         * The neutral settings: unit size, speed and density with colour id 0, so the preset keeps
         * its own gradient. decode also returns this instance whenever its input cannot be read.
         */
        public static final Settings DEFAULT = new Settings(1f, 1f, 1f, 0);

        /**
         * Every field is normalised here, so any Settings instance, including one built by decode,
         * holds size in 0.5-1.6, speed in 0.25-2.5, density in 0.25-2 and a valid colour id. A
         * non-finite number falls back to 1, not to a bound. For colour, any int with bit 24 set
         * is treated as custom, so -1 becomes CUSTOM | 0xFFFFFF. Otherwise 0 through RAINBOW are
         * kept, and anything else becomes 0, including a bare RGB such as 0x00FFFFFF that lacks
         * the CUSTOM flag.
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

        /**
         * Math.min then Math.max pins a finite value into [min, max], so speed 3.0 becomes 2.5 and
         * density 0.1 becomes 0.25. NaN and infinities fail isFinite and take the fallback
         * instead, because Math.max and Math.min would pass NaN straight through.
         */
        private static float clamp(float v, float min, float max, float fallback) {
            return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
        }

        /** Semicolon-separated: size, speed and density in percent, then the raw colour. */
        public String encode() {
            // Size 1.25, speed 1, density 0.5 and custom white encode as 125;100;50;33554431, the
            // last being CUSTOM | 0xFFFFFF written as a decimal int. Rounding to whole percent
            // means a value such as 1.234 comes back from decode as 1.23.
            return Math.round(size * 100) + ";" + Math.round(speed * 100) + ";"
                    + Math.round(density * 100) + ";" + color;
        }

        /**
         * Reads four integers at parts[from] through parts[from + 3] and divides the first three
         * by 100, undoing encode for a string split on semicolons. The constructor clamps the
         * results again, so 900 for size becomes 1.6 rather than 9.
         */
        public static Settings decode(String[] parts, int from) {
            try {
                return new Settings(
                        Integer.parseInt(parts[from]) / 100f,
                        Integer.parseInt(parts[from + 1]) / 100f,
                        Integer.parseInt(parts[from + 2]) / 100f,
                        Integer.parseInt(parts[from + 3]));
            } catch (RuntimeException e) {
                // Catching RuntimeException covers a malformed number, an array too short to reach
                // from + 3, and a null array, so a bad record yields the neutral settings instead
                // of an exception.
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
        return kind == Kind.PYJAMA ? 0.35f : 0f;
    }

    // Fixed tint palette. A colour id of 1-9 picks PALETTE[id - 1]; 0 keeps
    // the aura's own colours.
    public static final int[] PALETTE = {
            0xFF4D4D, 0xFF8A1F, 0xFFD84D, 0x5CFF7A, 0x3FF0FF,
            0x4D7CFF, 0xA65CFF, 0xFF4FD8, 0xF4F6FF
    };
    /**
     * Names line up with PALETTE by index, so PALETTE_NAMES[id - 1] labels colour ids 1 to 9.
     */
    public static final String[] PALETTE_NAMES = {
            "Red", "Orange", "Gold", "Green", "Cyan", "Blue", "Purple", "Pink", "White"
    };
    /** The hue-cycle id, one past the palette. */
    public static final int RAINBOW = PALETTE.length + 1;
    /** Set in the colour id's high byte: the low twenty-four bits are an RGB. */
    public static final int CUSTOM = 0x01000000;

    /**
     * The top byte is discarded and bit 24 set, so custom(0x12345678) gives 0x01345678 and
     * custom(0) gives 0x01000000, which is custom black and not the preset default.
     */
    public static int custom(int rgb) { return CUSTOM | (rgb & 0x00FFFFFF); }
    /**
     * Only bit 24 is tested, which is why the Settings constructor treats any int with that bit
     * set, many negative ints included, as a custom colour.
     */
    public static boolean isCustom(int color) { return (color & CUSTOM) != 0; }
    /**
     * Returns -1 for ids without one fixed RGB: 0, which uses the preset's gradient, and RAINBOW,
     * whose colour moves with time. Ids 1 to 9 index PALETTE from zero.
     */
    public static int rgbOf(int color) {
        if (isCustom(color)) return color & 0x00FFFFFF;
        return color >= 1 && color <= PALETTE.length ? PALETTE[color - 1] : -1;
    }

    // Scales every emission rate; 1.0 leaves the presets alone.
    public static float particleScale = 1f;

    /** Live particle cap per emitter; the oldest is dropped beyond it. */
    private static final int MAX_PARTICLES = 340;
    /**
     * A full turn in radians as a float, used for random angles drawn with rnd.
     */
    private static final float TAU = 6.2831855f;

    /**
     * Collects what the emitter produced: sprite a camera-facing plate, beam a
     * stretched line between two points, panel a plate with the facing nx/nz.
     */
    public interface Out {
        /**
         * rgb is a packed 0xRRGGBB int with no alpha byte, and alpha is passed separately. shape
         * holds a shape id in its low byte, optionally with FLAT, UPRIGHT or FACING or-ed in;
         * cell(shape) gives its atlas cell.
         */
        void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape);
        /**
         * width is the thickness of the stretched line between the two end points.
         */
        void beam(float x1, float y1, float z1, float x2, float y2, float z2, float width,
                  int rgb, float alpha);
        /**
         * w and h are the plate's size, (nx, nz) its horizontal facing normal, and cell the atlas
         * cell to show, such as CELL_CURTAIN or CELL_GLYPH plus an index.
         */
        void panel(float x, float y, float z, float w, float h, float nx, float nz,
                   int cell, int rgb, float alpha);

        /**
         * A sprite turned by rot. The default ignores the rotation.
         */
        default void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape, float rot) {
            // An Out that does not override this overload draws rotated shapes, such as sakura
            // petals or lantern bodies, at a fixed angle.
            sprite(x, y, z, size, rgb, alpha, shape);
        }

        /**
         * A quad of four corners in world space, three floats each. The
         * default draws a faded glow sprite at its centre instead.
         */
        default void quad(float[] c, int cell, int rgb, float alpha) {
            // Averages the four corners to find the centre of the fallback glow.
            float x = (c[0] + c[3] + c[6] + c[9]) / 4f;
            float y = (c[1] + c[4] + c[7] + c[10]) / 4f;
            float z = (c[2] + c[5] + c[8] + c[11]) / 4f;
            // Uses half the distance from corner 0 to corner 2, which are diagonal in the corner
            // order the emitters pass. A butterfly wing with half-span 0.17 and half-length 0.18
            // gives sqrt(0.34^2 + 0.36^2) / 2, about 0.25.
            float size = (float) Math.sqrt((c[6] - c[0]) * (c[6] - c[0])
                    + (c[7] - c[1]) * (c[7] - c[1]) + (c[8] - c[2]) * (c[8] - c[2])) / 2f;
            // The fallback glow is dimmed to 60 percent of the requested alpha.
            sprite(x, y, z, size, rgb, alpha * 0.6f, GLOW);
        }
    }

    /** An Out that draws everything it receives dy higher. */
    static Out raised(Out out, float dy) {
        // Wraps out so that every primitive, rotated sprites and quads included, reaches it
        // shifted up by dy. draw uses this to place the koi pond at the ground height instead of
        // the anchor height. Only y values change; x, z, facing normals and rotations pass through
        // unchanged.
        return new Out() {
            public void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape) {
                out.sprite(x, y + dy, z, size, rgb, alpha, shape);
            }
            // This override is needed: the interface default would call the unrotated sprite above
            // and lose rot before it reached out.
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
                // The corners are copied so that shifting them leaves the caller's array
                // unchanged.
                float[] q = c.clone();
                // Indices 1, 4, 7 and 10 are the y values of the four corners.
                for (int i = 1; i < q.length; i += 3) q[i] += dy;
                // Forwarding to out.quad keeps the wrapped Out's own quad drawing instead of
                // falling back to the default glow.
                out.quad(q, cell, rgb, alpha);
            }
        };
    }

    /**
     * Shape ids carried in the low byte of a sprite's shape argument. Particles may also hold role
     * values of 1000 and up in P.shape; the emitter's draw code turns those into ordinary shapes
     * before calling Out.
     */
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
    /**
     * Matrix and hologram panels draw atlas cell CELL_GLYPH plus an index taken modulo this
     * string's length, so the glyph cells run from cell 8, one per character.
     */
    public static final String GLYPHS = "0123457\uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff97\uff9c";

    /**
     * The atlas cell for a shape's low byte; 0 for shapes without art.
     */
    public static int cell(int shape) {
        // Only the low byte is switched on, so flag bits never change the cell: 0x105, FLAT with
        // HALO, still maps to cell 6. GLOW, DISC and any id not listed return 0.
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
     * A plate may be stood upright unless FLAT is set or the shape is DISC. A bare id such as GLOW
     * passes both this test and flat, and the flags narrow it: 261 (FLAT | HALO) is flat only, and
     * 527 (UPRIGHT | LANTERN) is upright only.
     */
    public static boolean upright(int shape) { return (shape & FLAT) == 0 && (shape & 0xFF) != DISC; }
    /**
     * HEART is never laid flat, with or without flags, because of the explicit check on its id.
     */
    public static boolean flat(int shape) { return (shape & (UPRIGHT | FACING)) == 0 && (shape & 0xFF) != HEART; }
    /**
     * FACING is tested on its own; facing plates also fail the flat test above.
     */
    public static boolean facing(int shape) { return (shape & FACING) != 0; }

    /** The preset for an aura id, or null for an unknown id. */
    public static Kind kind(String id) {
        // Maps text ids to presets. All but two match the lower-case enum name; heartbeat maps to
        // HEART and raincloud to RAIN. A switch on a null String throws NullPointerException,
        // which is why glowColor checks for null before calling this.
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
        // Returns a fresh two-element array of packed RGB ints on each call: index 0 is the
        // gradient at f = 0 and index 1 at f = 1. The switch has no default, so a Kind added
        // without a case here fails to compile.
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
        // The null check has to come first because kind(String) cannot take null. Null settings
        // count as DEFAULT, and the sample is taken mid-gradient, f = 0.5, with hue seed 0.3 for
        // rainbow.
        Kind k = auraId == null ? null : kind(auraId);
        return k == null ? -1 : color(k, s == null ? Settings.DEFAULT : s, 0.5f, 0.3f, time);
    }

    private static int color(Kind kind, Settings s, float f, float hueSeed, float time) {
        // Looks up the preset's two gradient ends and defers to the public overload.
        return color(defaults(kind), s, f, hueSeed, time);
    }

    /**
     * A colour at position f along the gradient: the hue cycle for RAINBOW, a
     * whitened palette or custom tint, or the preset's own gradient.
     */
    public static int color(int[] defaults, Settings s, float f, float hueSeed, float time) {
        // Rainbow ignores f and the preset. The hue advances 0.08 per second of the given time, a
        // full cycle every 12.5 s, and is offset by 0.37 times the seed; seed 0.3 at time 0 gives
        // hue 0.111.
        if (s.color() == RAINBOW) {
            return hsv((hueSeed * 0.37f + time * 0.08f) % 1f, 0.75f, 1f);
        }
        // A custom tint replaces the preset gradient with a single hue. f = 1 gives the base
        // colour and f = 0 gives it moved 45 percent toward white, so samples across the gradient
        // are lighter or deeper versions of one colour.
        if (isCustom(s.color())) {
            int base = s.color() & 0x00FFFFFF;
            return mix(base, mix(base, 0xFFFFFF, 0.45f), 1f - f);
        }
        // This branch is only reached for ids 1 to 9, since the constructor keeps ids within 0 to
        // RAINBOW and RAINBOW returned above, so PALETTE[id - 1] is in range. Palette 1, 0xFF4D4D,
        // at f = 0 gives 0xFF9D9D.
        if (s.color() > 0) {
            int base = PALETTE[s.color() - 1];
            return mix(base, mix(base, 0xFFFFFF, 0.45f), 1f - f);
        }
        // Preset gradient: f = 0 is defaults[0] and f = 1 is defaults[1]. mix clamps f, so callers
        // may pass values outside 0 to 1.
        return mix(defaults[0], defaults[1], f);
    }

    /** Linear blend of two RGB colours, t clamped to 0-1. */
    public static int mix(int a, int b, float t) {
        // Clamping t means an out-of-range position returns an end colour instead of pushing a
        // channel past 255.
        t = Math.max(0f, Math.min(1f, t));
        // Each channel is blended and rounded on its own: mix(0xFF0000, 0x0000FF, 0.5) gives
        // 0x800080, since 127.5 rounds up to 128.
        int r = Math.round((a >> 16 & 0xFF) * (1f - t) + (b >> 16 & 0xFF) * t);
        int g = Math.round((a >> 8 & 0xFF) * (1f - t) + (b >> 8 & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1f - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    /** HSV (each 0-1) to packed RGB. */
    public static int hsv(float h, float s, float v) {
        // The usual chroma, second-component and offset conversion: c = v * s, x comes from the
        // position within the 60-degree sector, and m lifts all channels. For h = 0.5, s = 1, v =
        // 1: c = 1, x = 1, sector 3, which gives r = 0, g = 1, b = 1, that is 0x00FFFF.
        float c = v * s;
        float x = c * (1f - Math.abs(h * 6f % 2f - 1f));
        float m = v - c;
        // h = 1 gives sector 6, which % 6 folds back to 0, the same colour as h = 0.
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
        // Time and hue seed are both 0, so under RAINBOW the accent is the fixed colour hsv(0,
        // 0.75, 1) = 0xFF4040 and does not cycle. Otherwise it samples 30 percent along the preset
        // or tint gradient.
        return color(kind, s, 0.3f, 0f, 0f);
    }

    /**
     * One simulated particle. Positions are absolute doubles in the same space as the anchor
     * passed to update, and draw subtracts the anchor before output. age counts up to life, when
     * update removes the particle. seed is set by add to a value in [0, 1) and staggers wobble
     * phases and colours. shape holds an Out shape id or a role of 1000 and up. tint holds an RGB
     * for firework sparks but an index for crystal, butterfly and dragon particles, and rot holds
     * a ribbon position for ribbon sparks.
     */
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
        /**
         * a1 and a2 are angles around the anchor in radians and h1 and h2 heights above it;
         * drawStorm places both ends on one radius. seed fixes the bolt's jitter and its colour
         * choice.
         */
        float a1, h1, a2, h2, age, life;
        long seed;
    }

    /**
     * Float wrappers over Math.sin and Math.cos, which keep the many float expressions below free
     * of casts.
     */
    private static float sin(float a) { return (float) Math.sin(a); }
    private static float cos(float a) { return (float) Math.cos(a); }

    /**
     * Holds one aura's live state: its particles, arcs, matrix columns, equalizer bars, spawn
     * debts and clock all belong to this instance. The kind is fixed at construction, so switching
     * presets needs a new Emitter. update advances the state by one step, and draw only reads it;
     * tick turns a nanosecond clock into the capped step that update takes.
     */
    public static final class Emitter {
        /**
         * Expired rockets and drops, burst or splashed once the particle pass
         * is done.
         */
        private final List<P> bursts = new ArrayList<>();
        private final Kind kind;
        /**
         * Kept oldest first: add appends and update removes in place without reordering, so index
         * 0 is always the oldest live particle, the one add discards at the cap.
         */
        private final List<P> particles = new ArrayList<>();
        /**
         * Only STORM adds arcs. They age in update and are drawn by drawStorm.
         */
        private final List<Arc> arcs = new ArrayList<>();
        /**
         * Unseeded, so particle layouts differ per emitter and per run. Parts of the look that
         * must hold steady across frames use the static hash or Randoms seeded from arc or strike
         * numbers instead.
         */
        private final Random random = new Random();
        /**
         * time is the emitter's own clock, the sum of speed-scaled steps, and drives every
         * animation. ground starts at 0 until ground() sets it, and a NaN ground hides the koi
         * pond and the dragon discs. emitDebt and arcDebt carry fractional spawn counts between
         * steps.
         */
        private float time, ground, emitDebt, arcDebt;
        /**
         * Counts every particle ever added. EMBER uses its parity to alternate between two
         * opposite streams.
         */
        private int emitted;
        /**
         * 0 means tick has not run yet.
         */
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
            // A first call, a clock that goes backwards and a long pause all give a bounded step:
            // 0, 0 and at most 0.1 s respectively. A 16.7 ms frame gives 0.0167. Because 0 marks
            // the first call, passing nanos = 0 also makes the next call return 0.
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
            // Speed scales the step rather than the rates, so speed 2 with dt 0.05 advances
            // spawning, aging and every animation clock by 0.1. The 0.1 cap from tick times the
            // 2.5 maximum speed bounds a step at 0.25 s when dt comes from tick.
            float t = dt * s.speed();
            time += t;
            // A zero step returns before spawning or aging, so a paused frame leaves particles and
            // spawn debts as they were.
            if (t <= 0f) {
                return;
            }
            // Each preset first spawns new particles or updates its own state, such as matrix
            // columns, equalizer bars or blade strikes, for this step.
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
                    // KOI sparkles sit on the pond surface, ground plus 0.07 above the anchor. A
                    // NaN ground makes the loop run zero times. The square root of a uniform
                    // number spreads them evenly over a disc of radius 1.2 times size instead of
                    // bunching them at the centre.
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
                // Walking backwards lets remove(i) take out an element without skipping the one
                // after it. A particle that expires is removed before it would move again.
                P p = particles.get(i);
                if ((p.age += t) >= p.life) {
                    particles.remove(i);
                    // Rockets (1000) and rain drops (1007) are set aside here rather than handled
                    // at once, because burst and splash call spawn, which appends to the list
                    // being walked and may trim its head.
                    if (p.shape == 1000 || p.shape == 1007) bursts.add(p);
                } else {
                    move(p, t, s, px, py, pz);
                }
            }
            // Particles spawned here start at age 0 and do not move until the next update.
            for (P p : bursts) {
                if (p.shape == 1000) burst(p, s);
                else splash(p, s);
            }
            // Clearing keeps the reused list empty between steps.
            bursts.clear();
            // Arcs only age; their shape is rebuilt from age in drawStorm.
            for (int i = arcs.size() - 1; i >= 0; i--) {
                Arc a = arcs.get(i);
                if ((a.age += t) >= a.life) {
                    arcs.remove(i);
                }
            }
        }

        private void add(P p) {
            // At MAX_PARTICLES the oldest particle is dropped to make room, so a dense preset
            // shortens the lives of its oldest particles instead of refusing new ones.
            if (particles.size() >= MAX_PARTICLES) {
                particles.remove(0);
            }
            // Every particle gets its seed here, a value in [0, 1).
            p.seed = random.nextFloat();
            emitted++;
            particles.add(p);
        }

        /** Particles due this step at <perSecond>, scaled by particleScale, carrying the fraction. */
        private int count(float t, float perSecond) {
            // Turns a rate into a whole count and keeps the remainder. At 18 per second and 16.7
            // ms steps each step adds 0.3, so a particle comes out every third or fourth step.
            // particleScale 0 stops these emissions. This overload shares one debt across the
            // emitter; the three-argument one keeps a debt per spawn site.
            emitDebt += t * perSecond * particleScale;
            int n = (int) emitDebt;
            emitDebt -= n;
            return n;
        }

        private float rnd(float min, float max) {
            // Uniform in [min, max); with min greater than max the same formula gives a value
            // between them in reverse.
            return min + random.nextFloat() * (max - min);
        }

        // ---- Orbit: sparks shed from the orbiting stars ---------------
        private void emitOrbit(float t, Settings s, double px, double py, double pz) {
            // Sparks leave from the stars drawOrbit shows at this moment: orbitStar uses the same
            // ring formula, and the star index is drawn below orbsPerRing, so it names a star on
            // screen.
            int n = count(t, 18f * s.density());
            for (int k = 0; k < n; k++) {
                float[] at = orbitStar(random.nextInt(3), random.nextInt(orbsPerRing(s)), s, time);
                P p = new P();
                p.x = px + at[0];
                p.y = py + at[1];
                p.z = pz + at[2];
                // A small sideways drift and a mostly upward kick; move then damps the horizontal
                // part.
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
            // 42 per second at density 1.
            int n = count(t, 42f * s.density());
            for (int k = 0; k < n; k++) {
                // Two streams opposite each other: emitted's parity adds half a turn, the base
                // angle advances 2.4 rad per second, and up to 0.25 rad of scatter is added. The
                // velocity (-sin a, cos a) * 0.5 is tangent to the circle, so sparks leave
                // sideways before move swirls them.
                float a = time * 2.4f + (emitted % 2) * 3.1415927f + rnd(-0.25f, 0.25f);
                float r = 0.42f * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.y = py + 0.05;
                p.z = pz + Math.sin(a) * r;
                p.vx = -sin(a) * 0.5f;
                p.vy = rnd(0.7f, 1.05f);
                p.vz = cos(a) * 0.5f;
                p.life = rnd(1.3f, 1.9f);
                p.size = rnd(0.12f, 0.18f) * s.size();
                p.shape = GLOW;
                add(p);
            }
        }

        private void emitFrost(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 16f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                // The square root spreads spawn points evenly over a disc of radius 1.15 times
                // size.
                float r = (float) Math.sqrt(random.nextFloat()) * 1.15f * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                // Flakes start 2.5 to 2.85 above the anchor and fall 0.3 to 0.45 per second for 3
                // to 3.8 s, so each falls between 0.9 and 1.7 over its life.
                p.y = py + 2.5 + rnd(0, 0.35f);
                p.vy = -rnd(0.3f, 0.45f);
                p.life = rnd(3.0f, 3.8f);
                p.size = rnd(0.035f, 0.06f) * s.size();
                // 40 percent STAR (1), the rest GLOW (0).
                p.shape = random.nextFloat() < 0.40f ? 1 : 0;
                add(p);
            }
        }

        // --------------------------------------------------------------- Void

        private void emitVoid(float t, Settings s, double px, double py, double pz) {
            // Spawns on a ring of radius 1.7 times size at random heights; move then pulls each
            // one inward.
            int n = count(t, 22f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = 1.7f * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.15f, 1.8f);
                p.life = rnd(1.4f, 1.9f);
                p.size = rnd(0.07f, 0.11f) * s.size();
                p.shape = 0;
                add(p);
            }
        }

        // Storm

        private void emitStorm(float t, Settings s, double px, double py, double pz) {
            // fractional arcs carry over between frames
            arcDebt += t * 14f * s.density();
            // arcDebt is separate from emitDebt and is not multiplied by particleScale, so the arc
            // rate, 14 per second at density 1, ignores that global scale.
            while (arcDebt >= 1) {
                arcDebt -= 1;
                Arc arc = new Arc();
                arc.a1 = rnd(0, (float) (Math.PI * 2));
                arc.h1 = rnd(0.15f, 1.85f);
                // The far end lies 0.6 to 1.7 rad away, in either direction.
                arc.a2 = arc.a1 + (random.nextBoolean() ? 1 : -1) * rnd(0.6f, 1.7f);
                // Clamping keeps the striking end between 0.05 and 2.0 above the anchor even when
                // the random offset would go further.
                arc.h2 = Math.max(0.05f, Math.min(2.0f, arc.h1 + rnd(-0.7f, 0.7f)));
                arc.life = rnd(0.22f, 0.34f);
                arc.seed = random.nextLong();
                arcs.add(arc);
                // 0.42 times size is also drawStorm's node radius, so the four sparks start where
                // the bolt ends. They are pushed outward along the end angle and fall under
                // STORM's gravity in move.
                float r = 0.42f * s.size();
                for (int k = 0; k < 4; k++) {
                    P p = new P();
                    p.x = px + Math.cos(arc.a2) * r;
                    p.z = pz + Math.sin(arc.a2) * r;
                    p.y = py + arc.h2;
                    p.vx = rnd(-1.4f, 1.4f) + (float) Math.cos(arc.a2) * 0.8f;
                    p.vy = rnd(0.2f, 1.6f);
                    p.vz = rnd(-1.4f, 1.4f) + (float) Math.sin(arc.a2) * 0.8f;
                    p.life = rnd(0.3f, 0.55f);
                    p.size = rnd(0.05f, 0.08f) * s.size();
                    p.shape = 1;
                    add(p);
                }
            }
        }

        // -------------------------------------------------------------- Inferno

        private void emitInferno(float t, Settings s, double px, double py, double pz) {
            // 95 flames per second at density 1, the highest count rate in this emitter. With
            // lives of 0.7 to 1.1 s that keeps about 85 alive, so at higher density the
            // MAX_PARTICLES cap starts trimming flames.
            int n = count(t, 95f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.40f, 0.62f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.0f, 0.2f);
                p.vy = rnd(1.6f, 2.7f);
                p.life = rnd(0.7f, 1.1f);
                p.size = rnd(0.20f, 0.32f) * s.size();
                p.shape = 0;
                add(p);
            }
            // The bright spark is a chance per step of t * 6 * density, about 10 percent for a
            // 16.7 ms step. At most one is added per step, and particleScale does not affect it.
            if (random.nextFloat() < t * 6f * s.density()) {
                P p = new P();
                p.x = px + rnd(-0.3f, 0.3f) * s.size();
                p.z = pz + rnd(-0.3f, 0.3f) * s.size();
                p.y = py + 0.6;
                p.vx = rnd(-0.5f, 0.5f);
                p.vy = rnd(2.5f, 3.6f);
                p.vz = rnd(-0.5f, 0.5f);
                p.life = rnd(0.8f, 1.2f);
                p.size = rnd(0.04f, 0.06f) * s.size();
                p.shape = 1;
                add(p);
            }
        }

        private void emitBloom(float t, Settings s, double px, double py, double pz) {
            // 8 per second at density 1, scattered between 0.55 and 1.05 out and 0.2 to 2.1 up.
            int n = count(t, 8f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.55f, 1.05f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.2f, 2.1f);
                float kind = random.nextFloat();
                if (kind < 0.7f) { // pollen
                    p.shape = 0;
                    p.size = rnd(0.035f, 0.055f) * s.size();
                    p.life = rnd(2.0f, 3.2f);
                } else { // petal
                    // Shape 4 is LEAF in the shape table; draw also uses shape 4 for these.
                    p.shape = 4;
                    p.size = rnd(0.07f, 0.11f) * s.size();
                    p.life = rnd(2.6f, 3.6f);
                    p.vy = -rnd(0.15f, 0.3f);
                }
                add(p);
            }
        }

        private void emitHearts(float t, Settings s, double px, double py, double pz) {
            // Hearts start 0.8 to 1.7 up and rise 0.45 to 0.7 per second.
            int n = count(t, 7f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.35f, 0.8f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.8f, 1.7f);
                p.vy = rnd(0.45f, 0.7f);
                p.life = rnd(1.6f, 2.2f);
                p.size = rnd(0.07f, 0.12f) * s.size();
                p.shape = HEART;
                add(p);
            }
        }

        private void emitAurora(float t, Settings s, double px, double py, double pz) {
            // Sparkles spawn on a cylinder at 1.15 times size, the same radius drawAurora uses for
            // the curtain.
            int n = count(t, 6f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = 1.15f * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.6f, 1.6f);
                p.vy = rnd(0.1f, 0.25f);
                p.life = rnd(1.5f, 2.5f);
                p.size = rnd(0.03f, 0.05f) * s.size();
                p.shape = 1;
                add(p);
            }
        }

        // ------------------------------------------------------------ Festive

        private void emitFestive(float t, Settings s, double px, double py, double pz) {
            // Snow starts 2.2 to 2.8 up and falls 0.3 to 0.55 per second for 4 to 6 s, so a flake
            // falls between 1.2 and 3.3 over its life.
            int n = count(t, 10f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.3f, 1.2f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(2.2f, 2.8f);
                p.vy = -rnd(0.3f, 0.55f);
                p.life = rnd(4.0f, 6.0f);
                p.size = rnd(0.03f, 0.055f) * s.size();
                p.shape = 1;
                add(p);
            }
        }

        private void emitHologram(float t, Settings s, double px, double py, double pz) {
            // A third of the motes are STAR and the rest GLOW; they rise from near the feet.
            int n = count(t, 28f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.35f, 0.95f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.0f, 0.3f);
                p.vy = rnd(0.5f, 1.1f);
                p.life = rnd(1.2f, 2.0f);
                p.size = rnd(0.016f, 0.032f) * s.size();
                p.shape = random.nextInt(3) == 0 ? 1 : 0;
                add(p);
            }
        }

        /* ------------------------------ RAIN ----------------------------------- */

        private float[] rainAngle = new float[0], rainHead, rainSpeed;
        private int[] rainLength;
        private long[] rainSeed;
        /**
         * Role values kept in P.shape for particles handled by role rather than by an Out shape
         * id. Other code compares against the literal numbers, such as 1000 for ROLE_ROCKET.
         */
        private static final int ROLE_ROCKET = 1000;
        private static final int ROLE_SPARK = 1001;
        private static final int ROLE_WILLOW = 1002;
        private static final int ROLE_FLASH = 1003;
        private static final int ROLE_STREAK = 1004;
        private static final int ROLE_RING = 1005;
        private static final int ROLE_RISER = 1006;

        private void updateRain(float t, Settings s) {
            // The column count follows density: 36 at density 1 and 72 at density 2. The floor of
            // 10 applies only below a density of about 0.26, where round(36 * 0.25) would give 9.
            int columns = Math.max(10, Math.round(36f * s.density()));
            // The arrays are rebuilt only when the column count changes, and rebuilding resets
            // every column, so a density change restarts the rain.
            if (rainAngle.length != columns) {
                rainAngle = new float[columns];
                rainHead = new float[columns];
                rainSpeed = new float[columns];
                rainLength = new int[columns];
                rainSeed = new long[columns];
                for (int i = 0; i < columns; i++) {
                    // Columns are spaced evenly around the circle with up to 0.08 rad of jitter
                    // each.
                    rainAngle[i] = (float) (i * Math.PI * 2 / columns) + rnd(-0.08f, 0.08f);
                    resetColumn(i);
                    // The head is randomised again after resetColumn, so columns start at
                    // staggered heights, some already inside the 0 to 2.7 band, instead of all
                    // entering from the top.
                    rainHead[i] = rnd(-0.2f, 2.6f);
                }
            }
            for (int i = 0; i < columns; i++) {
                rainHead[i] -= rainSpeed[i] * t;
                // A column restarts once its top row, head plus length times the 0.095 row
                // spacing, is below -0.1, that is when the whole stream has passed the floor. A
                // 16-row stream with its head at -1.7 has its top at -0.18 and resets.
                if (rainHead[i] + rainLength[i] * 0.095f < -0.1f)
                    resetColumn(i);
            }
        }

        private void resetColumn(int i) {
            // Heads restart 2.4 to 3.0 up, at or above the 2.7 band top, fall 1.0 to 2.4 per
            // second, and carry 10 to 23 rows. The new seed gives the column a new glyph sequence.
            rainHead[i] = rnd(2.4f, 3.0f);
            rainSpeed[i] = rnd(1.0f, 2.4f);
            rainLength[i] = 10 + random.nextInt(14);
            rainSeed[i] = random.nextLong();
        }

        // ---------------------------------------------------- movement & draw

        private void move(P p, float t, Settings s, double px, double py, double pz) {
            // Velocity is adjusted per preset here, then the shared Euler step below applies it;
            // presets without a case here are handled by move2.
            switch (kind) {
                case ORBIT -> {
                    // Horizontal damping by 1 - 1.5t per step: at t = 0.1 sparks keep 85 percent
                    // of their sideways speed.
                    p.vx *= 1f - 1.5f * t;
                    p.vz *= 1f - 1.5f * t;
                }
                case EMBER -> { // swirl around the vertical axis while slowing
                    // Rotates the horizontal velocity by 1.7 rad per second of step, which curves
                    // each spark around the vertical axis, then bleeds 40 percent per second
                    // horizontally and 15 percent vertically.
                    float w = 1.7f * t;
                    float vx = p.vx * (float) Math.cos(w) - p.vz * (float) Math.sin(w);
                    float vz = p.vx * (float) Math.sin(w) + p.vz * (float) Math.cos(w);
                    p.vx = vx * (1f - 0.4f * t);
                    p.vz = vz * (1f - 0.4f * t);
                    p.vy *= 1f - 0.15f * t;
                }
                case FROST -> {
                    p.vx = (float) Math.sin(p.age * 1.8f + p.seed * 20f) * 0.22f;
                    p.vz = (float) Math.cos(p.age * 1.4f + p.seed * 13f) * 0.22f;
                }
                case VOID -> { // spiral in toward the player, vanish near the centre
                    // d is floored at 0.05 so the direction below never divides by zero.
                    double dx = px - p.x, dz = pz - p.z, d = Math.max(0.05, Math.sqrt(dx * dx + dz * dz));
                    // Inside 0.18 the particle is marked expired and skips the move; its age
                    // already reaches life, so update removes it on the next pass.
                    if (d < 0.18) {
                        p.age = p.life;
                        return;
                    }
                    // The inward pull grows from 1.1 to 2.5 over the life while the sideways term
                    // stays at 1.25, so each path tightens from a wide circle into a spiral.
                    float pull = 1.1f + 1.4f * (p.age / p.life);
                    p.vx = (float) (dx / d * pull - dz / d * 1.25);
                    p.vz = (float) (dz / d * pull + dx / d * 1.25);
                    // Vertical speed eases toward 1.0 above the anchor at 0.6 per unit of gap: a
                    // particle at 1.8 moves down at 0.48.
                    p.vy = (float) ((py + 1.0 - p.y) * 0.6);
                }
                // Storm sparks fall under a gravity of 6.
                case STORM -> p.vy -= 6f * t;
                case MATRIX, AURORA, HOLOGRAM -> {
                } // no extra movement
                case INFERNO -> { // jitter, pulled toward a radius that narrows with height
                    p.vx += (float) Math.sin(p.age * 14f + p.seed * 30f) * 2.2f * t;
                    p.vz += (float) Math.cos(p.age * 12f + p.seed * 17f) * 2.2f * t;
                    double dx = p.x - px, dz = p.z - pz, d = Math.max(0.05, Math.sqrt(dx * dx + dz * dz));
                    // The target radius narrows from 0.5 at the anchor to 0.38 at 2 or more above
                    // it, times size. The spring term below pushes each flame toward it at 6 per
                    // unit of radial error.
                    double want = (0.50 - 0.12 * Math.min(1, (p.y - py) / 2.0)) * s.size();
                    p.vx += (float) (dx / d * (want - d) * 6.0 * t);
                    p.vz += (float) (dz / d * (want - d) * 6.0 * t);
                    // Only flames (shape 0) slow vertically; sparks keep their launch speed.
                    if (p.shape == 0)
                        p.vy *= 1f - 0.5f * t;
                }
                case BLOOM -> {// slow swirl around the player; pollen hovers, petals drift
                    double dx = p.x - px, dz = p.z - pz;
                    double w = 0.35 * t;
                    // Bloom rotates the position itself about the anchor by 0.35 rad per second,
                    // and the velocity set below still applies in the shared step.
                    p.x = px + dx * Math.cos(w) - dz * Math.sin(w);
                    p.z = pz + dx * Math.sin(w) + dz * Math.cos(w);
                    if (p.shape == 0) {
                        p.vx = (float) Math.sin(p.age * 2.3f + p.seed * 9f) * 0.25f;
                        p.vy = (float) Math.cos(p.age * 1.7f + p.seed * 5f) * 0.15f;
                        p.vz = (float) Math.cos(p.age * 2.1f + p.seed * 7f) * 0.25f;
                    } else {
                        p.vx = (float) Math.sin(p.age * 1.6f + p.seed * 11f) * 0.12f;
                        p.vz = (float) Math.cos(p.age * 1.3f + p.seed * 3f) * 0.12f;
                    }
                }
                // A sideways wobble only; the vy set at spawn is kept.
                case HEART -> p.vx = (float) Math.sin(p.age * 3.0f + p.seed * 10f) * 0.18f; // gentle wobble as it rises

                case FESTIVE -> p.vx = (float) Math.sin(p.age * 1.7f + p.seed * 9f) * 0.12f;

                // Every preset from SERAPH on falls through to move2.
                default -> move2(p, t, px, pz);
            }
            // Shared explicit Euler step for every particle that did not return early above.
            p.x += p.vx * t;
            p.y += p.vy * t;
            p.z += p.vz * t;
        }

        /**
         * Sends the preset's fixed scene first, then every live particle. Scene elements are
         * computed in anchor-relative coordinates straight from time, while particles are stored
         * absolute and shifted by the anchor here.
         */
        public void draw(Settings s, double px, double py, double pz, Out out) {
            float sz = s.size();
            switch (kind) {
                case ORBIT -> drawOrbit(s, out);

                case EMBER -> {
                    // Ground-glow alpha swings between 0.24 and 0.40 roughly every 2 s.
                    float pulse = 0.32f + 0.08f * (float) Math.sin(time * 3.1f); // soft glow
                    out.sprite(0, 0.03f, 0, 1.25f * sz, color(kind, s, 0.6f, 0f, time), pulse, 2);
                }

                case FROST -> drawFrost(s, out);

                case VOID -> drawVoid(s, out);

                case STORM -> drawStorm(s, out);

                case MATRIX -> drawRain(s, out);

                case INFERNO -> { // glowing core + faint heat haze (the rising flames are particles)
                    // Two sines at 9 and 23 rad/s make the core flicker between 0.22 and 0.58
                    // alpha.
                    float pulse = 0.40f + 0.12f * (float) Math.sin(time * 9f)
                            + 0.06f * (float) Math.sin(time * 23f);
                    out.sprite(0, 0.03f, 0, 1.00f * sz, color(kind, s, 0.6f, 0f, time), pulse, 2);
                    out.sprite(0, 0.9f, 0, 0.75f * sz, color(kind, s, 0.7f, 0f, time), 0.08f, 0);
                }

                case BLOOM -> { // ground glow + vines + twinkling dust
                    // The pollen dots sit at fixed angles 0.785 rad apart and turn at 0.2 rad/s;
                    // max(0, sin) keeps each dark for half of its cycle.
                    out.sprite(0, 0.03f, 0, 1.25f * sz, color(kind, s, 0, 0, time), 0.22f, 2);
                    drawVines(s, out);
                    for (int i = 0; i < 8; i++) { // soft twinkling pollen dust
                        float a = i * 0.785f + time * 0.2f;
                        float twinkle = (float) Math.max(0, Math.sin(time * 2.5f + i * 2.1f));
                        out.sprite(0.75f * sz * (float) Math.cos(a), 0.06f, 0.75f * sz * (float) Math.sin(a),
                                0.05f * sz, color(kind, s, 0, i / 8f, time), twinkle * 0.8f, 1);
                    }
                }

                case HEART -> drawHeartRing(s, out);

                case AURORA -> drawAurora(s, out);

                case HOLOGRAM -> drawHologram(s, out);

                case FESTIVE -> drawFestive(s, out);

                case SERAPH -> drawSeraph(s, out);

                case SAKURA -> drawSakura(s, out);

                case GALAXY -> drawGalaxy(s, out);

                case CRYSTAL -> drawCrystal(s, out);

                case SOUL -> drawSoul(s, out);

                case BUTTERFLY -> drawButterflies(s, out);

                case BASS -> drawBass(s, out);

                case FIREWORK -> out.sprite(0, 0.03f, 0, 1.1f * sz, color(kind, s, 0.5f, 0f, time), 0.1f, 2);

                case DRAGON -> drawDragon(s, out);

                case RIBBON -> drawRibbons(s, out);

                case RAIN -> drawRainCloud(s, out);

                case KOI -> {
                    // The pond is drawn only when a ground height is known. drawKoi works at
                    // ground level zero, and raised lifts everything it sends by ground.
                    if (!Float.isNaN(ground))
                        drawKoi(s, raised(out, ground));
                }

                case BLADES -> drawBlades(s, out);

                case LANTERN -> drawLanterns(s, out);

                case CHRONO -> drawChrono(s, out);

                case PYJAMA -> drawPyjama(s, out);

                case LUCKY -> drawLucky(s, out);
            }

            // Particle pass: f is the fraction of life used, from 0 at birth to just under 1, and
            // x, y, z are relative to the anchor.
            for (P p : particles) {
                float f = p.age / p.life;
                float x = (float) (p.x - px), y = (float) (p.y - py), z = (float) (p.z - pz);
                switch (kind) {
                    case ORBIT -> out.sprite(x, y, z, p.size * (1 - f * 0.5f), color(kind, s, p.seed, p.seed, time),
                            (1 - f) * 0.9f, 1);
                    case EMBER -> { // flickering ember + hot core
                        float flicker = 0.75f + 0.25f * (float) Math.sin(p.age * 26f + p.seed * 40f);
                        // Alpha follows (1 - f)^1.2 times a fast flicker. The colour runs along
                        // the gradient 1.4 times as fast and sits at its end from f of about 0.71
                        // onward.
                        float alpha = (float) Math.pow(1 - f, 1.2) * flicker;
                        int c = color(kind, s, Math.min(1f, f * 1.4f), p.seed, time);
                        out.sprite(x, y, z, p.size * (1 - 0.55f * f), c, alpha, 0);
                        out.sprite(x, y, z, p.size * 0.35f * (1 - f), 0xFFF4D0, alpha * 0.8f, 0); // hot core
                    }
                    case FROST -> {
                        float alpha = Math.min(1, Math.min(p.age * 3f, (p.life - p.age) * 1.5f));
                        out.sprite(x, y, z, p.size, color(kind, s, p.seed * 0.6f, p.seed, time), alpha * 0.9f,
                                p.shape);
                    }
                    case VOID -> {
                        float alpha = Math.min(1, p.age * 4f) * (1 - f * 0.4f);
                        int c = color(kind, s, f, p.seed, time);
                        // Size swells then pinches: sin(pi * min(1, 1.2f)) peaks at f = 0.42,
                        // giving 1.2 times p.size, and is 0 from f = 0.83 on, leaving 0.6 times.
                        float size = p.size
                                * (0.6f + 0.6f * (float) Math.sin(Math.PI * Math.min(1f, f * 1.2f))); // swell→pinch
                        out.sprite(x, y, z, size, c, alpha, 0); // head
                        for (int k = 1; k <= 3; k++) { // fading trail behind the particle
                            // Three ghost copies sit back along the velocity by 0.035, 0.07 and
                            // 0.105 s of travel, each smaller and fainter; the last is at 0.16
                            // times the head's alpha.
                            float back = 0.035f * k; // offset back along the velocity
                            out.sprite(x - p.vx * back, y - p.vy * back, z - p.vz * back, size * (1 - k * 0.22f),
                                    c, alpha * (0.55f - k * 0.13f), 0);
                        }
                    }
                    case STORM -> out.sprite(x, y, z, p.size, color(kind, s, p.seed, p.seed, time), 1 - f, 1);
                    case MATRIX -> {} // streams render in drawRain
                    case INFERNO -> {
                        if (p.shape == 1) { // bright spark
                            out.sprite(x, y, z, p.size, 0xFFE9A0, 1 - f, 1);
                            break;
                        }
                        float flicker = 0.85f + 0.15f * (float) Math.sin(p.age * 30f + p.seed * 50f); // turbulence
                        // Colour 0 uses a built-in two-step ramp instead of the preset gradient:
                        // the first two RGBs over the first quarter of life, then the second to
                        // the third. At f = 0.5 the colour is a third of the way along the second
                        // step.
                        int c = s.color() == 0
                                ? (f < 0.25f ? mix(0xFFF3B0, 0xFFB02E, f / 0.25f)
                                        : mix(0xFFB02E, 0xC7280C, (f - 0.25f) / 0.75f))
                                : color(kind, s, f, p.seed, time);
                        out.sprite(x, y, z, p.size * (1 - 0.65f * f), c, (float) Math.pow(1 - f, 1.4) * flicker,
                                0); // bright birth → lick → gone
                    }
                    case BLOOM -> {
                        float alpha = Math.min(1, Math.min(p.age * 2f, (p.life - p.age) * 1.5f));
                        if (p.shape == 0) { // pollen: twinkles on and off
                            // Default pollen uses a fixed RGB instead of the gradient, and max(0,
                            // sin) blinks it fully off for half of each cycle.
                            float blink = (float) Math.max(0, Math.sin(p.age * 3.4f + p.seed * 20f));
                            out.sprite(x, y, z, p.size, s.color() == 0 ? 0xE8FF8A : color(kind, s, 0.5f, p.seed, time),
                                    alpha * blink, 0);
                        } else // petal
                            out.sprite(x, y, z, p.size * 0.8f, color(kind, s, 1.0f, p.seed, time), alpha * 0.9f, 4);
                    }
                    case HEART -> {
                        // grow reaches full size after a third of a second, and alpha stays at 1
                        // until the last 0.625 s.
                        float grow = Math.min(1, p.age * 3f); // pops in, fades out, rises
                        float alpha = Math.min(1, (p.life - p.age) * 1.6f);
                        out.sprite(x, y, z, p.size * grow, color(kind, s, p.seed, p.seed, time), alpha, HEART);
                    }
                    case AURORA -> out.sprite(x, y, z, p.size, color(kind, s, p.seed, p.seed, time),
                            (1 - f) * 0.9f, 1);
                    case HOLOGRAM -> {
                        // Alpha combines a fade in over 0.25 s and out over the last 0.56 s with a
                        // fast flicker between 0.55 and 1.
                        float alpha = Math.min(1, Math.min(p.age * 4f, (p.life - p.age) * 1.8f))
                                * (0.55f + 0.45f * (float) Math.abs(Math.sin(p.age * 14f + p.seed * 30f)));
                        out.sprite(x, y, z, p.size, color(kind, s, p.seed, p.seed, time), alpha, p.shape);
                    }
                    case FESTIVE -> {
                        float alpha = Math.min(1, Math.min(p.age * 2f, (p.life - p.age) * 1.5f));
                        out.sprite(x, y, z, p.size, s.color() == 0 ? 0xEAF6FF : color(kind, s, 0.5f, p.seed, time),
                                alpha * 0.9f, 1);
                    }
                    default -> drawParticle(p, s, x, y, z, f, out);
                }
            }
        }

        /** Orbiting-star count for a ring; scales with {@link Settings#density}. */
        private static int orbsPerRing(Settings s) {
            // round(1.5 * density) with a floor of 1: density 0.25 gives 1, density 1 gives 2 and
            // density 2 gives 3.
            return Math.max(1, Math.round(1.5f * s.density()));
        }

        /**
         * The star-in-orbit motion: where star {@code j} of a ring is at the given time.
         */
        private static float[] orbitStar(int ring, int j, Settings s, float time) {
            int n = orbsPerRing(s);
            // This theta must match drawOrbit's: even rings turn forward and odd rings backward,
            // 0.35 rad/s faster per ring, with stars evenly spaced and each ring offset by its
            // index in radians. The spark emitter relies on the match to spawn sparks on a drawn
            // star.
            float dir = ring % 2 == 0 ? 1.0F : -1.0F;
            float speed = 1.5F + 0.35F * ring;
            float theta = dir * time * speed + j * (float) (Math.PI * 2.0 / n) + ring;
            return ringPoint(ring, theta, s, time);
        }

        /** Where on its (tilted, slowly precessing) ring a star currently is. */
        private static float[] ringPoint(int ring, float theta, Settings s, float time) {
            // Builds a circle of radius 0.85 times size, tilts it 0.5 rad about the x axis, then
            // turns it about the vertical by node, which spaces the three rings a third of a turn
            // apart and precesses them at 0.12 rad/s. The ring is centred 1.0 above the anchor.
            float r = 0.85F * s.size();

            /* each ring leans its own way and slowly wobbles, so they weave */
            float incl = 0.5F;
            float node = ring * 2.0943952F + time * 0.12F;

            float x = r * (float) Math.cos(theta);
            float z = r * (float) Math.sin(theta);
            // The tilt turns part of z into height: with r = 0.85 at theta = pi / 2 the point sits
            // 0.85 * sin(0.5), about 0.41, below the ring's centre.
            float y = -z * (float) Math.sin(incl);
            z *= (float) Math.cos(incl);

            /* turn about the vertical axis by the ring's node angle */
            float xr = x * (float) Math.cos(node) - z * (float) Math.sin(node);
            float zr = x * (float) Math.sin(node) + z * (float) Math.cos(node);

            return new float[] { xr, 1.0f + y, zr };
        }

        /**
         * Three interlocking ring-orbits that weave in 3D, each shedding a comet tail of
         * motion-blur.
         */
        private void drawOrbit(Settings s, Out out) {
            // Per star: a colour halo, a white core and 14 tail sprites at earlier angles on the
            // same ring, each 0.06 rad further back against the direction of travel and fading
            // linearly. At density 1 that is 3 rings times 2 stars times 16 sprites.
            int n = orbsPerRing(s);

            for (int ring = 0; ring < 3; ring++) {
                int c = color(kind, s, ring / 2.0F, ring * 0.33F, time);
                float dir = ring % 2 == 0 ? 1.0F : -1.0F;
                float speed = 1.5F + 0.35F * ring;

                for (int j = 0; j < n; j++) {
                    float theta = dir * time * speed + j * (float) (Math.PI * 2.0 / n) + ring;
                    float[] p = ringPoint(ring, theta, s, time);

                    /* halo + hot core */
                    out.sprite(p[0], p[1], p[2], 0.17F * s.size(), c, 1.0F, 0);
                    out.sprite(p[0], p[1], p[2], 0.06F * s.size(), 0xFFFFFF, 0.95F, 0);

                    /*
                     * local comet tail: quick sparks trailing the star, fading fast; short enough
                     * that they blur into a streak rather than reading as separate balls
                     */
                    int tailN = 14;
                    float tailStep = 0.06F;
                    for (int k = 1; k <= tailN; k++) {
                        float tt = theta - dir * k * tailStep;
                        float[] q = ringPoint(ring, tt, s, time);
                        float fade = 1.0F - k / (float) (tailN + 1);
                        out.sprite(q[0], q[1], q[2], 0.12F * s.size() * fade, c, 0.6F * fade, 0);
                    }
                }
            }
        }

        /* ---------------- frost ---------------- */

        private void drawFrost(Settings s, Out out) {
            float sz = s.size();

            // A crown of 14 twinkling stars turns 2.15 above the anchor on a 0.34-radius circle
            // times size, with a glow at that height and a wide one on the floor. The crown height
            // does not scale with size.
            float h = 2.15F;

            int stars = 14;
            for (int i = 0; i < stars; i++) {
                float a = i * (float) (Math.PI * 2.0 / stars) + time * 0.6F;

                float twinkle = 0.5F + 0.5F * (float) Math.sin(time * 4.0F + i * 1.7F);

                float r = 0.34F * sz;

                float x = r * (float) Math.cos(a);
                float z = r * (float) Math.sin(a);
                float y = h + 0.03F * (float) Math.sin(a * 3.0F + time * 2.0F);

                int c = color(kind, s, (i % 2 == 0 ? 0.0F : 0.7F), i / (float) stars, time);
                out.sprite(x, y, z, (0.07F + 0.05F * twinkle) * sz, c, 0.6F + 0.4F * twinkle, 1);
            }

            out.sprite(0, h, 0, 0.8F * sz, color(kind, s, 0.5F, 0, time), 0.22F, 2);
            out.sprite(0, 0.03F, 0, 1.4F * sz, color(kind, s, 0.8F, 0, time), 0.16F, 2);
        }

        /* ---------------- void rift ---------------- */

        private void drawVoid(Settings s, Out out) {
            float sz = s.size();

            // The ground glow breathes at 2.4 rad/s. The two rune rings turn opposite ways at 0.35
            // and 0.55 rad/s; the inner one has 18 segments, 28 * 2 / 3 in integer arithmetic.
            out.sprite(0, 0.03F, 0, 1.9F * sz, color(kind, s, 0.1F, 0, time), 0.26F + 0.06F * (float) Math.sin(time * 2.4F), 2);

            {
                int segs = 28;
                runeRing(out, s, 0.95F * sz, segs, time * 0.35F, 0.045F * sz, 0.05F);
                runeRing(out, s, 0.62F * sz, segs * 2 / 3, -time * 0.55F, 0.035F * sz, 0.07F);
            }

            /*
             * a few floating wisps orbit near the feet, deep and slow, like motes being
             * drawn into the rift
             */
            for (int i = 0; i < 6; i++) {
                float a = i * 1.0471976F + time * 0.35F;
                float pulse = 0.5F + 0.5F * (float) Math.sin(time * 3.0F + i);
                float r = 0.79F * sz;
                int c = color(kind, s, 0.9F, i / 6.0F, time);
                out.sprite(r * (float) Math.cos(a), 0.06F, r * (float) Math.sin(a), 0.09F * sz, c, 0.5F + 0.5F * pulse, 1);
            }
        }

        private void runeRing(Out out, Settings s, float r, int segments, float turn, float width, float y) {
            // Each segment is a beam covering 62 percent of its arc step, leaving gaps between
            // them. The pulse is squared so most segments stay dim while a bright crest travels
            // around the ring, 0.7 rad of phase per segment.
            float step = (float) (Math.PI * 2.0 / segments);
            for (int i = 0; i < segments; i++) {
                float a1 = turn + i * step;
                float a2 = a1 + step * 0.62F;
                /* mostly dark; a slow bright pulse races around, like a rune firing */
                float pulse = (float) Math.pow(0.5 + 0.5 * Math.sin(time * 2.4F + i * 0.7F), 2.0);
                int c = color(kind, s, pulse, i / (float) segments, time);
                out.beam(r * (float) Math.cos(a1), y, r * (float) Math.sin(a1), r * (float) Math.cos(a2), y, r * (float) Math.sin(a2), width, c, 0.35F + 0.65F * pulse);
            }
        }

        /* ---------------- matrix rain ---------------- */

        private void drawRain(Settings s, Out out) {
            float sz = s.size();

            // Each glyph is 0.105 times size across, close to the 0.095 row spacing, so rows
            // nearly touch at size 1.
            float glyph = 0.105F * sz;
            out.sprite(0, 0.03F, 0, 1.2F * sz, color(kind, s, 1.0F, 0, time), 0.18F, 2);

            for (int i = 0; i < rainAngle.length; i++) {
                float a = rainAngle[i];

                // Even and odd columns sit at two radii, 0.78 and 0.94 times size, giving the rain
                // two depths.
                float r = (i % 2 == 0 ? 0.78F : 0.94F) * sz;
                float nx = (float) Math.cos(a);
                float nz = (float) Math.sin(a);

                // tick counts ninths of a second of emitter time and drives the glyph changes.
                long tick = (long) (time * 9.0F);
                for (int k = 0; k < rainLength[i]; k++) {
                    float y = rainHead[i] + k * 0.095F;
                    // Rows outside the 0 to 2.7 band are skipped, so heads still above 2.7 after a
                    // reset and rows that have passed the floor draw nothing.
                    if (y < 0 || y > 2.7F) {
                        continue;
                    }

                    float fade = 1.0F - k / (float) rainLength[i];

                    /* deterministic glyph shuffling: the billboard column at this row flickers */
                    long h = rainSeed[i] * 31L + k * 977L + (k == 0 ? tick : tick / (3 + k % 4));
                    // The glyph index is a deterministic hash of the column seed, the row and
                    // time: the leading row k = 0 changes every tick, and rows behind it every 3
                    // to 6 ticks depending on k % 4. floorMod keeps the index in range even when h
                    // is negative, and 8 + g addresses the glyph cells starting at CELL_GLYPH.
                    int g = (int) Math.floorMod(h ^ h >>> 17, (long) "0123457\uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff97\uff9c".length());

                    // The leader uses a fixed RGB, one for the default colour and white for any
                    // tint; trailing rows move toward the gradient end as they fade.
                    int c = k == 0 ? (s.color() == 0 ? 0xE8FFEE : 0xFFFFFF) : color(kind, s, 0.4F + 0.6F * (1.0F - fade), i / (float) rainAngle.length, time);

                    /* fade out near the floor and near the top */
                    float edge = Math.min(1.0F, Math.min(y * 3.0F, (2.7F - y) * 2.5F));
                    // edge fades alpha to 0 over the last third of a unit near the floor and the
                    // last 0.4 near the top; trailing rows also fade with the square of their
                    // distance from the leader.
                    float alpha = (k == 0 ? 1.0F : 0.95F * fade * fade) * edge;

                    out.panel(r * nx, y, r * nz, glyph, glyph, nx, nz, 8 + g, c, alpha);

                    // The second panel faces at right angles to the first, (-nz, nx), so each
                    // glyph still shows when the column is seen edge-on, at 80 percent alpha.
                    out.panel(r * nx, y, r * nz, glyph, glyph, -nz, nx, 8 + g, c, alpha * 0.8F);

                    /* the bright leader of each stream casts a little light */
                    if (k == 0) {
                        out.sprite(r * nx, y, r * nz, glyph * 2.4F, color(kind, s, 1.0F, 0, time), 0.35F * edge, 0);
                    }
                }

                // A faint beam spans the visible part of the stream and is skipped when the stream
                // lies wholly outside the band.
                float top = Math.min(2.7F, rainHead[i] + rainLength[i] * 0.095F);
                float bottom = Math.max(0, rainHead[i]);
                if (top > bottom) {
                    out.beam(r * nx, bottom, r * nz, r * nx, top, r * nz, 0.03F * sz, color(kind, s, 1.0F, 0, time), 0.16F);
                }
            }
        }

        /* ---------------- rising vines ---------------- */

        private void drawVines(Settings s, Out out) {
            float sz = s.size();

            float period = 7.0F;
            int segments = 30;

            for (int v = 0; v < 3; v++) {
                // Three vines run the same 7 s cycle, each a third of a cycle apart: they grow
                // over the first 4 s, open a bloom once grown, and fade over the last 1.2 s. At
                // time 6.5 vine 0 is at phase 6.5, past 5.8, so its fade is 0.42.
                float phase = (time + v * (period / 3.0F)) % period;

                float grown = Math.min(1.0F, phase / 4.0F);
                float fade = phase > period - 1.2F ? (period - phase) / 1.2F : 1.0F;
                if (fade <= 0) {
                    continue;
                }

                float a0 = v * 2.0943952F + 0.4F;

                float[] prev = null;
                // At least one segment is shown, so a vine at phase 0 still draws a stub.
                int shown = Math.max(1, Math.round(segments * grown));

                for (int i = 0; i <= shown; i++) {
                    float f = i / (float) segments;

                    /* spiral while climbing, with a little winding wobble */
                    float a = a0 + f * 7.225663F + 0.08F * (float) Math.sin(time * 0.8F + v + f * 6.0F);
                    float r = (0.42F + 0.07F * (float) Math.sin(f * 11.0F + v * 2)) * sz;
                    float[] q = { r * (float) Math.cos(a), 0.04F + f * 2.0F * sz, r * (float) Math.sin(a) };

                    if (prev != null) {
                        // The stem colour blends from a fixed RGB at the base toward the preset
                        // colour at the top.
                        int c = mix(0x2E7D32, color(kind, s, 0, v / 3.0F, time), f);
                        out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], (0.09F - 0.045F * f) * sz, c, fade);
                    }

                    /* leaves sprouting along the stem as it passes */
                    if (i > 0 && i % 3 == 0 && i < shown) {
                        // Every third segment sprouts a leaf. Leaves alternate between 1.18 and
                        // 0.82 times the stem's x and z, sitting outside or inside the stem, and
                        // unfold over the four segments after they appear.
                        float out1 = (i / 3 % 2 == 0 ? 1.18F : 0.82F);
                        float unfold = Math.min(1.0F, (shown - i) / 4.0F);
                        int leaf = s.color() == 0 ? mix(0x3FAE4A, 0x9BE36B, (i % 5) / 4.0F) : color(kind, s, 0.2F, v / 3.0F + i, time);
                        out.sprite(q[0] * out1, q[1] + 0.03F, q[2] * out1, 0.11F * sz * unfold, leaf, fade, 4);
                    }

                    prev = q;
                }

                /* once fully grown, a bloom opens at the tip */
                if (grown >= 1 && prev != null) {
                    // Once grown, the bloom opens over the 0.8 s after phase 4, with five petals
                    // spreading to 0.07 times size around a centre sprite.
                    float open = Math.min(1.0F, (phase - 4.0F) / 0.8F);

                    int petal = color(kind, s, 1.0F, v / 3.0F, time);
                    for (int k = 0; k < 5; k++) {
                        float pa = k * 1.2566F + time * 0.3F;
                        float pr = 0.07F * sz * open;
                        out.sprite(prev[0] + pr * (float) Math.cos(pa), prev[1] + 0.02F, prev[2] + pr * (float) Math.sin(pa), 0.06F * sz * open, petal, 0.95F * fade, 0);
                    }
                    out.sprite(prev[0], prev[1] + 0.02F, prev[2], 0.05F * sz * open, 0xFFF4A0, fade, 1);
                }
            }
        }

        /* ---------------- drifting hearts ---------------- */

        private void drawHeartRing(Settings s, Out out) {
            float sz = s.size();

            /* a soft two-beat pulse */
            float beat = time % 1.1F;
            // Two Gaussian bumps per 1.1 s beat, at 0.05 s and 0.30 s with width 0.07 and the
            // second at 70 percent height, make a double pulse; between beats pulse is near 0.
            float pulse = (float) (Math.exp(-Math.pow((beat - 0.05) / 0.07, 2.0)) + 0.7 * Math.exp(-Math.pow((beat - 0.30) / 0.07, 2.0)));
            out.sprite(0, 1.15F, 0, (0.55F + 0.12F * pulse) * sz, color(kind, s, 0.9F, 0, time), 0.06F + 0.08F * pulse, 0);

            int n = 8;
            for (int i = 0; i < n; i++) {
                float a = i * (float) (Math.PI * 2.0 / n) + time * 0.7F;
                float r = 0.78F * sz;
                float y = 1.10F + 0.08F * (float) Math.sin(time * 1.5F + i);

                // Hearts move along the gradient and grow a little on each beat.
                int c = color(kind, s, 0.5F + 0.5F * pulse, i / (float) n, time);

                out.sprite(r * (float) Math.cos(a), y, r * (float) Math.sin(a), (0.11F + 0.05F * pulse) * sz, c, 0.75F + 0.25F * pulse, 3);
            }
        }

        /* ---------------- aurora curtain ---------------- */

        private void drawAurora(Settings s, Out out) {
            float sz = s.size();

            int segments = 30;
            float r = 1.15F * sz;
            // Panel width is 1.25 times the arc length per segment, so neighbouring curtain panels
            // overlap instead of leaving slits.
            float width = (float) (Math.PI * 2 * r / segments) * 1.25F;

            for (int i = 0; i < segments; i++) {
                float a = i * (float) (Math.PI * 2.0 / segments) + time * 0.12F;

                /*
                 * ripple both the curtain's height and its radius so it never sits rigid
                 */
                float wave = (float) Math.sin(time * 0.9F + i * 0.45F);
                float rr = r * (1.0F + 0.06F * (float) Math.sin(time * 1.3F + i * 0.8F));
                // Height ripples between 0.65 and 1.35 times size and the base between 0.33 and
                // 0.57 above the anchor; the panel centre is placed at base + h / 2.
                float h = (1.0F + 0.35F * wave) * sz;
                float bottom = 0.45F + 0.12F * (float) Math.sin(time * 0.7F + i * 0.3F);

                float nx = (float) Math.cos(a);
                float nz = (float) Math.sin(a);

                float f = (float) (0.5 + 0.5 * Math.sin(time * 0.35F + i * 0.21F));

                /* fade in and out as the curtain drifts */
                float shimmer = 0.45F + 0.25F * (float) Math.sin(time * 2.2F + i * 1.3F);

                /* the panel is centered vertically, so lift it onto its base */
                out.panel(rr * nx, bottom + h / 2.0F, rr * nz, width, h, nx, nz, 5, color(kind, s, f, i / (float) segments, time), shimmer);
            }
        }

        /* ---------------- festive lights ---------------- */

        /**
         * A festive scene: a string of colored bulbs spirals up around you, a ring of
         * ornaments circles the middle, and a twinkling star crowns the top.
         */
        private void drawFestive(Settings s, Out out) {
            float sz = s.size();

            /* a gentle warm glow pooling at your feet */
            out.sprite(0, 0.03F, 0, 1.3F * sz, color(kind, s, 1.0F, 0, time), 0.14F, 2);

            /*
             * the spiral light string: a wire winding up, with a bulb on every third
             * point, the bulbs brightening in a wave that chases up the spiral
             */
            int segments = 48;
            float turns = 2.5F;
            float r = 0.7F * sz;
            // These locals are the previous spiral point, not the anchor. The first pass only
            // records them, because a wire beam needs two points.
            float px = 0, py = 0, pz = 0;
            int[] STRIPE = { 0xFF3B3B, 0xFFD24D, 0x3BD16F, 0x4D8CFF };
            for (int i = 0; i <= segments; i++) {
                float f = i / (float) segments;
                float a = f * turns * 6.2831855F + time * 0.5F;
                /* the spiral tightens as it climbs */
                float rr = r * (1.05F - 0.45F * f);
                float x = rr * (float) Math.cos(a);
                float y = 0.15F + f * 1.9F;
                float z = rr * (float) Math.sin(a);

                if (i > 0) {
                    /* the wire between points */
                    out.beam(px, py, pz, x, y, z, 0.03F * sz, s.color() == 0 ? 0x1E7A3C : color(kind, s, 1.0F, f, time), 0.7F);
                }
                // Every third point carries a bulb, 17 in all from i = 0 to 48. Default bulbs
                // cycle through the four STRIPE colours, and tints alternate between the gradient
                // ends.
                if (i % 3 == 0) {
                    /* bulbs cycle through the palette; a brightness wave chases along them */
                    float chase = 0.5F + 0.5F * (float) Math.cos((f * 6.0F - time * 1.6F) * Math.PI * 2.0);
                    int c = s.color() == 0 ? STRIPE[(i / 3) % STRIPE.length] : color(kind, s, (i / 3) % 2, f, time);
                    out.sprite(x, y, z, 0.07F * sz, c, 0.45F + 0.55F * chase, 0);
                }
                px = x;
                py = y;
                pz = z;
            }

            /*
             * a ring of bobbing ornaments at staggered heights, circling the other way
             */
            for (int i = 0; i < 6; i++) {
                float a = -time * 0.7F + i * 1.0471976F;
                float y = 0.5F + (i % 3) * 0.55F + 0.05F * (float) Math.sin(time * 2.0F + i);
                float br = 0.95F * sz;
                int c = s.color() == 0 ? (i % 2 == 0 ? 0xFF3B3B : 0xFFD24D) : color(kind, s, i % 2, i / 6.0F, time);
                out.sprite(br * (float) Math.cos(a), y, br * (float) Math.sin(a), 0.11F * sz, c, 0.9F, 0);
                /* a tiny bright highlight on top of each ornament */
                out.sprite(br * (float) Math.cos(a), y + 0.03F, br * (float) Math.sin(a), 0.04F * sz, 0xFFFFFF, 0.8F, 0);
            }

            /*
             * a twinkling star crowning the top, ringed by a warm halo
             */
            float twinkle = 0.75F + 0.25F * (float) Math.sin(time * 4.0F);
            // The star never sits lower than 2.25 * 0.85 = 1.91, whatever the size; at size 1 it
            // is at 2.025.
            out.sprite(0, 2.25f * Math.max(0.85f, sz * 0.9F), 0, 0.28F * sz * twinkle, s.color() == 0 ? 0xFFE27A : color(kind, s, 0, 0, time), 1.0F, 1);
            out.sprite(0, 2.25f * Math.max(0.85f, sz * 0.9F), 0, 0.50F * sz, s.color() == 0 ? 0xFFD24D : color(kind, s, 0, 0, time), 0.25F, 0);
        }

        /**
         * One flat hexagon outline, turned by {@code rot}.
         *
         * @param width beam thickness
         */
        private void drawHex(Out out, float r, float y, float rot, int rgb, float alpha, float width) {
            // Six edges at 60-degree steps, each a beam from one corner to the next.
            for (int i = 0; i < 6; i++) {
                float a1 = rot + i * 1.0471976F;
                float a2 = a1 + 1.0471976F;
                out.beam(r * (float) Math.cos(a1), y, r * (float) Math.sin(a1), r * (float) Math.cos(a2), y, r * (float) Math.sin(a2), width, rgb, alpha);
            }
        }

        /**
         * Sci-fi hologram: hexagonal projector rings at the feet, flickering rays,
         * horizontal data stripes and scan rings rising up the body, and glyph panels
         * circling the figure.
         */
        private void drawHologram(Settings s, Out out) {
            float sz = s.size();

            /* a faint lift light under the projection base */
            out.sprite(0, 0.03F, 0, 1.4F * sz, color(kind, s, 0.2F, 0, time), 0.16F, 2);

            /*
             * two overlaid hex rings, a bright one and a faint thinner one, form the
             * projection emitter base
             */
            drawHex(out, 0.9F * sz, 0.04F, time * 0.35F, color(kind, s, 0.1F, 0, time), 0.85F, 0.022F * sz);
            // Same rotation as the first hex at a slightly smaller radius, thinner and fainter, so
            // the pair reads as a doubled edge.
            drawHex(out, 0.84F * sz, 0.04F, time * 0.35F, color(kind, s, 0.1F, 0, time), 0.35F, 0.01F * sz);
            /* an inner hex counter-rotating for depth */
            drawHex(out, 0.55F * sz, 0.04F, -time * 0.6F, color(kind, s, 0.85F, 0, time), 0.7F, 0.018F * sz);

            /* a dense thin ring: the projection aperture */
            ring(out, 0.3F * sz, 0.04F, 48, 0.01F * sz, color(kind, s, 0.5F, 0, time), 0.6F);

            /* flickering vertical rays rising from the outer hex corners */
            for (int i = 0; i < 6; i++) {
                float a = time * 0.35F + i * 1.0471976F;
                float flick = 0.45F + 0.35F * (float) Math.sin(time * 4.0F + i * 1.7F);
                out.beam(0.9F * sz * (float) Math.cos(a), 0.04F, 0.9F * sz * (float) Math.sin(a), 0.9F * sz * (float) Math.cos(a), 0.55F + 0.2F * flick, 0.9F * sz * (float) Math.sin(a),
                        0.02F * sz, color(kind, s, 0.3F, i / 6.0F, time), 0.35F * flick);
            }

            /*
             * faint horizontal data stripes rising up the body
             */
            int lines = 14;
            for (int k = 0; k < lines; k++) {
                // Each stripe climbs one slot every 4 s and wraps after lines slots; (k + time *
                // 0.25) % lines / lines maps it into 0 to 1, stretched over 2.05 from 0.08 up.
                float y = 0.08F + ((k + time * 0.25F) % lines) / lines * 2.05F;
                float edge = Math.min(1.0F, Math.min(y * 4.0F, (2.15F - y) * 3.0F));
                ring(out, 0.64F * sz, y, 64, 0.006F * sz, color(kind, s, 0.15F, k / (float) lines, time), 0.22F * edge);
            }

            /* two scan rings sweep upward, their radius rippling */
            for (int k = 0; k < 2; k++) {
                // Each scan ring sweeps from 0.05 to 2.15 in 3.125 s, the two half a cycle apart;
                // alpha follows sin(pi f), so each ring is invisible at both ends of its sweep.
                float f = (time * 0.32F + k * 0.5F) % 1.0F;
                float y = 0.05F + f * 2.10F;
                float r = (0.60F + 0.08F * (float) Math.sin(time * 2.0F + k * 3)) * sz;
                float alpha = (float) Math.sin(Math.PI * f) * 0.9F;
                /* the main scan ring */
                ring(out, r, y, 96, 0.014F * sz, color(kind, s, f, 0, time), alpha);
                /* a slightly offset, fainter echo ring trailing the wave */
                ring(out, r * 1.02F, y - 0.035F * sz, 96, 0.008F * sz, color(kind, s, f, 0.5F, time), alpha * 0.45F);
            }

            /*
             * glyph panels circling the figure on two counter-rotating rings, each a pair
             * of crossed quads
             */
            for (int i = 0; i < 14; i++) {
                boolean outer = (i % 2 == 0);
                // Even panels ride the outer ring forward at 0.5 rad/s and odd panels the inner
                // ring backward at 0.35; the spacing is a fourteenth of a turn.
                float a = (outer ? time * 0.5F : -time * 0.35F) + i * 0.44879895F;
                float r = (outer ? 0.80F : 0.70F) * sz;
                // i * 0.29 % 1.75 scatters the heights: i = 7 gives 2.03 % 1.75 = 0.28, so that
                // panel sits near 0.58.
                float y = 0.30F + (i * 0.29F % 1.75F) + 0.06F * (float) Math.sin(time * 1.5F + i);
                float nx = (float) Math.cos(a), nz = (float) Math.sin(a);
                int c = color(kind, s, 0.2F + 0.6F * (i % 3 / 2.0F), i / 14.0F, time);
                float gs = outer ? 0.12F * sz : 0.09F * sz;
                // Each panel's glyph steps three times a second, offset by 5 per panel and taken
                // modulo the glyph count; the crossed second panel shows the same glyph.
                out.panel(r * nx, y, r * nz, gs, gs, nx, nz, 8 + (int) Math.floorMod(((long) (time * 3.0F) + i * 5L), (long) "0123457\uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff97\uff9c".length()), c, 0.9F);
                out.panel(r * nx, y, r * nz, gs, gs, -nz, nx, 8 + (int) Math.floorMod(((long) (time * 3.0F) + i * 5L), (long) "0123457\uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff97\uff9c".length()), color(kind, s, 0.2F, i / 14.0F, time), 0.7F);
            }
        }

        /* ---------------- hologram primitives ---------------- */

        /**
         * A horizontal circle at height {@code y}, built from {@code segments} short beam
         * chords; skipped when nearly invisible.
         */
        private static void ring(Out out, float r, float y, int segments, float width, int color, float alpha) {
            // A nearly invisible ring returns before sending any segment, which skips up to 96
            // beams for scan rings near the ends of their sweep.
            if (alpha <= 0.01F) {
                return;
            }
            float step = (float) (Math.PI * 2.0 / segments);
            for (int i = 0; i < segments; i++) {
                float a1 = i * step;
                float a2 = a1 + step;
                out.beam(r * (float) Math.cos(a1), y, r * (float) Math.sin(a1), r * (float) Math.cos(a2), y, r * (float) Math.sin(a2), width, color, alpha);
            }
        }

        /* ---------------- storm ---------------- */

        private void drawStorm(Settings s, Out out) {
            float sz = s.size();

            float r = 0.42F * sz; /* a ring of strike nodes hugging the body */

            /* a faint charged aura so the body is still visible around the arcs */
            out.sprite(0, 1.0F, 0, 1.3F * sz, color(kind, s, 0.5F, 0, time), 0.05F + 0.04F * (float) Math.abs(Math.sin(time * 17.0F)), 0);

            // Each bolt is rebuilt on every draw from a Random seeded with the arc seed plus its
            // age in thirtieths of a second, so its shape holds for about 33 ms of age and then
            // re-forks, and two draws within the same age bucket match.
            for (Arc arc : arcs) {
                /* jitter deterministically off age so the bolt re-forks as it ages */
                Random jitter = new Random(arc.seed + (long) (arc.age * 30.0F));

                int points = 7;
                float[] xs = new float[points];
                float[] ys = new float[points];
                float[] zs = new float[points];

                for (int i = 0; i < points; i++) {
                    float f = i / (float) (points - 1);

                    /* interpolate between the arc's two ends; jitter the inner points only */
                    float a = arc.a1 + (arc.a2 - arc.a1) * f;
                    float h = arc.h1 + (arc.h2 - arc.h1) * f;
                    // Both endpoints are left unjittered, so the bolt starts and ends on the node
                    // circle where emitStorm placed the sparks.
                    float rr = r + (i == 0 || i == points - 1 ? 0 : (jitter.nextFloat() - 0.5F) * 0.22F * sz);

                    xs[i] = rr * (float) Math.cos(a);
                    zs[i] = rr * (float) Math.sin(a);
                    ys[i] = h + (i == 0 || i == points - 1 ? 0 : (jitter.nextFloat() - 0.5F) * 0.18F * sz);
                }

                float f = arc.age / arc.life;
                // Alpha fades linearly over the arc's life with a per-bucket flicker that takes
                // off up to 30 percent.
                float alpha = (1.0F - f) * (0.7F + 0.3F * jitter.nextFloat()); /* guttering */

                // The seed's low bit picks a gradient end and its low byte the rainbow hue seed.
                int c = color(kind, s, (arc.seed & 1L) == 0 ? 0 : 1, (arc.seed & 0xFF) / 255.0F, time);

                for (int i = 0; i < points - 1; i++) {
                    /* a fat soft outer skin plus a hot white core = a proper electric bolt */
                    out.beam(xs[i], ys[i], zs[i], xs[i + 1], ys[i + 1], zs[i + 1], 0.17F * sz, c, alpha * 0.65F);
                    out.beam(xs[i], ys[i], zs[i], xs[i + 1], ys[i + 1], zs[i + 1], 0.05F * sz, 0xFFFFFF, alpha);
                }

                /* the flash at the striking node */
                out.sprite(xs[points - 1], ys[points - 1], zs[points - 1], 0.12F * sz, c, alpha, 0);
            }
        }

        /**
         * Shell colours used when the colour id is 0.
         */
        private static final int[] FIREWORK_COLORS = {
                0xFF4D6D, 0xFFD84D, 0x5CFFB0, 0x6FA8FF,
                0xD86CFF, 0xFF8A3D
        };
        // fractional spawn carry-over, one slot per spawn site
        private final float[] debts = new float[3];
        /**
         * Number of equalizer bars around the ring.
         */
        private static final int BARS = 32;
        /**
         * Seconds per beat in the bass preset's fixed rhythm, about 128 beats a minute.
         */
        private static final float BEAT = 0.47F;

        private int count(float t, float perSecond, int slot) {
            // Same carry scheme as the two-argument count but with a separate debt per slot, so
            // sites with different rates, such as seraph halos at 3.2 per second and sparkles at
            // 9, keep their own fractions. Valid slots are 0, 1 and 2.
            debts[slot] += t * perSecond * particleScale;
            int n = (int) debts[slot];
            debts[slot] -= n;
            return n;
        }

        /**
         * Creates a particle at an absolute position with zero velocity, rot, spin and tint, and
         * adds it through add, which sets its seed and may evict the oldest. Callers set velocity
         * and the rest on the returned object.
         */
        private P spawn(double x, double y, double z, float life, float size, int shape) {
            P p = new P();
            p.x = x; p.y = y; p.z = z;
            p.life = life;
            p.size = size;
            p.shape = shape;
            add(p);
            return p;
        }

        /** Fade in over age*in clamped at 1, fade out over the remaining life. */
        private static float fade(P p, float in, float out) {
            // With in = 3, out = 1.5 and life 2, the value is 0.3 at age 0.1, 1 from about 0.33 s
            // to 1.33 s, and 0.3 again at age 1.8. The outer clamp keeps it in 0 to 1.
            return Math.max(0.0F, Math.min(1.0F, Math.min(p.age * in, (p.life - p.age) * out)));
        }

        private static float twinkle(P p, float rate) {
            // Brightness between 0.1 and 1.0, oscillating at rate radians per second, with seed *
            // 40 keeping particles out of step.
            return 0.55F + 0.45F * sin(p.age * rate + p.seed * 40.0F);
        }

        private void emitSeraph(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();

            // halo: rings spawned above the head, sinking slowly
            for (int k = count(t, 3.2F * s.density(), 0); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.3F, 1.05F) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(2.35F, 2.75F), pz + Math.sin(a) * r,
                        rnd(5.5F, 7.0F), rnd(0.10F, 0.14F) * sz, 7);
                // Shape 7 halos start 2.35 to 2.75 up and sink 0.24 to 0.34 per second over 5.5 to
                // 7 s; spin is the rocking rate move2 uses.
                p.vy = -rnd(0.24F, 0.34F);
                p.spin = rnd(1.5F, 2.3F);
            }

            // sparkle: small glints drifting up around the body
            for (int k = count(t, 9.0F * s.density(), 1); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.25F, 0.95F) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.1F, 2.2F), pz + Math.sin(a) * r,
                        rnd(1.0F, 1.6F), rnd(0.045F, 0.075F) * sz, 11);
                // Sparkles rise slowly through the body height.
                p.vy = rnd(0.12F, 0.3F);
            }
        }

        private void emitSakura(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            for (int k = count(t, 24.0F * s.density(), 0); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.45F, 0.95F) * sz;
                // Shape 8 petals start near the feet and rise; move2 swirls them round the anchor
                // while their radius slowly grows.
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.0F, 0.5F), pz + Math.sin(a) * r,
                        rnd(3.2F, 4.4F), rnd(0.055F, 0.085F) * sz, 8);
                p.vy = rnd(0.4F, 0.65F);
                p.rot = rnd(0.0F, (float) (Math.PI * 2));
                // spin gets a random sign, so petals turn both ways.
                p.spin = rnd(2.0F, 5.0F) * (random.nextBoolean() ? 1 : -1);
            }
        }

        private void emitGalaxy(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();

            // comets: streaks that whip around the rim and fall
            for (int k = count(t, 0.7F * s.density(), 0); k > 0; k--) {
                // Comets start on the 1.3-radius rim, times size, 2.3 to 2.9 up, moving
                // tangentially at 2.2 in either direction while falling 1.0 to 1.5 per second.
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float dir = random.nextBoolean() ? 1.0F : -1.0F;
                float r = 1.3F * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(2.3F, 2.9F), pz + Math.sin(a) * r,
                        rnd(0.55F, 0.8F), rnd(0.060F, 0.080F) * sz, 1004);
                p.vx = -sin(a) * 2.2F * dir;
                p.vz = cos(a) * 2.2F * dir;
                p.vy = -rnd(1.0F, 1.5F);
            }

            // Dust rises from a disc on the floor; move2 turns it with the galaxy.
            for (int k = count(t, 10.0F * s.density(), 1); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                // sqrt keeps the dust uniform across the disc instead of clumping at the centre
                float r = (float) Math.sqrt(random.nextFloat()) * 1.3F * sz;
                P p = spawn(px + Math.cos(a) * r, py + 0.06, pz + Math.sin(a) * r,
                        rnd(1.5F, 2.4F), rnd(0.025F, 0.045F) * sz, 1);
                p.vy = rnd(0.25F, 0.5F);
            }
        }

        private void emitCrystal(float t, Settings s, double px, double py, double pz) {
            // Sparkles fall from random shards. The count and positions come from the same
            // shardCount and shard that drawCrystal uses, so each starts on a visible crystal.
            int n = shardCount(s);
            for (int k = count(t, 12.0F * s.density(), 0); k > 0; k--) {
                int i = random.nextInt(n);
                float[] at = shard(i, n, s);
                P p = spawn(px + at[0] + rnd(-0.06F, 0.06F), py + at[1] + rnd(-0.12F, 0.12F),
                        pz + at[2] + rnd(-0.06F, 0.06F), rnd(0.9F, 1.5F), rnd(0.035F, 0.060F) * s.size(), 11);
                p.vx = rnd(-0.1F, 0.1F);
                p.vy = rnd(-0.18F, 0.05F);
                p.vz = rnd(-0.1F, 0.1F);
                // tint carries the shard index
                p.tint = i;
            }
        }

        private void emitSoul(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            for (int k = count(t, 14.0F * s.density(), 0); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.55F, 0.7F) * sz;
                // Wisp sparks rise 0.6 to 1.0 per second from a ring 0.55 to 0.7 times size out.
                P p = spawn(px + Math.cos(a) * r, py + 0.1, pz + Math.sin(a) * r,
                        rnd(1.2F, 1.8F), rnd(0.035F, 0.055F) * sz, 0);
                p.vy = rnd(0.6F, 1.0F);
            }
        }

        private void emitButterflies(float t, Settings s, double px, double py, double pz) {
            int n = butterflyCount(s);
            for (int k = count(t, 10.0F * s.density(), 0); k > 0; k--) {
                // The sparkle starts at the current position of butterfly i, so it trails that
                // butterfly; tint keeps i for the colour in drawParticle.
                int i = random.nextInt(n);
                float[] at = butterfly(i, s, time);
                P p = spawn(px + at[0], py + at[1], pz + at[2],
                        rnd(1.0F, 1.6F), rnd(0.03F, 0.05F) * s.size(), 11);
                p.vx = rnd(-0.08F, 0.08F);
                p.vy = -rnd(0.10F, 0.30F);
                p.vz = rnd(-0.08F, 0.08F);
                p.tint = i;
            }
        }

        private void emitFireworks(float t, Settings s, double px, double py, double pz) {
            // Rockets leave a ring 0.55 to 0.9 out, lean slightly toward the centre axis, and
            // climb at 4.2 to 4.6 against the gravity of 3 that move2 applies. With a life near
            // 0.6 s they burst about 2.2 up: 0.1 + 4.4 * 0.6 - 0.5 * 3 * 0.6^2.
            for (int k = count(t, 1.1F * s.density(), 0); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.55F, 0.9F) * s.size();
                P p = spawn(px + Math.cos(a) * r, py + 0.1, pz + Math.sin(a) * r,
                        rnd(0.55F, 0.62F), 0.07F * s.size(), 1000);
                p.vx = -cos(a) * rnd(0.1F, 0.3F);
                p.vy = rnd(4.2F, 4.6F);
                p.vz = -sin(a) * rnd(0.1F, 0.3F);
            }
        }

        /** Blooms one firework from a dying rocket: a type + a primary/secondary colour pair. */
        private void burst(P rocket, Settings s) {
            float sz = s.size();
            // Three shell types: 0 a sphere, 1 a flat ring, 2 a slower, longer-lived sphere of
            // willow sparks.
            int type = random.nextInt(3);
            int c1 = burstColor(s);
            // About a third of shells get a second colour, used by every other spark.
            int c2 = random.nextFloat() < 0.35F ? burstColor(s) : c1;

            // The flash is a separate 0.3 s particle with role 1003, carrying the primary colour
            // in tint.
            P flash = spawn(rocket.x, rocket.y, rocket.z, 0.30F, 0.7F * sz, 1003);
            flash.tint = c1;

            // Count scales with density: density 1 gives 44, or 30 for rings, and density 2 gives
            // round(44 * 1.4) = 62. The 1.6 cap sits above the 1.4 that the maximum density of 2
            // reaches.
            int n = Math.round((type == 1 ? 30 : 44)
                    * Math.min(1.6F, 0.6F + 0.4F * s.density()));
            // willow (type 2) shells open slower
            float speed = (type == 2 ? 1.15F : 1.6F) * sz;

            // each shell gets its own orientation so bursts face different ways
            float tilt = rnd(0.3F, 0.9F);
            // tilt and turn give each ring shell its own plane; sphere shells do not use them.
            float turn = rnd(0.0F, (float) (Math.PI * 2));

            for (int k = 0; k < n; k++) {
                float dx, dy, dz;
                if (type == 1) {
                    // Ring sparks are evenly spaced on a unit circle, tilted about x and then
                    // yawed about y.
                    float a = k * (float) (Math.PI * 2) / n;
                    float rx = cos(a), rz = sin(a);
                    // tilt about X, yaw about Y
                    float ry = -rz * sin(tilt);
                    rz *= cos(tilt);
                    dx = rx * cos(turn) - rz * sin(turn);
                    dz = rx * sin(turn) + rz * cos(turn);
                    dy = ry;
                } else {
                    // sphere
                    dy = rnd(-1.0F, 1.0F);
                    float a = rnd(0.0F, (float) (Math.PI * 2));
                    // A height uniform in [-1, 1] with a uniform angle spreads directions evenly
                    // over the sphere; rr is the circle radius at that height.
                    float rr = (float) Math.sqrt(1.0F - dy * dy);
                    dx = rr * cos(a);
                    dz = rr * sin(a);
                }

                // Speeds vary from 85 to 105 percent of the shell speed, 1.6 times size, or 1.15
                // for willow.
                float v = speed * rnd(0.85F, 1.05F);
                P p = spawn(rocket.x, rocket.y, rocket.z,
                        type == 2 ? rnd(1.6F, 2.1F) : rnd(0.95F, 1.35F),
                        rnd(0.065F, 0.085F) * sz,
                        type == 2 ? 1002 : 1001);
                // Sparks inherit 30 percent of the rocket's horizontal velocity and 15 percent of
                // its vertical velocity at the burst.
                p.vx = dx * v + rocket.vx * 0.3F;
                p.vy = dy * v + rocket.vy * 0.15F;
                p.vz = dz * v + rocket.vz * 0.3F;
                // willow is warm, unless the colour setting overrides it
                p.tint = type == 2 && s.color() == 0 ? 0xFFC45C : (k % 2 == 0 ? c1 : c2);
            }
        }

        private int burstColor(Settings s) {
            // Shell colours follow the colour setting: the fixed FIREWORK_COLORS for 0, a random
            // full hue for RAINBOW, and otherwise a random point on the tint gradient.
            if (s.color() == 0) return FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)];
            if (s.color() == RAINBOW) return hsv(random.nextFloat(), 0.7F, 1.0F);
            return color(kind, s, random.nextFloat(), 0.0F, time);
        }

        private void emitDragon(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();

            for (int d = 0; d < 2; d++) {
                boolean yin = d == 1;
                // Sampling the spine 0.06 s earlier gives the neck, and head minus neck gives the
                // direction the fire is breathed along.
                float[] head = dragonSpine(time, sz, yin);
                float[] neck = dragonSpine(time - 0.06F, sz, yin);
                float hx = head[0] - neck[0], hy = head[1] - neck[1], hz = head[2] - neck[2];
                // The length is floored at 0.0001 so normalising cannot divide by zero.
                float len = Math.max(0.0001F, (float) Math.sqrt(hx * hx + hy * hy + hz * hz));
                hx /= len; hy /= len; hz /= len;

                // fire: breathed ahead of each head
                for (int k = count(t, 9.0F * s.density(), d); k > 0; k--) {
                    P p = spawn(px + head[0] + hx * 0.15F * sz,
                            py + head[1] + hy * 0.15F * sz,
                            pz + head[2] + hz * 0.15F * sz,
                            rnd(0.5F, 0.8F), rnd(0.05F, 0.08F) * sz, 0);
                    float v = rnd(0.8F, 1.4F);
                    p.vx = hx * v + rnd(-0.35F, 0.35F);
                    p.vy = hy * v + rnd(-0.2F, 0.35F);
                    p.vz = hz * v + rnd(-0.35F, 0.35F);
                    // tint marks which dragon
                    p.tint = d;
                }
            }

            // scales: glints shed along the body behind the head
            for (int k = count(t, 6.0F * s.density(), 2); k > 0; k--) {
                int d = random.nextInt(2);
                // Scales appear on spine points 0.2 to 3.4 s behind the head, inside the 3.57 s of
                // body that drawDragon draws with 42 segments of 0.085.
                float[] at = dragonSpine(time - rnd(0.2F, 3.4F), sz, d == 1);
                P p = spawn(px + at[0], py + at[1], pz + at[2],
                        rnd(1.0F, 1.5F), rnd(0.035F, 0.055F) * sz, 11);
                p.vy = -rnd(0.05F, 0.2F);
                p.tint = d;
            }
        }

        private void emitRibbons(float t, Settings s, double px, double py, double pz) {
            int n = ribbonCount(s);
            for (int k = count(t, 14.0F * s.density(), 0); k > 0; k--) {
                int i = random.nextInt(n);
                // f between 0.1 and 0.9 keeps sparks off the ribbon tips, where drawRibbons
                // narrows the ribbon to nothing.
                float f = rnd(0.1F, 0.9F);
                // a random point along a random ribbon
                float[] at = ribbonPoint(i, n, f, s);
                P p = spawn(px + at[0], py + at[1], pz + at[2],
                        rnd(1.0F, 1.6F), rnd(0.03F, 0.05F) * s.size(),
                        random.nextInt(3) == 0 ? 11 : 0);
                // lazy drift so the train reads as loose ribbon, not a rigid curve
                p.vx = rnd(-0.06F, 0.06F);
                p.vy = rnd(-0.08F, 0.10F);
                p.vz = rnd(-0.06F, 0.06F);
                // rot carries f, the position along the ribbon
                p.rot = f;
            }
        }

        private final float[] barLevel = new float[BARS];
        private final float[] barPeak = new float[BARS];
        private final float[] peakFall = new float[BARS];
        private int lastBeat = -1;
        private static final int ROLE_RAIN = 1007;
        private static final int ROLE_SPLASH = 1008;
        private static final int ROLE_DROPLET = 1009;
        private static final float STRIKE = 1.4F;

        /** Kick envelope: 1 on the beat, decaying exponentially until the next one. */
        private float kick() {
            // 1 at each beat start, decaying to exp(-7), about 0.0009, just before the next one.
            return (float) Math.exp(-(time % BEAT) / BEAT * 7.0F);
        }

        private void updateBass(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            float env = kick();
            for (int i = 0; i < BARS; i++) {
                // low bars at both ends of the ring react most to the kick
                float bass = (float) Math.pow(Math.abs(cos(i * (float) (Math.PI * 2) / 32.0F * 0.5F)), 3.0);
                // The target is a 0.12 floor, plus a kick term weighted toward bars near both ends
                // of the index range, where pow(|cos(i * pi / 32)|, 3) is near 1 (bar 0 gives 1,
                // bar 16 gives 0), plus a slow two-sine shimmer. At bar 0 right on a beat the kick
                // term alone adds 0.85 times a 0.5 to 1.0 wobble.
                float target = 0.12F
                        + env * (0.35F + 0.5F * bass) * (0.75F + 0.25F * sin(i * 0.9F + time * 2.1F))
                        + 0.22F * (0.5F + 0.5F * sin(time * 7.3F + i * 1.7F))
                        * (0.5F + 0.5F * sin(time * 3.1F - i * 0.6F));
                // bars jump up instantly and fall back at a fixed rate
                barLevel[i] = target > barLevel[i] ? target : Math.max(target, barLevel[i] - 2.2F * t);
                // Peaks latch a new level and reset their fall speed; otherwise they fall with a
                // speed that grows 2.5 per second each second, never dropping below the bar.
                if (barLevel[i] >= barPeak[i]) {
                    barPeak[i] = barLevel[i];
                    peakFall[i] = 0.0F;
                } else {
                    // peak markers fall with growing speed
                    peakFall[i] += 2.5F * t;
                    barPeak[i] = Math.max(barLevel[i], barPeak[i] - peakFall[i] * t);
                }
            }
            // Beat index from the emitter clock. With steps from tick, one step is at most 0.25 s,
            // shorter than a beat, so no beat index is skipped.
            int beat = (int) (time / BEAT);
            if (beat != lastBeat) {
                // every fourth beat is a drop
                boolean drop = lastBeat >= 0 && beat % 4 == 0;
                // lastBeat starts at -1, so the first beat seen makes a ring but never a drop.
                lastBeat = beat;
                // Each beat sends a ground ring (1005), which drawParticle grows outward.
                spawn(px, py + 0.04, pz, 0.65F, 0.3F * sz, 1005);
                if (drop) {
                    // A drop adds a rising column (1006) and round(12 * density) sparks; that
                    // count does not use particleScale.
                    spawn(px, py + 0.05, pz, 0.6F, 0.58F * sz, 1006).vy = 3.6F;
                    for (int k = 0; k < Math.round(12.0F * s.density()); k++) {
                        float a = rnd(0.0F, (float) (Math.PI * 2));
                        float r = 0.8F * sz;
                        P p = spawn(px + Math.cos(a) * r, py + rnd(0.3F, 0.7F), pz + Math.sin(a) * r,
                                rnd(0.5F, 0.75F), rnd(0.04F, 0.06F) * sz, 11);
                        p.vx = cos(a) * rnd(1.0F, 1.8F);
                        p.vy = rnd(1.0F, 2.0F);
                        p.vz = sin(a) * rnd(1.0F, 1.8F);
                    }
                }
            }
        }

        /**
         * Velocity, rotation and, for rotating presets, position updates for the presets that move
         * has no case for. move applies the Euler step after this returns.
         */
        private void move2(P p, float t, double px, double pz) {
            switch (kind) {
                case SERAPH:
                    if (p.shape == 7) {
                        // halo rings rock as they sink
                        float phase = p.age * p.spin + p.seed * 20.0F;
                        float axis = p.seed * (float) (Math.PI * 2);
                        p.rot = 0.85F * sin(phase);
                        p.vx = cos(axis) * cos(phase) * 0.3F;
                        p.vz = sin(axis) * cos(phase) * 0.3F;
                    }
                    break;
                case SAKURA:
                    // orbit the player with a slow growth factor, so the petals spread outward
                    double dx = p.x - px;
                    double dz = p.z - pz;
                    // Angular speed is 1.5 to 2.1 rad/s depending on seed, and grow multiplies the
                    // radius by 1 + 0.08t each step, about 8 percent per second.
                    double w = (1.5 + 0.6 * p.seed) * t;
                    double grow = 1.0 + 0.08 * t;
                    p.x = px + (dx * Math.cos(w) - dz * Math.sin(w)) * grow;
                    p.z = pz + (dx * Math.sin(w) + dz * Math.cos(w)) * grow;
                    p.vy *= 1.0F - 0.12F * t;
                    // flutter so petals catch air instead of ribbon straight down
                    p.vx = sin(p.age * 3.1F + p.seed * 17.0F) * 0.12F;
                    p.vz = cos(p.age * 2.7F + p.seed * 11.0F) * 0.12F;
                    p.rot += p.spin * t;
                    break;
                case GALAXY:
                    // Only dust (shape 1) turns with the galaxy, at 0.45 rad/s; comets (1004) keep
                    // their straight flight.
                    if (p.shape == 1) {
                        double ox = p.x - px;
                        double oz = p.z - pz;
                        double aw = 0.45 * t;
                        p.x = px + ox * Math.cos(aw) - oz * Math.sin(aw);
                        p.z = pz + ox * Math.sin(aw) + oz * Math.cos(aw);
                    }
                    break;
                case SOUL:
                    // gentle lateral motion
                    p.vx = sin(p.age * 4.0F + p.seed * 10.0F) * 0.15F;
                    p.vz = cos(p.age * 3.4F + p.seed * 7.0F) * 0.15F;
                    break;
                case BASS:
                    // Only sparks (shape 11) feel gravity; rings and the riser keep the velocity
                    // they were given.
                    if (p.shape == 11) p.vy -= 5.0F * t;
                    break;
                case RAIN:
                    // droplets fall under gravity
                    if (p.shape == ROLE_DROPLET) {
                        // Only droplets (1009) get gravity. Drops (1007) keep a constant fall
                        // speed, which is what lets their computed life end them just above the
                        // feet.
                        p.vy -= 6.0F * t;
                    }
                    break;
                case LANTERN:
                    // Only lantern bodies (shape 15) sway; spin sets each one's sway rate.
                    if (p.shape == LANTERN) {
                        // flames sway independently so the cluster flickers instead of marching together
                        p.vx = sin(p.age * p.spin + p.seed * 10.0F) * 0.06F;
                        p.vz = cos(p.age * p.spin * 0.8F + p.seed * 7.0F) * 0.06F;
                        p.rot = sin(p.age * p.spin + p.seed * 10.0F) * 0.08F;
                    }
                    break;
                case CHRONO:
                    {
                        // Every chrono particle is carried round the anchor at 0.8 rad/s, sparkles
                        // and glows alike.
                        double cx = p.x - px;
                        double cz = p.z - pz;
                        double cw = 0.8 * t;
                        p.x = px + cx * Math.cos(cw) - cz * Math.sin(cw);
                        p.z = pz + cx * Math.sin(cw) + cz * Math.cos(cw);
                    }
                    break;
                case PYJAMA:
                    // Shape 28 is SNOOZE and shape 6 is SMOKE; star particles (shape 1) only drift
                    // with their spawn velocity.
                    if (p.shape == 28) {
                        // flutters side to side as it falls, rot tilts the quad in place
                        p.vx = sin(p.age * p.spin + p.seed * 9.0F) * 0.14F;
                        p.rot = 0.35F * sin(p.age * p.spin + p.seed * 9.0F);
                    } else if (p.shape == 6) {
                        // slowly circles the player
                        double ox = p.x - px;
                        double oz = p.z - pz;
                        double aw = 0.18 * t;
                        p.x = px + ox * Math.cos(aw) - oz * Math.sin(aw);
                        p.z = pz + ox * Math.sin(aw) + oz * Math.cos(aw);
                    }
                    break;
                case LUCKY:
                    // coins fall and tumble, their horizontal drift slows
                    if (p.shape == 25) {
                        p.vy -= 5.5F * t;
                        p.rot += p.spin * t;
                        // Drag is floored at 0 so that a large step cannot reverse a coin's
                        // horizontal motion.
                        float drag = Math.max(0.0F, 1.0F - 0.6F * t);
                        p.vx *= drag;
                        p.vz *= drag;
                    }
                    break;
                case FIREWORK:
                    if (p.shape == 1000) {
                        // rocket climbs against gravity with a slight wobble
                        p.vy -= 3.0F * t;
                        p.vx += sin(p.age * 30.0F + p.seed * 40.0F) * 0.6F * t;
                    } else if (p.shape == 1001) {
                        // drag + gravity: the shell blooms then droops
                        float drag = Math.max(0.0F, 1.0F - 1.5F * t);
                        p.vx *= drag;
                        p.vy = p.vy * drag - 1.6F * t;
                        p.vz *= drag;
                    } else if (p.shape == 1002) {
                        // willow sparks: lighter drag and gravity, so they hang longer
                        float drag = Math.max(0.0F, 1.0F - 1.1F * t);
                        p.vx *= drag;
                        p.vy = p.vy * drag - 1.2F * t;
                        p.vz *= drag;
                    }
                    break;
                case DRAGON:
                    // flame: brakes fast and rises
                    if (p.shape == 0) {
                        // Flames (shape 0) brake hard, by a factor of 1 - 1.8t per step, and drift
                        // upward at 0.3; scales keep their slow fall.
                        float drag = Math.max(0.0F, 1.0F - 1.8F * t);
                        p.vx *= drag;
                        p.vy = p.vy * drag + 0.3F * t;
                        p.vz *= drag;
                    }
                    break;
                case BLADES:
                    if (p.shape == 11) p.vy -= 5.0F * t;
                    break;
                default:
                    break;
            }
        }

        /**
         * t here is the particle's life fraction f from draw, not a time step, and x, y, z are
         * relative to the anchor.
         */
        private void drawParticle(P p, Settings s, float x, float y, float z, float t, Out out) {
            int c;
            float alpha;
            switch (this.kind) {
                case DRAGON -> {
                    c = dragonGlow(s, p.tint == 1, 0.2F + 0.5F * t);
                    if (p.shape == 0) {
                        out.sprite(x, y, z, p.size * (0.6F + 1.2F * t), c,
                                0.85F * (float) Math.pow(1.0F - t, 1.3D), 0);
                    } else {
                        out.sprite(x, y, z, p.size, c,
                                fade(p, 5.0F, 1.5F) * twinkle(p, 10.0F), 11);
                    }
                }
                case SOUL -> out.sprite(x, y, z, p.size * (1.0F - 0.5F * t),
                        AuraEffects.color(this.kind, s, 0.2F + 0.5F * p.seed, p.seed, this.time),
                        (float) Math.pow(1.0F - t, 1.2D) * twinkle(p, 14.0F), 0);
                case CRYSTAL -> out.sprite(x, y, z, p.size * (1.0F - 0.4F * t),
                        AuraEffects.mix(AuraEffects.color(this.kind, s, p.seed, p.tint / 8.0F, this.time), 16777215, 0.35F),
                        fade(p, 6.0F, 2.0F) * twinkle(p, 11.0F), 11);
                case RIBBON -> out.sprite(x, y, z, p.size,
                        AuraEffects.color(this.kind, s, p.rot, p.seed, this.time),
                        fade(p, 5.0F, 1.6F) * twinkle(p, 10.0F), p.shape);
                case LANTERN -> {
                    // Lantern bodies (15) draw a wide glow, the body as 527 (UPRIGHT | LANTERN)
                    // turned by rot, and a small flame just below centre; all share a fade in over
                    // 1 s and out over the last 1.7 s.
                    if (p.shape == 15) {
                        float env = fade(p, 1.0F, 0.6F);
                        float flicker = 0.85F + 0.15F * AuraEffects.sin(p.age * 13.0F + p.seed * 30.0F);
                        out.sprite(x, y, z, p.size * 2.4F,
                                AuraEffects.color(this.kind, s, 0.6F, p.seed, this.time), 0.32F * env * flicker, 0);
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, 0.15F + 0.3F * p.seed, p.seed, this.time),
                                0.95F * env, 527, p.rot);
                        out.sprite(x, y - p.size * 0.5F, z, p.size * 0.35F, 16773824, env * flicker, 0);
                    } else {
                        out.sprite(x, y, z, p.size * (1.0F - 0.5F * t),
                                AuraEffects.color(this.kind, s, 0.3F + 0.5F * t, p.seed, this.time),
                                (1.0F - t) * twinkle(p, 14.0F), 0);
                    }
                }
                case CHRONO -> out.sprite(x, y, z, p.size,
                        AuraEffects.color(this.kind, s, p.seed, p.seed, this.time),
                        fade(p, 3.0F, 1.5F) * twinkle(p, 9.0F), p.shape);
                case GALAXY -> {
                    if (p.shape == 1004) {
                        c = AuraEffects.color(this.kind, s, 0.15F, p.seed, this.time);
                        alpha = (float) Math.sin(Math.PI * t);
                        out.beam(x, y, z, x - p.vx * 0.22F, y - p.vy * 0.22F, z - p.vz * 0.22F,
                                0.035F * s.size(), c, alpha * 0.6F);
                        out.sprite(x, y, z, p.size, AuraEffects.mix(c, 16777215, 0.5F), alpha, 11);
                    } else {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, 0.2F + 0.6F * p.seed, p.seed, this.time),
                                fade(p, 3.0F, 1.5F) * twinkle(p, 7.0F), 1);
                    }
                }
                case PYJAMA -> {
                    if (p.shape == 28) {
                        out.sprite(x, y, z, p.size * (1.0F + 0.7F * t),
                                AuraEffects.mix(AuraEffects.color(this.kind, s, 0.15F, p.seed, this.time), 16777215, 0.25F),
                                fade(p, 2.0F, 1.0F) * 0.95F, 1052, p.rot);
                    } else if (p.shape == 6) {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.mix(AuraEffects.color(this.kind, s, 1.0F, p.seed, this.time), 16777215, 0.55F),
                                fade(p, 1.0F, 0.8F) * 0.32F, 6);
                    } else {
                        out.sprite(x, y, z, p.size, AuraEffects.color(this.kind, s, p.seed, p.seed, this.time),
                                fade(p, 3.0F, 2.0F) * twinkle(p, 7.0F), 1);
                    }
                }
                case LUCKY -> {
                    if (p.shape == 25) {
                        // |cos(rot)| shrinks the coin toward 35 percent of its size at rot = pi /
                        // 2 and restores it at 0 and pi as rot advances with spin. The coin is
                        // drawn as 1049 (FACING | COIN) turned by a fixed per-coin angle, with a
                        // faint glow behind it.
                        float flip = Math.abs(AuraEffects.cos(p.rot));
                        int c2;
                        if (s.color() == 0) {
                            c2 = AuraEffects.mix(16757276, 16769898, 0.5F + 0.5F * AuraEffects.sin(p.rot));
                        } else {
                            c2 = AuraEffects.color(this.kind, s, 0.2F, p.seed, this.time);
                        }
                        float env = fade(p, 12.0F, 2.5F);
                        out.sprite(x, y, z, p.size * (0.35F + 0.65F * flip), c2, env, 1049, p.seed * 2.0F);
                        out.sprite(x, y, z, p.size * 1.6F, c2, env * 0.18F, 0);
                    } else {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, 0.1F + 0.3F * p.seed, p.seed, this.time),
                                fade(p, 4.0F, 1.5F) * twinkle(p, 10.0F), 11);
                    }
                }
                case BUTTERFLY -> out.sprite(x, y, z, p.size,
                        AuraEffects.color(this.kind, s, p.seed, p.tint / 6.0F, this.time),
                        fade(p, 6.0F, 1.6F) * twinkle(p, 12.0F), 11);
                case RAIN -> {
                    c = AuraEffects.color(this.kind, s, 0.25F, p.seed, this.time);
                    switch (p.shape) {
                        // A drop is drawn as a short vertical beam from its position up by p.size,
                        // 0.14.
                        case 1007 ->
                                out.beam(x, y, z, x, y + p.size, z, 0.022F * s.size(), c, 0.75F);
                        // Splashes (1008) grow from 0.02 by p.size times the life fraction, drawn
                        // as 261 (FLAT | HALO) with the size divided by 0.74.
                        case 1008 ->
                                out.sprite(x, y, z, (0.02F + t * p.size) / 0.74F, AuraEffects.mix(c, 16777215, 0.4F), (1.0F - t) * 0.7F, 261);
                        default -> out.sprite(x, y, z, p.size, c, 1.0F - t, 0);
                    }
                }
                // Koi sparkles are white 267 (FLAT | SPARKLE) plates at 80 percent of fade times
                // twinkle.
                case KOI -> out.sprite(x, y, z, p.size, 16777215,
                        fade(p, 6.0F, 3.0F) * twinkle(p, 12.0F) * 0.8F, 267);
                case BASS -> {
                    switch (p.shape) {
                        case 1005: {
                            // The beat ring grows from 0.35 by 3.4 per second of age, times size,
                            // and fades as (1 - f)^1.5.
                            float sss = (0.35F + p.age * 3.4F) * s.size();
                            out.sprite(x, y, z, sss / 0.74F,
                                    AuraEffects.color(this.kind, s, t, 0.0F, this.time),
                                    0.9F * (float) Math.pow(1.0F - t, 1.5D), 261);
                            break;
                        }
                        case 1006: {
                            // The drop riser widens slightly while its alpha follows sin(pi f),
                            // peaking at mid-life.
                            float rr = (p.size + 0.1F * t) / 0.74F;
                            out.sprite(x, y, z, rr,
                                    AuraEffects.color(this.kind, s, 1.0F - t, 0.5F, this.time),
                                    0.95F * (float) Math.sin(Math.PI * t), 261);
                            break;
                        }
                        default:
                            out.sprite(x, y, z, p.size,
                                    AuraEffects.color(this.kind, s, p.seed, p.seed, this.time), 1.0F - t, 11);
                            break;
                    }
                }
                case BLADES -> {
                    if (p.shape == 1005) {
                        // Blade impact rings start smaller than bass rings and grow at 2.4 per
                        // second.
                        float sss = (0.1F + p.age * 2.4F) * s.size();
                        out.sprite(x, y, z, sss / 0.74F,
                                AuraEffects.mix(AuraEffects.color(this.kind, s, 0.5F, 0.0F, this.time), 16777215, 0.3F),
                                0.9F * (float) Math.pow(1.0F - t, 1.4D), 261);
                    } else {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, p.seed, p.seed, this.time), 1.0F - t, 11);
                    }
                }
                case FIREWORK -> drawFireworkParticle(p, s, x, y, z, t, out);
                case SERAPH -> {
                    if (p.shape == 7) {
                        int c3 = AuraEffects.color(this.kind, s, 0.1F + 0.35F * p.seed, p.seed, this.time);
                        out.sprite(x, y, z, p.size, c3,
                                fade(p, 1.2F, 0.8F) * 0.9F, 519, p.rot);
                        out.sprite(x, y, z, p.size * 1.4F, c3,
                                fade(p, 1.2F, 0.8F) * 0.12F, 512);
                    } else {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, 0.7F, p.seed, this.time),
                                fade(p, 4.0F, 2.0F) * twinkle(p, 9.0F), 11);
                    }
                }
                case SAKURA -> out.sprite(x, y, z, p.size,
                        AuraEffects.color(this.kind, s, p.seed * 0.85F, p.seed, this.time),
                        fade(p, 2.0F, 1.2F) * 0.95F, 520, p.rot);
                default -> {
                }
            }
        }

        private void drawFireworkParticle(P p, Settings s, float x, float y, float z, float t, Out out) {
            float sz = s.size();
            switch (p.shape) {
                // Rockets draw a beam back along their velocity covering 0.14 s of travel, three
                // trailing dots and a bright head, all in fixed RGBs that ignore the colour
                // setting.
                case 1000 -> {
                    // rising rocket: streak, fading sparks behind it and a bright head
                    out.beam(x, y, z, x - p.vx * 0.14F, y - p.vy * 0.14F, z - p.vz * 0.14F, 0.05F * sz, 16757575, 0.6F);
                    for (int k = 1; k <= 3; k++) {
                        float back = 0.05F * k;
                        out.sprite(x - p.vx * back, y - p.vy * back, z - p.vz * back, 0.05F * sz * (1.0F - k / 4.0F),
                                16751165, 0.45F, 0);
                    }
                    out.sprite(x, y, z, p.size, 16773570, 1.0F, 0);
                }
                case 1003 -> out.sprite(x, y, z, p.size * (1.0F + t * 1.5F), AuraEffects.mix(p.tint, 16777215, 0.55F),
                        (1.0F - t) * 0.7F, 0);
                default -> {
                    boolean willow = p.shape == 1002;
                    // Sparks start white and reach their shell colour after 0.2 s of age.
                    int c = AuraEffects.mix(16777215, p.tint, Math.min(1.0F, p.age * 5.0F));
                    float alpha = (float) Math.pow(1.0F - t, 1.1D);
                    // late sparks crackle on and off
                    if (t > 0.55F && AuraEffects.sin(p.age * 55.0F + p.seed * 80.0F) < 0.0F) {
                        alpha *= 0.15F;
                    }
                    // Willow trails cover 0.12 s of travel against 0.07 for normal sparks, which
                    // with their lighter drag gives longer hanging streaks.
                    float trail = willow ? 0.12F : 0.07F;
                    out.beam(x, y, z, x - p.vx * trail, y - p.vy * trail, z - p.vz * trail, p.size * 0.7F, p.tint,
                            alpha * 0.55F);
                    out.sprite(x, y, z, p.size * 2.2F * (1.0F - 0.35F * t), p.tint, alpha * 0.3F, 0);
                    out.sprite(x, y, z, p.size * (1.0F - 0.35F * t), c, alpha, 11);
                }
            }
        }

        private void drawSeraph(Settings s, Out out) {
            float sz = s.size();
            // The halo floats 2.17 up, bobbing 0.03. Its radius hr grows only a fifth as fast as
            // size: 0.4 at size 1 and 0.36 at size 0.5.
            float hy = 2.17F + 0.03F * AuraEffects.sin(this.time * 1.6F);
            float hr = 0.4F * (0.8F + 0.2F * sz);
            float shimmer = 0.5F + 0.5F * AuraEffects.sin(this.time * 2.3F);
            // halo
            out.sprite(0.0F, hy, 0.0F, hr, AuraEffects.color(this.kind, s, 0.55F, 0.0F, this.time), 0.95F, 261);
            out.sprite(0.0F, hy, 0.0F, hr * 1.12F, AuraEffects.color(this.kind, s, 0.2F, 0.0F, this.time),
                    0.25F + 0.2F * shimmer, 261);
            out.sprite(0.0F, hy, 0.0F, hr * 1.4F, AuraEffects.color(this.kind, s, 0.8F, 0.0F, this.time), 0.25F, 2);
            for (int i = 0; i < 6; i++) {
                float a = i * 6.2831855F / 6.0F + this.time * 0.8F;
                // Cubing keeps most halo sparkles small, with brief bright peaks.
                float tw = (float) Math.pow(0.5D + 0.5D * Math.sin(this.time * 3.2F + i * 2.1F), 3.0D);
                out.sprite(hr * 0.74F * AuraEffects.cos(a), hy, hr * 0.74F * AuraEffects.sin(a),
                        (0.04F + 0.06F * tw) * sz,
                        AuraEffects.mix(AuraEffects.color(this.kind, s, 0.3F, i / 6.0F, this.time), 16777215, 0.4F),
                        0.4F + 0.6F * tw, 11);
            }
            // light shafts falling around the body
            for (int i = 0; i < 9; i++) {
                float a = i * 6.2831855F / 9.0F + this.time * 0.15F;
                float r = (0.6F + 0.18F * AuraEffects.sin(i * 2.7F)) * sz;
                float glow = 0.5F + 0.5F * AuraEffects.sin(this.time * 1.3F + i * 2.1F);
                int c = AuraEffects.color(this.kind, s, 0.15F, i / 9.0F, this.time);
                float x = r * AuraEffects.cos(a);
                float z = r * AuraEffects.sin(a);
                // Each shaft is two beams, from 2.75 to 1.35 and from 1.35 to the floor, spreading
                // outward by 8 and then 15 percent, with the lower part at half the alpha.
                out.beam(x, 2.75F, z, x * 1.08F, 1.35F, z * 1.08F, 0.22F * sz, c, 0.075F * glow);
                out.beam(x * 1.08F, 1.35F, z * 1.08F, x * 1.15F, 0.02F, z * 1.15F, 0.22F * sz, c, 0.035F * glow);
            }
            out.sprite(0.0F, 0.03F, 0.0F, 1.15F * sz, AuraEffects.color(this.kind, s, 0.5F, 0.0F, this.time), 0.2F, 2);
            out.sprite(0.0F, 0.04F, 0.0F, 0.9F * sz / 0.74F, AuraEffects.color(this.kind, s, 0.6F, 0.0F, this.time),
                    0.15F + 0.1F * shimmer, 261);
        }

        private void drawSakura(Settings s, Out out) {
            float sz = s.size();
            out.sprite(0.0F, 0.03F, 0.0F, 1.2F * sz, AuraEffects.color(this.kind, s, 0.9F, 0.0F, this.time), 0.16F, 2);
            int blossoms = 9;
            // ring of five-petal blossoms on the ground
            for (int b = 0; b < blossoms; b++) {
                // Nine blossoms on a 0.8-radius ring turn at 0.25 rad/s. Each has five petals
                // round its centre at a radius that breathes between 0.7 and 1.0 times 0.045 times
                // size.
                float a = b * 6.2831855F / blossoms + this.time * 0.25F;
                float bx = 0.8F * sz * AuraEffects.cos(a);
                float bz = 0.8F * sz * AuraEffects.sin(a);
                float open = 0.85F + 0.15F * AuraEffects.sin(this.time * 1.4F + b * 1.9F);
                float spin = a * 1.7F + this.time * 0.3F;
                int c = AuraEffects.color(this.kind, s, 0.25F + 0.5F * (b % 3 / 2.0F), (float) b / blossoms, this.time);
                for (int k = 0; k < 5; k++) {
                    float pa = spin + k * 6.2831855F / 5.0F;
                    float pr = 0.045F * sz * open;
                    // 264 is FLAT | PETAL; the rotation follows each petal's angle, so petals turn
                    // with their place around the blossom.
                    out.sprite(bx + pr * AuraEffects.cos(pa), 0.05F, bz + pr * AuraEffects.sin(pa), 0.05F * sz, c,
                            0.75F, 264, -pa - 1.5707964F);
                }
                out.sprite(bx, 0.06F, bz, 0.03F * sz, 16774338, 0.9F, 267);
            }
            // rising spiral streams
            for (int k = 0; k < 3; k++) {
                // Three streams rise in turn, each restarting every 2.22 s, a third of a cycle
                // apart, widening from 0.75 to 1.0 times size as they climb 2.1.
                float f0 = (this.time * 0.45F + k / 3.0F) % 1.0F;
                float a0 = k * 6.2831855F / 3.0F + this.time * 1.4F;
                float r = (0.75F + f0 * 0.25F) * sz;
                float[] prev = null;
                for (int j = 0; j <= 12; j++) {
                    float a = a0 + j * 0.12F;
                    float[] q = {r * AuraEffects.cos(a), 0.1F + f0 * 2.1F + j * 0.025F, r * AuraEffects.sin(a)};
                    if (prev != null) {
                        // Alpha is zero at both ends of the climb and at both ends of the 12-beam
                        // streak.
                        float alpha = (float) Math.sin(Math.PI * f0) * 0.3F
                                * (float) Math.sin(Math.PI * j / 12.0D);
                        out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.025F * sz,
                                AuraEffects.color(this.kind, s, 0.0F, k / 3.0F, this.time), alpha);
                    }
                    prev = q;
                }
            }
        }

        private void drawGalaxy(Settings s, Out out) {
            float sz = s.size();
            float big = 1.35F * sz;
            out.sprite(0.0F, 0.04F, 0.0F, 0.7F * sz,
                    AuraEffects.color(this.kind, s, 0.0F, 0.0F, this.time), 0.7F, 2);
            out.sprite(0.0F, 0.03F, 0.0F, big * 1.1F, AuraEffects.color(this.kind, s, 0.6F, 0.0F, this.time), 0.24F, 2);
            for (int j = 0; j < 14; j++) {
                int arm = j % 2;
                // j / 2 / 6 divides as integers first: clouds pair up by j / 2 from 0 to 6, so rf
                // runs from 0.22 to 0.97 in steps of 0.125 on each of the two arms.
                float rf = 0.22F + 0.75F * (j / 2 / 6.0F);
                // Angular speed 0.55 / (0.35 + rf) turns inner clouds faster, 0.96 rad/s at rf
                // 0.22 and 0.42 at rf 0.97; rf * 3.4 bends the arms into a spiral.
                float a = arm * 3.1415927F + rf * 3.4F + this.time * 0.55F / (0.35F + rf);
                out.sprite(rf * big * AuraEffects.cos(a), 0.05F, rf * big * AuraEffects.sin(a),
                        (0.36F + 0.18F * rf) * sz,
                        AuraEffects.color(this.kind, s, 0.25F + 0.7F * rf, j / 14.0F, this.time),
                        0.38F + 0.08F * AuraEffects.sin(this.time + j), 262, a + this.time * 0.1F);
            }
            // 110 stars at density 1, clamped to 40 to 220, so density 2 gives 220.
            int stars = Math.max(40, Math.min(220, Math.round(110.0F * s.density())));
            for (int i = 0; i < stars; i++) {
                float h1 = hash(i, 1);
                float h2 = hash(i, 2);
                // Stars come from hash(i, ...), so each keeps its place in the pattern from frame
                // to frame; sqrt(h1) spreads them evenly over the area instead of crowding the
                // centre.
                float rf = 0.12F + 0.88F * (float) Math.sqrt(h1);
                float a = i % 2 * 3.1415927F + rf * 3.4F + (h2 - 0.5F) * 0.6F * (1.2F - rf * 0.5F)
                        + this.time * 0.55F / (0.35F + rf);
                float y = 0.05F + (hash(i, 3) - 0.5F) * 0.08F * (1.0F - rf);
                float tw = 0.7F + 0.3F * AuraEffects.sin(this.time * 3.0F + i * 1.3F);
                // Every ninth star is a SPARKLE and the rest are STAR.
                int shape = i % 9 == 0 ? 11 : 1;
                out.sprite(rf * big * AuraEffects.cos(a), y, rf * big * AuraEffects.sin(a),
                        (0.034F + 0.045F * hash(i, 4)) * sz * tw,
                        AuraEffects.color(this.kind, s, rf, h1, this.time),
                        0.55F + 0.45F * tw, shape);
            }
        }

        /** Deterministic hash of (n, salt) mapped to [0, 1). */
        private static float hash(int n, int salt) {
            // Multiply, shift and xor rounds over int, whose products wrap around; the low 24 bits
            // divided by 2^24 land in [0, 1). The same (n, salt) always gives the same value,
            // which is what keeps stars, puffs and ripples steady.
            int h = n * 668265261 + salt * 374761393;
            h = h ^ h >>> 15;
            h = h * -2048144789;
            h = h ^ h >>> 13;
            return (h & 16777215) / 1.6777216E7F;
        }

        private static int shardCount(Settings s) {
            // Density 1 gives round(7) = 7 shards, 0.25 gives round(4.9) = 5 and 2 gives
            // round(9.8) = 10; the 4 and 12 clamps lie outside that range.
            return Math.max(4, Math.min(12, Math.round(7.0F * (0.6F + 0.4F * s.density()))));
        }

        private float[] shard(int i, int n, Settings s) {
            float a = i * 6.2831855F / n + this.time * 0.35F;
            float r = (0.74F + 0.06F * AuraEffects.sin(this.time * 0.8F + i * 1.7F)) * s.size();
            // Heights come from the fractional part of i * 0.618 times 1.3, spreading shards
            // between 0.5 and 1.8 plus a 0.08 bob: shard 3 sits near 0.5 + 0.854 * 1.3 = 1.61.
            float y = 0.5F + i * 0.618F % 1.0F * 1.3F + 0.08F * AuraEffects.sin(this.time * 1.4F + i * 2.3F);
            return new float[]{r * AuraEffects.cos(a), y, r * AuraEffects.sin(a)};
        }

        private void drawCrystal(Settings s, Out out) {
            float sz = s.size();
            int n = shardCount(s);
            for (int i = 0; i < n; i++) {
                float[] at = shard(i, n, s);
                // Size and colour come from hash, so each shard keeps its own.
                float size = (0.2F + 0.09F * hash(i, 5)) * sz;
                int c = AuraEffects.color(this.kind, s, hash(i, 6), i / (float) n, this.time);
                out.sprite(at[0], at[1], at[2], size * 1.7F,
                        AuraEffects.color(this.kind, s, 1.0F, i / (float) n, this.time), 0.24F, 0);
                // 521 is UPRIGHT | SHARD. The rotation rocks 0.25 rad and drifts 0.12 rad/s, even
                // and odd shards in opposite directions.
                out.sprite(at[0], at[1], at[2], size, c, 0.92F, 521,
                        0.25F * AuraEffects.sin(this.time * 0.9F + i) + this.time * 0.4F * (i % 2 == 0 ? 1 : -1) * 0.3F);
                // The 24th power of a clipped sine gives a glint only near the crest; below 0.02
                // it is skipped.
                float gl = (float) Math.pow(Math.max(0.0D, Math.sin(this.time * 1.7F + i * 2.4F)), 24.0D);
                if (gl > 0.02F) {
                    out.sprite(at[0], at[1] + size * 0.3F, at[2], 0.14F * sz * gl,
                            AuraEffects.mix(c, 16777215, 0.6F), gl, 11);
                }
            }
            out.sprite(0.0F, 0.03F, 0.0F, 1.3F * sz, AuraEffects.color(this.kind, s, 0.9F, 0.0F, this.time), 0.15F, 2);
            out.sprite(0.0F, 0.04F, 0.0F, 0.95F * sz / 0.74F, AuraEffects.color(this.kind, s, 0.7F, 0.0F, this.time), 0.22F, 261);
            for (int i = 0; i < 12; i++) {
                float a = i * 6.2831855F / 12.0F + this.time * 0.1F;
                float pulse = (float) Math.pow(0.5D + 0.5D * Math.sin(this.time * 2.2F - i * 0.9F), 3.0D);
                out.sprite(0.62F * sz * AuraEffects.cos(a), 0.05F, 0.62F * sz * AuraEffects.sin(a), 0.09F * sz,
                        AuraEffects.color(this.kind, s, 0.3F + 0.5F * pulse, i / 12.0F, this.time),
                        0.45F + 0.55F * pulse, 265, -a - 1.5707964F);
            }
        }

        private static int wispCount(Settings s) {
            // Density 1 gives 4 wisps, 0.25 gives round(2.5) = 3, and 2 gives 6.
            return Math.max(3, Math.min(6, Math.round(4.0F * (0.5F + 0.5F * s.density()))));
        }

        private static float[] wisp(int i, int n, float tt, Settings s) {
            float dir = i % 2 == 0 ? 1.0F : -1.0F;
            // Even wisps turn one way and odd ones the other, at 0.9 rad/s plus 0.15 per index,
            // evenly spaced at time 0. tt is a parameter so drawSoul can sample past positions for
            // the trail.
            float a = tt * (0.9F + 0.15F * i) * dir + i * 6.2831855F / n;
            float r = (0.75F + 0.15F * AuraEffects.sin(tt * 1.3F + i * 2)) * s.size();
            float y = 0.95F + 0.55F * AuraEffects.sin(tt * 0.8F + i * 1.9F) + 0.1F * AuraEffects.sin(tt * 2.6F + i);
            return new float[]{r * AuraEffects.cos(a), y, r * AuraEffects.sin(a)};
        }

        private static final int LUCKY_BLOCKS = 3;
        private static final float LUCKY_POP = 2.6f;

        // -- Soul Furnace -----------------------------------------------------

        private void drawSoul(Settings s, Out out) {
            float sz = s.size();
            int n = wispCount(s);
            for (int i = 0; i < n; i++) {
                // Trail sprites sample the wisp 0.045 s apart, back to 0.54 s, and are sent oldest
                // first. Older samples sit a little higher, larger and fainter.
                for (int k = 12; k >= 1; k--) {
                    float[] q = wisp(i, n, time - k * 0.045f, s);
                    float fade = 1f - k / 13f;
                    out.sprite(q[0], q[1] + k * 0.012f, q[2], (0.08f + k * 0.012f) * sz,
                        color(kind, s, (0.3f + 0.7f * k / 12f), (float) i / n, time), 0.30f * fade, 6, k * 0.5f + time);
                }
                float[] p = wisp(i, n, time, s);
                float flicker = 0.9f + 0.1f * sin(time * 19f + i * 5);
                int c = color(kind, s, 0.25f, (float) i / n, time);
                // wisp: soft halo, flickering flame body and a white-hot core
                out.sprite(p[0], p[1], p[2], 0.30f * sz, color(kind, s, 0.7f, (float) i / n, time), 0.30f, 0);
                // 522 is UPRIGHT | FLAME: a standing flame body whose size flickers between 0.8
                // and 1.0.
                out.sprite(p[0], p[1] + 0.05f * sz, p[2], 0.17f * sz * flicker, c, 0.95f, 522);
                out.sprite(p[0], p[1], p[2], 0.06f * sz, mix(c, 0xFFFFFF, 0.7f), 0.9f, 0);
            }
            // ground glow and a ring of flame licks around it
            out.sprite(0, 0.03f, 0, 1.25f * sz, color(kind, s, 1f, 0f, time), 0.2f + 0.05f * sin(time * 1.7f), 2);
            for (int i = 0; i < 18; i++) {
                float a = i * (float) (Math.PI * 2) / 18 + time * 0.2f;
                float h = (0.07f + 0.04f * (0.5f + 0.5f * sin(time * (9 + i % 5) + i * 3))) * sz;
                out.sprite(0.62f * sz * cos(a), h * 0.8f, 0.62f * sz * sin(a), h,
                    color(kind, s, 0.15f + 0.6f * (i % 3 / 2f), (float) i / 18, time), 0.75f, 522);
            }
        }

        // -- Spirit Butterflies ----------------------------------------------

        private static int butterflyCount(Settings s) {
            // Density 1 gives round(5) = 5 butterflies, 0.25 gives round(3.125) = 3, and 2 gives
            // round(7.5) = 8.
            return Math.max(2, Math.min(8, Math.round(5f * (0.5f + 0.5f * s.density()))));
        }

        /** Position of butterfly {@code i} at {@code tt}: a wobbling orbit around the
         *  player, bobbing up and down. */
        private static float[] butterfly(int i, Settings s, float tt) {
            float dir = (i % 2 == 0) ? 1f : -1f;
            // Alternate butterflies circle opposite ways at 0.55 rad/s with a wobble; the 14 rad/s
            // term in y adds a small fast bounce.
            float a = tt * 0.55f * dir + i * 2.4f + 0.4f * sin(tt * 0.9f + i);
            float r = (0.8f + 0.2f * sin(tt * 0.7f + i * 1.3f)) * s.size();
            float y = 1.05f + 0.45f * sin(tt * 0.5f + i * 2.2f) + 0.04f * sin(tt * 14f + i * 1.7f);
            return new float[]{r * cos(a), y, r * sin(a)};
        }

        private void drawButterflies(Settings s, Out out) {
            float sz = s.size();
            int n = butterflyCount(s);
            // soft glow underneath the swarm
            out.sprite(0, 0.03f, 0, 1.1f * sz, color(kind, s, 0.5f, 0f, time), 0.12f, 2);
            for (int i = 0; i < n; i++) {
                float[] p = butterfly(i, s, time);
                // A point 0.03 s ahead gives the flight direction by difference; the vertical part
                // is cut to 30 percent so climbing tilts the body only slightly.
                float[] ahead = butterfly(i, s, time + 0.03f);
                // body points along motion, pitched toward climbing/diving
                float hx = ahead[0] - p[0], hy = (ahead[1] - p[1]) * 0.3f, hz = ahead[2] - p[2];
                // The length floors keep the division finite when the heading is momentarily
                // vertical or the butterfly barely moves.
                float hl = Math.max(1e-5f, (float) Math.sqrt(hx * hx + hy * hy + hz * hz));
                hx /= hl; hy /= hl; hz /= hl;
                // wing-plane side axis = normalize(up x heading) in the horizontal plane
                float sxl = (float) Math.sqrt(hx * hx + hz * hz);
                // The side axis (hz, -hx), normalised in the horizontal plane; sz2 is its z part,
                // named so it does not clash with the size sz.
                float sx = hz / Math.max(1e-5f, sxl), sz2 = -hx / Math.max(1e-5f, sxl);
                // The flap angle runs from 0.1 to 1.2 rad at 14 rad/s, and each wing's outward
                // axis is raised by that angle from the side axis.
                float flap = 0.1f + 1.1f * (0.5f + 0.5f * sin(time * 14f + i * 1.7f));
                float span = 0.17f * sz, length = 0.18f * sz;
                int c = color(kind, s, 0.15f + 0.7f * hash(i, 7), (float) i / n, time);
                for (int side = -1; side <= 1; side += 2) {
                    float wx = sx * side * cos(flap), wy = sin(flap), wz = sz2 * side * cos(flap);
                    float cx = p[0] + wx * span, cy = p[1] + wy * span, cz = p[2] + wz * span;
                    float ux = wx * span, uy = wy * span, uz = wz * span;
                    float vx = hx * length, vy = hy * length, vz = hz * length;
                    // Corners are the wing centre plus or minus the outward half-span u and the
                    // half-length v along the heading, in an order that walks round the rectangle,
                    // so corners 0 and 2 form a diagonal for the default quad fallback. Cell 29 is
                    // CELL_WING.
                    out.quad(new float[]{
                        cx - ux + vx, cy - uy + vy, cz - uz + vz,
                        cx - ux - vx, cy - uy - vy, cz - uz - vz,
                        cx + ux - vx, cy + uy - vy, cz + uz - vz,
                        cx + ux + vx, cy + uy + vy, cz + uz + vz}, 29, c, 0.92f);
                }
                // bright body along the flight direction plus a soft glow
                out.beam(p[0] - hx * 0.07f * sz, p[1] - hy * 0.07f * sz, p[2] - hz * 0.07f * sz,
                    p[0] + hx * 0.07f * sz, p[1] + hy * 0.07f * sz, p[2] + hz * 0.07f * sz, 0.03f * sz, mix(c, 0xFFFFFF, 0.6f), 0.85f);
                out.sprite(p[0], p[1], p[2], 0.22f * sz, c, 0.40f, 0);
            }
        }

        // -- Equalizer Ring ---------------------------------------------------

        private void drawBass(Settings s, Out out) {
            float sz = s.size(), env = kick();
            out.sprite(0, 0.03f, 0, 1.3f * sz, color(kind, s, 0.3f, 0, time), 0.12f + 0.3f * env, 2);
            float r = 0.80f * sz;
            for (int i = 0; i < 32; i++) {
                float a = i * (float) (Math.PI * 2 / 32) + time * 0.1f;
                // Bars sit on a 0.80 radius times size and turn at 0.1 rad/s; a bar reaches
                // barLevel times size above 0.05.
                float x = r * cos(a), z = r * sin(a), top = 0.05f + 1.0f * barLevel[i] * sz;
                for (int k = 0; k < 3; k++) {
                    float y0 = 0.03f + (top - 0.03f) * k / 3, y1 = 0.03f + (top - 0.03f) * (k + 1) / 3;
                    // Each bar is three stacked beams whose gradient position rises with the
                    // segment and with the bar's level, reaching its full range from a level of
                    // about 0.77.
                    out.beam(x, y0, z, x, y1, z, 0.09f * sz, color(kind, s, (k + 0.5f) / 3f * Math.min(1f, barLevel[i] * 1.3f), (float) i / 32, time), 0.85f);
                }
                // The peak cap floats 0.04 above barPeak's height.
                float peak = 0.05f + 1.0f * barPeak[i] * sz + 0.04f;
                out.beam(x, peak, z, x, peak + 0.03f, z, 0.1f * sz, mix(color(kind, s, 1f, (float) i / 32, time), 0xFFFFFF, 0.5f), 0.95f);
            }
        }

        // -- Dragons ------------------------------------------------------------

        /** Centre of a dragon's spine at arc position {@code u}; the two dragons
         *  ({@code yin} or not) circle half a turn apart at mirrored heights. */
        private static float[] dragonSpine(float u, float sz, boolean yin) {
            // Spine point at arc time u. The two dragons are half a turn apart, the radius
            // breathes between 0.82 and 1.08 times size, and the heights swing 0.45 in opposite
            // directions around 1.05.
            float a = u * 0.95f + (yin ? (float) Math.PI : 0);
            float r = (0.95f + 0.13f * sin(u * 2.1f + (yin ? 1.5f : 0))) * sz;
            float y = 1.05f + (yin ? -0.45f : 0.45f) * sin(u * 0.83f) + 0.12f * sin(u * 2.9f + (yin ? 2 : 0));
            return new float[]{r * cos(a), y, r * sin(a)};
        }

        /** Glow colour for dragon {@code yin} at body fraction {@code f}: rainbow
         *  offsets the two dragons' hues, otherwise yin darkens and the other warms
         *  toward gold along the body. */
        private int dragonGlow(Settings s, boolean yin, float f) {
            // Rainbow offsets yin by hue seed 0.5 and six seconds of time, which keeps it 0.665 of
            // a hue cycle from the other dragon.
            if (s.color() == RAINBOW) return color(kind, s, f, yin ? 0.5f : 0f, time + (yin ? 6 : 0));
            int c = color(kind, s, yin ? 1f : 0f, 0f, time);
            // Yin darkens up to 15 percent toward black along the body; the other dragon moves up
            // to 25 percent toward a fixed RGB.
            return yin ? mix(c, 0x000000, 0.15f * f) : mix(c, 0xFFE7B0, 0.25f * f);
        }

        /** Core colour -- the body underneath the glow. */
        private int dragonCore(Settings s, boolean yin, float f) {
            // Yin's core is 88 percent of the way to a fixed RGB and the other dragon's 55 percent
            // of the way to white.
            return yin ? mix(dragonGlow(s, true, f), 0x07060C, 0.88f)
                : mix(dragonGlow(s, false, f), 0xFFFFFF, 0.55f);
        }

        private void drawDragon(Settings s, Out out) {
            float sz = s.size();
            // two counter-turned discs on the ground beneath the dragons, with a
            // wide glow around them
            float turn = time * 0.6f;
            // The ground discs need a known ground height. 268 is FLAT | TAIJI, and the second
            // disc is turned half a turn from the first.
            if (!Float.isNaN(ground)) {
                out.sprite(0, ground + 0.035f, 0, 0.95f * sz, dragonGlow(s, false, 0f), 0.6f, 268, turn);
                out.sprite(0, ground + 0.04f, 0, 0.95f * sz, dragonCore(s, true, 0f), 0.75f, 268, turn + (float) Math.PI);
                out.sprite(0, ground + 0.03f, 0, 1.4f * sz, dragonGlow(s, true, 0.5f), 0.14f, 2);
            }
            drawDragon(s, out, false);
            drawDragon(s, out, true);
        }

        /** One dragon: a tapering body along its spine, a forked tail and a head with
         *  eyes, antlers and whiskers. */
        private void drawDragon(Settings s, Out out, boolean yin) {
            float sz = s.size();
            int segments = 42;
            float step = 0.085f;
            // the body follows the spine's past positions, so it trails the head;
            // each segment gets a wide glow beam, a core beam and a glowing bead
            float[][] spine = new float[segments + 1][];
            // 43 samples from the head back through 3.57 s of the spine's path, so the body trails
            // the head.
            for (int k = 0; k <= segments; k++) spine[k] = dragonSpine(time - k * step, sz, yin);
            for (int k = 0; k < segments; k++) {
                float f = (float) k / segments;
                // Thickness ramps from 0.75 to 0.96 over the first four segments, is 1 at segment
                // 4, and then tapers linearly to about 0.17 at the last.
                float thick = sz * 0.105f * (k < 4 ? 0.75f + k * 0.07f : 1f - (float) (k - 4) / (segments - 4) * 0.85f);
                float[] a = spine[k], b = spine[k + 1];
                int c = dragonGlow(s, yin, f);
                // breath ripple rolling down the body
                float wave = 0.5f + 0.5f * sin(time * 6f - k * 0.6f);
                out.beam(a[0], a[1], a[2], b[0], b[1], b[2], thick * 3.0f, c, yin ? 0.45f : 0.38f);
                out.beam(a[0], a[1], a[2], b[0], b[1], b[2], thick * 1.1f, dragonCore(s, yin, f), yin ? 0.95f : 0.9f);
                out.sprite(a[0], a[1], a[2], thick * 1.6f, c, yin ? 0.2f + 0.3f * wave : 0.3f + 0.3f * wave, 0);
                // back scales: a small bright sprite above every other bead
                if (k % 2 == 0 && k > 2)
                    out.sprite(a[0], a[1] + thick * 1.4f, a[2], thick * 0.9f, mix(c, 0xFFFFFF, 0.3f), 0.5f + 0.4f * wave, 1);
            }
            int c0 = dragonGlow(s, yin, 0f);
            // forked tail: three glowing barbs trailing the last segment
            float[] tail = spine[segments], before = spine[segments - 1];
            // The tail direction uses only the horizontal step, so the three barbs reach back
            // level from the tail and are split vertically by 0.08 times size.
            float tx = tail[0] - before[0], tz = tail[2] - before[2];
            float tl = Math.max(1e-5f, (float) Math.sqrt(tx * tx + tz * tz));
            for (int k = -1; k <= 1; k++) {
                float ex = tail[0] + tx / tl * 0.16f * sz, ey = tail[1] + k * 0.08f * sz, ez = tail[2] + tz / tl * 0.16f * sz;
                out.beam(tail[0], tail[1], tail[2], ex, ey, ez, 0.025f * sz, dragonGlow(s, yin, 1f), 0.6f);
            }

            // head -- leads the motion along the first spine segment
            float[] head = spine[0], neck = spine[1];
            // Head frame: the heading from the first spine segment and a horizontal side axis,
            // which place the eyes, antlers and whiskers on each side.
            float hx = head[0] - neck[0], hy = head[1] - neck[1], hz = head[2] - neck[2];
            float hl = Math.max(1e-5f, (float) Math.sqrt(hx * hx + hy * hy + hz * hz));
            hx /= hl; hy /= hl; hz /= hl;
            float sl = Math.max(1e-5f, (float) Math.sqrt(hx * hx + hz * hz));
            float sx = hz / sl, sz2 = -hx / sl; // horizontal side axis
            out.sprite(head[0], head[1], head[2], 0.2f * sz, c0, 0.6f, 0); // skull glow
            out.beam(head[0], head[1], head[2], head[0] + hx * 0.15f * sz, head[1] + hy * 0.15f * sz, head[2] + hz * 0.15f * sz,
                0.1f * sz, dragonCore(s, yin, 0f), 0.92f); // snout core
            for (int side = -1; side <= 1; side += 2) {
                float ex = head[0] + hx * 0.05f * sz + sx * side * 0.05f * sz, ey = head[1] + 0.04f * sz, ez = head[2] + hz * 0.05f * sz + sz2 * side * 0.05f * sz;
                out.sprite(ex, ey, ez, 0.05f * sz, yin ? 0xFFFFFF : 0xFFB02E, 1f, 11); // eye
                out.beam(head[0] - hx * 0.02f * sz + sx * side * 0.03f * sz, head[1] + 0.05f * sz, head[2] - hz * 0.02f * sz + sz2 * side * 0.03f * sz,
                    head[0] - hx * 0.15f * sz + sx * side * 0.065f * sz, head[1] + 0.17f * sz, head[2] - hz * 0.15f * sz + sz2 * side * 0.065f * sz,
                    0.022f * sz, c0, 0.85f); // antler
                // whiskers: strings trailing back from the snout, rippling
                float[] prev = {head[0] + hx * 0.14f * sz + sx * side * 0.03f * sz, head[1], head[2] + hz * 0.14f * sz + sz2 * side * 0.03f * sz};
                // Each whisker is six beams stepping back and outward from the snout, each offset
                // vertically by a sine that grows with j, so the ripple is largest toward the tip,
                // where the beams also fade.
                for (int j = 1; j <= 6; j++) {
                    float[] q = {prev[0] - hx * 0.04f * sz + sx * side * 0.014f * sz,
                        prev[1] + sin(time * 5f + j * 0.9f + (yin ? 2 : 0)) * 0.012f * j * sz,
                        prev[2] - hz * 0.04f * sz + sz2 * side * 0.014f * sz};
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.012f * sz, c0, 0.8f * (1f - j / 7f));
                    prev = q;
                }
            }
        }

        // -- Rainbow Ribbons ------------------------------------------------------

        private static int ribbonCount(Settings s) {
            // Density 1 gives 3 ribbons, 0.25 gives round(1.5) = 2, and 2 gives 5.
            return Math.max(2, Math.min(5, Math.round(3f + (s.density() - 1f) * 2f)));
        }

        /** Point on ribbon {@code i} at fraction {@code f}: a helix that spirals up the
         *  player, breathing in radius and bobbing like a flag. */
        private float[] ribbonPoint(int i, int n, float f, Settings s) {
            float sz = s.size();
            // The helix turns 5.5 rad from bottom to top and the whole ribbon spins at 1 rad/s;
            // radius and height ripple with waves that travel along f over time.
            float a = i * (float) (2 * Math.PI) / n + time * 1.0f + f * 5.5f;
            float r = (0.62f + 0.16f * sin(f * 6.5f - time * 2.4f + i)) * sz;
            float y = 0.12f + f * 1.95f + 0.10f * sin(f * 4f - time * 1.8f + i * 2);
            return new float[]{r * cos(a), y, r * sin(a)};
        }

        private void drawRibbons(Settings s, Out out) {
            float sz = s.size();
            int n = ribbonCount(s);
            int segments = 40;
            for (int i = 0; i < n; i++) {
                float[] prevA = null, prevB = null;
                for (int k = 0; k <= segments; k++) {
                    float f = (float) k / segments;
                    float[] p = ribbonPoint(i, n, f, s);
                    float twist = f * 6.0f - time * 2.0f + i;
                    // rl is floored so a point on the axis cannot divide by zero.
                    float rl = Math.max(1e-5f, (float) Math.sqrt(p[0] * p[0] + p[2] * p[2]));
                    // The half width is 0 at both tips and 0.075 times size at the middle; the 0.6
                    // power widens it quickly away from the tips.
                    float half = 0.075f * sz * (float) Math.pow(Math.sin(Math.PI * f), 0.6); // thin at the tips, wide in the middle
                    // twist the ribbon's width between the radial and vertical directions
                    float wx = (p[0] / rl) * sin(twist) * half, wy = cos(twist) * half, wz = (p[2] / rl) * sin(twist) * half;
                    float[] a = {p[0] - wx, p[1] - wy, p[2] - wz};
                    float[] b = {p[0] + wx, p[1] + wy, p[2] + wz};
                    if (prevA != null) {
                        float shine = 0.75f + 0.25f * sin(f * 14f - time * 5f); // travelling highlight
                        // Each quad joins the previous edge pair to the current one in the order
                        // prevA, a, b, prevB, so corners 0 and 2 form a diagonal. Cell 30 is
                        // CELL_RIBBON.
                        out.quad(new float[]{prevA[0], prevA[1], prevA[2], a[0], a[1], a[2], b[0], b[1], b[2], prevB[0], prevB[1], prevB[2]},
                            30, color(kind, s, f, (float) i / n, time), 0.85f * shine);
                    }
                    if (k % 4 == 2)
                        out.sprite(p[0], p[1], p[2], 0.12f * sz, color(kind, s, f, (float) i / n, time), 0.12f, 0);
                    prevA = a;
                    prevB = b;
                }
            }
        }

        // -- Storm Front ------------------------------------------------------------


        private void emitRain(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            // drops start 2.3 above the feet and live just long enough to fall to
            // 0.02 above them
            for (int k = count(t, 38f * s.density(), 0); k > 0; k--) {
                // The square root spreads drops evenly under a cloud of radius 0.5 times size.
                float a = rnd(0, (float) (2 * Math.PI)), r = (float) Math.sqrt(random.nextFloat()) * 0.5f * sz;
                float vy = rnd(4.2f, 4.8f);
                // A life of 2.28 / vy brings each drop to about 2.3 - 2.28 = 0.02 above the anchor
                // when it expires, where update hands it to splash; at vy 4.5 the life is 0.507 s.
                // The drop length 0.14 does not scale with size.
                var p = spawn(px + Math.cos(a) * r, py + 2.3, pz + Math.sin(a) * r, 2.28f / vy, 0.14f, 1007);
                p.vy = -vy;
            }
        }

        private void splash(P drop, Settings s) {
            // The splash starts 0.02 above the expired drop and lasts 0.35 s.
            spawn(drop.x, drop.y + 0.02, drop.z, 0.35f, 0.12f * s.size(), 1008);
            // some splashes throw up a couple of droplets
            if (random.nextFloat() < 0.6f * Math.min(1, s.density()))
                for (int k = 0; k < 2; k++) {
                    // A pair of droplets comes with chance 0.6 times density, capped at density 1.
                    // They are thrown 0.6 to 1.0 up and fall under move2's gravity.
                    var p = spawn(drop.x, drop.y + 0.03, drop.z, rnd(0.25f, 0.35f), 0.02f * s.size(), 1009);
                    p.vx = rnd(-0.45f, 0.45f); p.vy = rnd(0.6f, 1.0f); p.vz = rnd(-0.45f, 0.45f);
                }
        }

        /** Storm cloud of billboard puffs above the player, with a lightning strike
         *  every 3.1 seconds. */
        private void drawRainCloud(Settings s, Out out) {
            // A strike comes every 3.1 s of emitter time; strike numbers the cycle and seeds the
            // bolt.
            float sz = s.size(), ph = time % 3.1f;
            long strike = (long) (time / 3.1f);
            // flash is 1 at each strike and falls linearly to 0 over 0.22 s.
            float flash = ph < 0.22f ? 1f - ph / 0.22f : 0f;
            // soft glow under the player, brightened by the flash
            out.sprite(0, 0.03f, 0, 1.0f * sz, color(kind, s, 0.6f, 0, time), 0.12f + 0.30f * flash, 2);
            // cloud puffs banked above the player's head, darker underneath and
            // lit from within on every strike
            for (int i = 0; i < 16; i++) {
                // Puff offsets come from hash so the cloud keeps its shape, with a slow sine drift
                // on top.
                float x = (hash(i, 11) - 0.5f) * 1.25f * sz + 0.04f * sin(time * 0.7f + i);
                float z = (hash(i, 12) - 0.5f) * 0.95f * sz + 0.04f * cos(time * 0.6f + i * 2);
                float y = 2.45f + (hash(i, 13) - 0.5f) * 0.2f + 0.03f * sin(time * 0.8f + i);
                // lower puffs get darker
                float under = Math.max(0f, (2.45f - y) / 0.1f);
                // Puffs blend toward a fixed RGB by at least 50 percent, more for those below
                // 2.45, and a strike then mixes in up to 60 percent white.
                int c = mix(mix(color(kind, s, 0.1f, i / 16f, time), 0x232B40, 0.5f + 0.3f * under), 0xFFFFFF, flash * 0.6f);
                out.sprite(x, y, z, (0.32f + 0.16f * hash(i, 14)) * sz, c, 0.75f, 6, i + time * 0.1f * (i % 2 == 0 ? 1 : -1));
            }
            if (flash > 0) {
                // jitter is reseeded 40 times per second of emitter time, so the kinks re-form
                // during the flash.
                java.util.Random jitter = new java.util.Random(strike * 31 + (long) (ph * 40));
                // where is seeded by the strike alone, so the bolt's ends stay put for the whole
                // flash.
                java.util.Random where = new java.util.Random(strike * 977);
                float a = where.nextFloat() * (float) (2 * Math.PI), gr = (0.6f + where.nextFloat() * 0.3f) * sz;
                float x0 = (where.nextFloat() - 0.5f) * 0.5f * sz, z0 = (where.nextFloat() - 0.5f) * 0.4f * sz;
                float x1 = gr * cos(a), z1 = gr * sin(a);
                float[] prev = {x0, 2.35f, z0};
                int c = color(kind, s, 0.7f, 0, time);
                for (int k = 1; k <= 8; k++) {
                    float f = k / 8f;
                    // The last point is left unjittered so the bolt lands exactly on the ground
                    // flash at x1, z1.
                    float jx = k == 8 ? 0 : (jitter.nextFloat() - 0.5f) * 0.25f * sz;
                    float jz = k == 8 ? 0 : (jitter.nextFloat() - 0.5f) * 0.25f * sz;
                    // Height steps linearly from 2.35 down to 0 over eight segments.
                    float[] q = {x0 + (x1 - x0) * f + jx, 2.35f * (1 - f), z0 + (z1 - z0) * f + jz};
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.18f * sz, c, 0.5f * flash);
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.05f * sz, 0xFFFFFF, flash);
                    prev = q;
                }
                out.sprite(x1, 0.04f, z1, 0.5f * sz, c, 0.6f * flash, 2);
            }
        }

        // -- Rainbow Koi -----------------------------------------------------------

        /** How many koi orbit at once: 3 to 6, growing with density. */
        private static int koiCount(Settings s) {
            // Density 1 gives 4 koi, 0.25 gives round(2.5) = 3, and 2 gives 6.
            return Math.max(3, Math.min(6, Math.round(4f * (0.5f + 0.5f * s.density()))));
        }

        private int lastStrike = -1;           // last blade strike that already sprayed
        private float luckyLast;               // time of the previous lucky emit

        // --- koi: a pond with lilies and circling fish ------------------------
        private void drawKoi(Settings s, Out out) {
            float sz = s.size();
            // water: pond + lighter rim + soft ring
            int water = (s.color() == 0) ? 0x2BB8C9
                : mix(color(kind, s, 1f, 0f, time), 0x000000, 0.25f);
            // Default water is a fixed RGB; a tint darkens the gradient end by 25 percent. Heights
            // here are above the pond surface.
            out.sprite(0, 0.03f, 0, 1.35f * sz, water, 0.32f, 2);
            out.sprite(0, 0.035f, 0, 0.90f * sz, mix(water, 0xFFFFFF, 0.3f), 0.15f, 2);
            out.sprite(0, 0.04f, 0, 1.15f * sz / 0.74f, mix(water, 0xFFFFFF, 0.4f), 0.30f, 261);

            // ripples: rings that spread and fade at random spots on the water
            for (int k = 0; k < 4; k++) {
                float per = 2.4f;
                float tt = time + k * 0.6f;
                // Four ripples each expand over 2.4 s, staggered by 0.6 s. at becomes a new
                // integer each period, so hash moves each ripple to a new spot every cycle.
                float ph = (tt % per) / per;
                int at = (int) (tt / per) * 7 + k;
                float a = hash(at, 15) * 6.2831855f;
                float r = (0.30f + 0.70f * hash(at, 16)) * sz;
                float rr = 0.03f + ph * 0.30f * sz;
                out.sprite(r * cos(a), 0.045f, r * sin(a), rr / 0.74f,
                    mix(water, 0xFFFFFF, 0.6f), (1f - ph) * 0.6f, 261);
            }

            // lilies: pads around the edge, every other one with a bloom
            for (int i = 0; i < 5; i++) {
                // Five pads drift round at 0.05 rad/s as 273 (FLAT | LILY), and pads 0, 2 and 4
                // carry a six-petal bloom.
                float a = i * 6.2831855f / 5f + 0.3f + time * 0.05f;
                float r = (0.95f + 0.10f * hash(i, 17)) * sz;
                float x = r * cos(a), z = r * sin(a);
                out.sprite(x, 0.05f, z, 0.15f * sz,
                    s.color() == 0 ? 0x56C26A : color(kind, s, 1f, i / 5f, time), 0.85f,
                    273, hash(i, 18) * 6.2831855f + 0.15f * sin(time * 0.4f + i));
                if (i % 2 == 0) {
                    int petal = s.color() == 0 ? 0xFF9ECF : color(kind, s, 0f, i / 5f, time);
                    for (int k = 0; k < 6; k++) {
                        float pa = k * 6.2831855f / 6f + i;
                        out.sprite(x + 0.03f * sz * cos(pa), 0.07f,
                            z + 0.03f * sz * sin(pa), 0.035f * sz, petal, 0.9f,
                            264, -pa - 1.5707964f);
                    }
                    out.sprite(x, 0.08f, z, 0.03f * sz, 0xFFF4A0, 0.9f, 267);
                }
            }

            // koi: a soft glow plus the fish, alternate ones swimming the other way
            int n = koiCount(s);
            for (int i = 0; i < n; i++) {
                float dir = (i % 2 == 0) ? 1f : -1f;
                // Alternate koi swim opposite ways, each 0.15 rad/s faster per index; heading adds
                // a quarter turn in the swim direction plus a quick wiggle.
                float a = time * (0.6f + 0.15f * i) * dir + i * 6.2831855f / n;
                float r = (0.55f + 0.25f * hash(i, 9) + 0.08f * sin(time * 0.7f + i)) * sz;
                float x = r * cos(a), z = r * sin(a);
                // face along the swim direction, with a quick wiggle
                float heading = a + dir * (3.1415927f / 2f) + 0.18f * sin(time * 7f + i);

                // 269 is FLAT | KOI, turned by -heading - pi / 2 from the heading above.
                int c = color(kind, s, (i % 3 == 1) ? 1f : 0f, (float) i / n, time);
                out.sprite(x, 0.05f, z, 0.20f * sz, c, 0.20f, 2);
                out.sprite(x, 0.07f, z, 0.21f * sz * (0.85f + 0.30f * hash(i, 10)), c, 0.95f,
                    269, -heading - 1.5707964f);
            }
        }

        // --- blades: swords orbiting overhead, one at a time diving to strike ---
        // a strike every 1.4 s: down -> hold -> rise, while the orbit keeps turning.

        private static int bladeCount(Settings s) {
            // 8 at density 1, clamped to 5..12
            return Math.max(5, Math.min(12, Math.round(8 * (0.5f + 0.5f * s.density()))));
        }

        /**
         * Smoothstep 3x^2 - 2x^3 on x clamped to 0-1: it is 0 and 1 at the ends with zero slope
         * there, and ease(0.5) = 0.5.
         */
        private static float ease(float x) {
            x = Math.max(0f, Math.min(1f, x));
            return x * x * (3f - 2f * x);
        }

        /** Position of blade {@code i} of {@code n} at time {@code tt}. */
        private static float[] blade(int i, int n, float tt, Settings s) {
            // A strike every 1.4 s: blade strike mod n dives, so with 8 blades each one dives once
            // every 11.2 s.
            int strike = (int) (tt / 1.4f);
            float ph = (tt % 1.4f) / 1.4f;
            float dive = 0f;
            // Dive profile of the striking blade: down over the first 35 percent with the ease
            // squared for a slow start, held until 55 percent, then back up. At tt = 3.0 with 8
            // blades, blade 2 is at phase 0.143 and dive = ease(0.41)^2 = 0.13.
            if (Math.floorMod(strike, n) == i) {       // this blade is the one striking
                dive = ph < 0.35f ? ease(ph / 0.35f) * ease(ph / 0.35f)
                    : ph < 0.55f ? 1f : 1f - ease((ph - 0.55f) / 0.45f);
            }
            float a = i * 6.2831855f / n + tt * 0.5f;
            // A full dive widens the radius by 12 percent and drops the blade 0.92 below its 1.25
            // orbit height.
            float r = 0.85f * s.size() * (1f + 0.12f * dive);
            float y = 1.25f + 0.06f * sin(tt * 1.6f + i) - dive * 0.92f;
            return new float[]{r * cos(a), y, r * sin(a)};
        }

        private void updateBlades(float t, Settings s, double px, double py, double pz) {
            // The same strike number and phase as blade(), read from the emitter clock.
            int strike = (int) (time / 1.4f);
            float ph = (time % 1.4f) / 1.4f;
            // The spray fires on the first step whose phase reaches 0.35, when the blade is at the
            // bottom, and lastStrike stops it from repeating during the hold.
            if (ph >= 0.35f && strike != lastStrike) {   // impact: spray once per strike
                lastStrike = strike;
                int n = bladeCount(s);
                float[] at = blade(Math.floorMod(strike, n), n, time, s);
                // A ground ring (1005) plus round(10 * density) sparks at the blade's x and z;
                // this count does not use particleScale.
                spawn(px + at[0], py + 0.04, pz + at[2], 0.55f, 0.1f * s.size(), 1005);
                for (int k = 0; k < Math.round(10f * s.density()); k++) {
                    P p = spawn(px + at[0], py + 0.06, pz + at[2], rnd(0.4f, 0.7f), rnd(0.04f, 0.06f) * s.size(), 11);
                    float a = rnd(0, 6.2831855f);
                    p.vx = cos(a) * rnd(0.6f, 1.4f);
                    p.vy = rnd(1.0f, 2.2f);
                    p.vz = sin(a) * rnd(0.6f, 1.4f);
                }
            }
        }

        private void drawBlades(Settings s, Out out) {
            float sz = s.size();
            int n = bladeCount(s);
            float ph = (time % 1.4f) / 1.4f;
            // impact is 1 at the hit, phase 0.35, decays as exp(-9 * (ph - 0.35)), and is 0 before
            // the hit.
            float impact = ph >= 0.35f ? (float) Math.exp(-(ph - 0.35f) * 9f) : 0f;   // flash after each hit
            float gr = 0.95f * sz;
            int gc = color(kind, s, 0.6f, 0f, time);
            // two counter-turning squares on the ground
            for (int sq = 0; sq < 2; sq++) {
                // Two squares 45 degrees apart turn opposite ways at 0.2 rad/s, each drawn as four
                // beams between corners.
                float base = time * 0.2f * (sq == 0 ? 1 : -1) + sq * 3.1415927f / 4f;
                for (int k = 0; k < 4; k++) {
                    float a1 = base + k * 3.1415927f / 2f;
                    float a2 = a1 + 1.5707964f;
                    out.beam(gr * cos(a1), 0.04f, gr * sin(a1), gr * cos(a2), 0.04f,
                        gr * sin(a2), 0.025f * sz, gc, 0.35f + 0.5f * impact);
                }
            }
            out.sprite(0, 0.045f, 0, gr / 0.74f, gc, 0.3f + 0.4f * impact, 261);
            out.sprite(0, 0.045f, 0, 0.6f * sz / 0.74f, gc, 0.2f + 0.3f * impact, 261);
            out.sprite(0, 0.03f, 0, 1.3f * sz, color(kind, s, 1f, 0f, time),
                0.1f + 0.25f * impact, 2);
            for (int i = 0; i < n; i++) {
                int c = color(kind, s, hash(i, 19) * 0.6f, (float) i / n, time);
                float sway = 0.08f * sin(time * 1.3f + i * 1.7f);
                for (int k = 3; k >= 1; k--) {         // fading afterimages
                    // Three afterimages sample the blade 35, 70 and 105 ms earlier; 526 is UPRIGHT
                    // | BLADE, turned by pi plus a sway.
                    float[] g = blade(i, n, time - k * 0.035f, s);
                    out.sprite(g[0], g[1], g[2], 0.33f * sz, c, 0.22f * (1f - k / 4f), 526, 3.1415927f + sway);
                }
                float[] p = blade(i, n, time, s);
                out.sprite(p[0], p[1], p[2], 0.3f * sz, c, 0.18f, 0);
                out.sprite(p[0], p[1], p[2], 0.33f * sz, mix(c, 0xFFFFFF, 0.25f), 0.95f, 526,
                    3.1415927f + sway);
            }
        }

        // --- pyjama: a sleepy moon overhead ------------------------------------
        private void emitPyjama(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            // Three sites with separate debts: shape 28 (SNOOZE) rising from a small circle 1.7
            // above the anchor, star glints around the body, and shape 6 (SMOKE) mist near the
            // floor.
            for (int k = count(t, 1.1f * s.density(), 0); k > 0; k--) {   // rising from above the head
                float a = rnd(0, 6.2831855f);
                P p = spawn(px + Math.cos(a) * 0.30 * sz, py + 1.70, pz + Math.sin(a) * 0.30 * sz,
                    rnd(2.0f, 2.5f), rnd(0.060f, 0.085f) * sz, 28);
                p.vy = rnd(0.16f, 0.22f); p.spin = rnd(1.6f, 2.2f);
            }
            for (int k = count(t, 4.0f * s.density(), 1); k > 0; k--) {   // drifting around the body
                float a = rnd(0, 6.2831855f), r = rnd(0.60f, 1.20f) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.30f, 2.10f), pz + Math.sin(a) * r,
                    rnd(1.2f, 2.0f), rnd(0.05f, 0.08f) * sz, 1);
                p.vy = rnd(-0.03f, 0.03f);
            }
            for (int k = count(t, 1.5f * s.density(), 2); k > 0; k--) {   // near the ground
                float a = rnd(0, 6.2831855f), r = rnd(0.5f, 0.9f) * sz;
                spawn(px + Math.cos(a) * r, py + rnd(0.05f, 0.25f), pz + Math.sin(a) * r,
                    rnd(3.0f, 4.0f), rnd(0.25f, 0.35f) * sz, 6);
            }
        }

        // --- lanterns ------------------------------------------------------------

        private void emitLanterns(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            // Lanterns (shape 15) live 6 to 8 s and rise 0.3 to 0.45 per second; spin is their
            // sway rate in move2.
            for (int k = count(t, 2.2f * s.density(), 0); k > 0; k--) {   // lanterns rising
                float a = rnd(0, 6.2831855f), r = rnd(0.45f, 1.1f) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.2f, 1.2f), pz + Math.sin(a) * r,
                    rnd(6f, 8f), rnd(0.12f, 0.16f) * sz, 15);
                p.vy = rnd(0.30f, 0.45f); p.spin = rnd(0.8f, 1.4f);
            }
            // Sparks rise from the 0.7-radius ring that drawLanterns places on the floor.
            for (int k = count(t, 5.0f * s.density(), 1); k > 0; k--) {   // sparks off the ring
                float a = rnd(0, 6.2831855f), r = 0.7f * sz;
                P p = spawn(px + Math.cos(a) * r, py + 0.1, pz + Math.sin(a) * r,
                    rnd(1.0f, 1.6f), rnd(0.025f, 0.04f) * sz, 0);
                p.vy = rnd(0.3f, 0.6f);
            }
        }

        // --- lucky: three charms circling the waist, each bursting once per 2.6 s ---

        private float[] luckyPos(int i, float at, float sz) {
            // Three charms a third of a turn apart at 0.82 times size, orbiting at 0.55 rad/s and
            // bobbing 0.13 around a height of 1.12.
            float a = at * 0.55f + i * 6.2831855f / 3f;
            float r = 0.82f * sz;
            return new float[]{r * cos(a), 1.12f + 0.13f * sin(at * 1.5f + i * 2.1f),
                r * sin(a)};
        }

        /** Phase of charm {@code i} in its burst cycle, 0..1 (0 right after a burst). */
        private float luckyCycle(int i, float at) {
            // Adding i / 3 puts the charms a third of the 2.6 s cycle apart, so they burst in
            // turn: charm 1 at time 1.3 is at 0.5 + 0.333 = 0.833.
            float c = at / 2.6f + i / 3f;
            return c - (float) Math.floor(c);
        }

        private void emitLucky(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            // before holds the previous call's time. A charm bursts when its cycle fraction has
            // dropped since then, meaning it wrapped past an integer; the before > 0 test skips
            // the first call, while luckyLast is still 0.
            float before = luckyLast;
            luckyLast = time;
            for (int i = 0; i < 3; i++) {
                // the cycle wrapped since the last call: this charm bursts now
                if (before > 0f && luckyCycle(i, time) < luckyCycle(i, before)) {
                    // The burst starts at the charm's current position.
                    float[] b = luckyPos(i, time, sz);
                    // At least 3 coins, 7 at density 1; this count does not use particleScale.
                    int coins = Math.max(3, Math.round(7f * s.density()));
                    for (int k = 0; k < coins; k++) {
                        float a = rnd(0, 6.2831855f);
                        float spread = rnd(0.5f, 1.1f) * sz;
                        P p = spawn(px + b[0], py + b[1] + 0.12f * sz, pz + b[2], rnd(0.8f, 1.05f),
                            rnd(0.065f, 0.085f) * sz, 25);
                        // Coins fly out in a random direction plus 60 percent of the charm's
                        // offset from the axis, so they spray away from the centre; their upward
                        // speed also grows a little with size.
                        p.vx = cos(a) * spread + b[0] * 0.6f;
                        p.vz = sin(a) * spread + b[2] * 0.6f;
                        p.vy = rnd(1.6f, 2.4f) * (0.7f + 0.3f * sz);
                        p.spin = rnd(9f, 14f) * (random.nextBoolean() ? 1 : -1);
                        p.rot = rnd(0, 6.2831855f);
                    }
                    for (int k = 0; k < 6; k++) {      // sparkles around the burst
                        P p = spawn(px + b[0] + rnd(-0.2f, 0.2f) * sz, py + b[1] + rnd(-0.15f, 0.25f) * sz,
                            pz + b[2] + rnd(-0.2f, 0.2f) * sz, rnd(0.5f, 0.8f), rnd(0.04f, 0.07f) * sz, 11);
                        p.vy = rnd(0.3f, 0.7f);
                    }
                }
            }
            // Ambient sparkles on their own debt slot.
            for (int k = count(t, 3.5f * s.density(), 0); k > 0; k--) {
                float a = rnd(0, 6.2831855f), r = rnd(0.35f, 0.9f) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.1f, 1.4f), pz + Math.sin(a) * r,
                    rnd(1.2f, 1.8f), rnd(0.03f, 0.05f) * sz, 11);
                p.vy = rnd(0.25f, 0.45f);
            }
        }

        // =====================================================================
        // render
        // =====================================================================

        private void drawLucky(Settings s, Out out) {
            float sz = s.size();
            // default gold and light violet, recolored when a color is set
            int gold = (s.color() == 0) ? 0xFFC531 : color(kind, s, 0.3f, 0f, time);
            int marks = (s.color() == 0) ? 0xD9C7FF
                : mix(color(kind, s, 0.00f, 0f, time), 0xFFFFFF, 0.55f);

            // Default gold and marks are fixed RGBs; a colour setting moves both onto the
            // gradient.
            out.sprite(0, 0.03f, 0, 1.20f * sz, gold, 0.22f, 2);        // platform
            out.sprite(0, 0.04f, 0, 0.95f * sz, gold, 0.35f + 0.10f * sin(time * 2f), 261);

            for (int i = 0; i < 10; i++) {                                  // ring of marks on the floor
                float a = i * 2f * (float) Math.PI / 10f + time * 0.35f;
                float r = 0.70f * sz;
                // Ten turning floor marks drawn as 281, FLAT | COIN.
                out.sprite(r * cos(a), 0.06f, r * sin(a), 0.07f * sz,
                    mix(gold, 0xFFFFFF, 0.2f), 0.8f, 281, -a - 1.5707964f);
            }

            for (int i = 0; i < 3; i++) {
                float[] b = luckyPos(i, time, sz);
                float c = luckyCycle(i, time);                         // 0 at the burst, rising to the next
                // c is the charm's cycle fraction: swell flashes right after a burst and decays as
                // exp(-14c), and shake grows over the last 15 percent before the next burst.
                float swell = (float) Math.exp(-c * 14f) * 0.28f;      // flash right after the burst
                // shakes just before it bursts
                float shake = (c > 0.85f) ? sin(time * 60f) * 0.12f * (c - 0.85f) / 0.15f : 0f;
                float size = 0.26f * sz * (1f + swell);
                float rock = 0.12f * sin(time * 1.3f + i * 2f) + shake;
                out.sprite(b[0], b[1], b[2], size * 1.9f, gold, 0.22f + swell * 1.6f, 0);   // halo brightens on burst
                // 1053 is FACING | LUCKY_BLOCK and 1054 is FACING | LUCKY_MARKS; both use the same
                // size and rock, so the markings sit on the block.
                out.sprite(b[0], b[1], b[2], size, gold, 0.97f, 1053, rock);                // the charm, rocking
                out.sprite(b[0], b[1], b[2], size, marks, 0.95f, 1054, rock);               // its markings on top
            }
        }

        private void drawPyjama(Settings s, Out out) {
            float sz = s.size();
            out.sprite(0, 0.03f, 0, 1.2f * sz, color(kind, s, 1f, 0f, time), 0.2f, 2);
            float rock = 0.18f * sin(time * 0.8f);
            float bob = 0.035f * sin(time * 1.1f);
            // the moon above the head, with a soft glow
            int moon = color(kind, s, 0f, 0f, time);
            // The moon sits 2.0 plus 0.32 times size above the anchor with a small bob; 1051 is
            // FACING | MOON, rocking up to 0.18 rad.
            float moonY = 2.0f + 0.32f * sz + bob;
            out.sprite(0, moonY, 0, 0.4f * sz, moon, 0.26f, 0);
            out.sprite(0, moonY, 0, 0.24f * sz, mix(moon, 0xFFFFFF, 0.35f), 0.98f, 1051, rock);
            for (int i = 0; i < 10; i++) {                                  // twinkling ring around the head
                float a = i * 6.2831855f / 10f + time * 0.25f;
                float r = 0.75f * sz;
                float tw = 0.55f + 0.45f * sin(time * (2.3f + i % 3) + i * 1.7f);
                int c = color(kind, s, i % 2 == 0 ? 0f : 1f, i / 10f, time);
                out.sprite(r * cos(a), 1.9f + 0.08f * sin(time + i), r * sin(a),
                    0.07f * sz * (0.7f + 0.5f * tw), mix(c, 0xFFFFFF, 0.3f), tw, 1);
            }
        }

        private void drawLanterns(Settings s, Out out) {
            float sz = s.size();
            out.sprite(0, 0.03f, 0, 1.2f * sz, color(kind, s, 0.5f, 0f, time), 0.20f, 2);
            for (int i = 0; i < 12; i++) {
                float a = i * 6.2831855f / 12f + 0.2f;
                float x = 0.7f * sz * cos(a), z = 0.7f * sz * sin(a);
                // Each floor lantern flickers at its own rate, 11 to 14 rad/s depending on i % 4.
                float flicker = 0.85f + 0.15f * sin(time * (11 + i % 4) + i * 3);
                out.sprite(x, 0.06f, z, 0.13f * sz, color(kind, s, 0.6f, i / 12f, time), 0.30f * flicker, 0);
                // 522 is UPRIGHT | FLAME for the small flame.
                out.sprite(x, 0.07f, z, 0.045f * sz * flicker,
                    mix(color(kind, s, 0f, i / 12f, time), 0xFFFFFF, 0.3f), 0.95f, 522);
            }
        }

        // --- chrono: a clock face on the ground, two tilted gyroscope rings above ---
        // each ring spins on its own axis, the second one the other way round.

        private float[] gyro(int k, float th, Settings s) {
            float r = 1.08f * s.size();
            // Both rings use radius 1.08 times size and a 1.15 rad tilt about x in opposite
            // senses, so they cross.
            float tilt = (k == 0) ? 1.15f : -1.15f;   // ~66 deg: the rings cross
            // Ring 0 spins at 0.6 rad/s; ring 1 spins backward at 0.9 with a 1.3 rad offset.
            float spin = time * (0.6f + 0.3f * k) * (k % 2 == 0 ? 1f : -1f) + k * 1.3f;
            // The same tilt-then-spin construction as the orbit rings, centred 1.05 up.
            float x = r * cos(th), z = r * sin(th), y = -z * sin(tilt);
            z *= cos(tilt);
            return new float[]{x * cos(spin) - z * sin(spin), 1.05f + y,
                x * sin(spin) + z * cos(spin)};
        }

        private void drawChrono(Settings s, Out out) {
            float sz = s.size();
            // The dial drawn next is 274, FLAT | DIAL, turning backward at 0.05 rad/s.
            out.sprite(0, 0.03f, 0, 1.3f * sz, color(kind, s, 1f, 0f, time), 0.15f, 2);
            // the clock face, slowly turning
            out.sprite(0, 0.04f, 0, 1.05f * sz, color(kind, s, 0f, 0f, time), 0.85f, 274, -time * 0.05f);
            // the hands
            float am = time * 0.9f;                    // minute: one sweep per 7 s
            float ah = time * 0.075f;                  // hour: one turn per ~84 s
            int c1 = color(kind, s, 1f, 0f, time);
            out.beam(0, 0.05f, 0, 0.82f * sz * cos(am), 0.05f, 0.82f * sz * sin(am), 0.030f * sz, c1, 0.9f);
            out.sprite(0.82f * sz * cos(am), 0.06f, 0.82f * sz * sin(am), 0.06f * sz,
                mix(c1, 0xFFFFFF, 0.5f), 1.0f, 11);
            out.beam(0, 0.05f, 0, 0.55f * sz * cos(ah), 0.05f, 0.55f * sz * sin(ah),
                0.045f * sz, color(kind, s, 0f, 0f, time), 0.9f);
            for (int k = 0; k < 2; k++) {
                int c = color(kind, s, k, k * 0.5f, time);
                float[] prev = gyro(k, 0, s);
                // Each ring is 40 beams between successive gyro samples.
                for (int j = 1; j <= 40; j++) {        // the ring itself
                    float[] q = gyro(k, j * 6.2831855f / 40f, s);
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.020f * sz, c, 0.7f);
                    prev = q;
                }
                for (int j = 0; j < 12; j++) {         // beads running along the ring
                    // Twelve beads run round each ring at 1.2 rad/s, opposite ways on the two
                    // rings; every third bead is larger.
                    float[] q = gyro(k, j * 6.2831855f / 12f + time * 1.2f * (k == 0 ? 1 : -1), s);
                    out.sprite(q[0], q[1], q[2], (j % 3 == 0 ? 0.060f : 0.035f) * sz,
                        mix(c, 0xFFFFFF, 0.4f), 0.9f, 11);
                }
            }
            // three turning stars beside the rings, each with a soft halo
            for (int g = 0; g < 3; g++) {
                float a = g * 6.2831855f / 3f + time * 0.15f;
                float size = (g == 0 ? 0.16f : g == 1 ? 0.12f : 0.20f) * sz;
                float x = 0.7f * sz * cos(a), z = 0.7f * sz * sin(a);
                float y = 1.55f + g * 0.12f + 0.04f * sin(time + g);
                out.sprite(x, y, z, size * 1.6f, color(kind, s, 0.5f, g / 3f, time), 0.12f, 0);
                // 528 is UPRIGHT | GEAR. A turning rate of 0.18 divided by the gear's size makes
                // smaller gears spin faster, and alternate gears turn opposite ways.
                out.sprite(x, y, z, size, color(kind, s, 0.3f * g, g / 3f, time), 0.85f,
                    528, time * 0.18f / size * ((g % 2 == 0) ? 1f : -1f));
            }
        }

        private void emitChrono(float t, Settings s, double px, double py, double pz) {
            // Sparkles or glows, chosen at random with equal chance, rise from a disc; move2
            // carries all of them round the anchor.
            for (int k = count(t, 10f * s.density(), 0); k > 0; k--) {
                float a = rnd(0, 6.2831855f), r = rnd(0.3f, 1.0f) * s.size();
                P p = spawn(px + Math.cos(a) * r, py + 0.1, pz + Math.sin(a) * r,
                    rnd(1.6f, 2.4f), rnd(0.025f, 0.045f) * s.size(), random.nextBoolean() ? 11 : 0);
                p.vy = rnd(0.3f, 0.6f);
            }
        }
    }
}
