package net.bravovan.velo.client.namestyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A player's full name-style recipe: effect, palette, font, flags, icon and where it is shown.
 *
 * <p>A style is carried as one short encoded string (see {@link #encode()}) and animated
 * from that recipe, so a small string describes a continuously animated name.
 */
@Environment(EnvType.CLIENT)
public record NameStyle(
        Effect effect,
        int speed,        // 1..40; animation runs at speed/10
        int spread,       // tightness of the structural colour pattern, 1..9 (5 = default)
        int font,         // index into FONTS
        boolean bold,
        boolean italic,
        boolean underline,
        boolean glow,     // soft lift toward white
        boolean reverse,  // flip the whole gradient left-to-right
        int[] colors,     // 1..MAX_COLORS rgb values, left to right
        int icon,         // index into ICONS (0 = none)
        boolean chat,
        boolean tab,
        boolean nameTag) {

    public static final int MAX_COLORS = 6;
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 40;

    /** Clamps every field into range, whatever the input. */
    public NameStyle {
        speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
        spread = Math.max(1, Math.min(9, spread));
        // An out-of-range font falls back to 0 rather than clamping to the nearest index, so a bad
        // payload shows the Minecraft font.
        font = font >= 0 && font < FONTS.length ? font : 0;
        // Every effect reads colors[0], so the array must never be empty; white is the fallback.
        if (colors == null || colors.length == 0) colors = new int[] {0xFFFFFF};
        // Extra colours are dropped from the right, keeping the leftmost MAX_COLORS.
        if (colors.length > MAX_COLORS) colors = Arrays.copyOf(colors, MAX_COLORS);
        icon = icon >= 0 && icon < ICONS.length ? icon : 0;
    }

    // -------- Catalog: these indices live in the payload, so never reorder --------

    public static final String[] ICONS = {
            "", "\u2726", "\u2605", "\u265b", "\u26a1", "\u2764",
            "\u2620", "\u2694", "\u273f", "\u2666", "\u263e", "\u2744",
            "\u266a", "\u2600", "\u272a", "\u2741", "\u2668", "\u2618",
            "\u269c", "\u2622", "\u262f"};

    /** {printable name, font resource}. */
    public static final String[][] FONTS = {
            {"Minecraft", "velo-client:mc"},
            {"Sora", "velo-client:hud_sora"},
            {"Space Grotesk", "velo-client:hud_space_grotesk"},
            {"Poppins", "velo-client:hud_poppins"},
            {"IBM Plex", "velo-client:hud_plex"},
            {"JetBrains Mono", "velo-client:hud_mono"},
            {"Audiowide", "velo-client:hud_audiowide"},
            {"Inter", "velo-client:ui"},
            // Minecraft's own uniform font.
            {"Smooth", "minecraft:uniform"},
    };

    /** Default name style when the player hasn't chosen: the Velo wave. */
    public static NameStyle defaults() {
        // PRESETS is declared after ICONS and FONTS, so the constructor clamping inside make() can
        // read both when the presets are built.
        return PRESETS.get(0).style();
    }

    /** The glyph this style prepends, or "" for none. */
    public String iconText() {
        // Safe without a bounds check because the constructor has already forced icon into ICONS'
        // range.
        return ICONS[icon];
    }

    // -------- Fluent editing (keeps the constructor's clamping in one place) --------

    public NameStyle withEffect(Effect value) {
        // Each with-method goes back through the canonical constructor, so the edited value is
        // clamped like any other.
        return new NameStyle(value, speed, spread, font, bold, italic, underline, glow, reverse, colors, icon, chat, tab, nameTag);
    }
    public NameStyle withSpeed(int value) {
        return new NameStyle(effect, value, spread, font, bold, italic, underline, glow, reverse, colors, icon, chat, tab, nameTag);
    }
    public NameStyle withSpread(int value) {
        return new NameStyle(effect, speed, value, font, bold, italic, underline, glow, reverse, colors, icon, chat, tab, nameTag);
    }
    public NameStyle withFont(int value) {
        return new NameStyle(effect, speed, spread, value, bold, italic, underline, glow, reverse, colors, icon, chat, tab, nameTag);
    }
    public NameStyle withFlags(boolean b, boolean i, boolean u, boolean g, boolean r) {
        return new NameStyle(effect, speed, spread, font, b, i, u, g, r, colors, icon, chat, tab, nameTag);
    }
    public NameStyle withColors(int[] value) {
        return new NameStyle(effect, speed, spread, font, bold, italic, underline, glow, reverse, value, icon, chat, tab, nameTag);
    }
    public NameStyle withIcon(int value) {
        return new NameStyle(effect, speed, spread, font, bold, italic, underline, glow, reverse, colors, value, chat, tab, nameTag);
    }
    public NameStyle withPlaces(boolean inChat, boolean inTab, boolean inNameTag) {
        return new NameStyle(effect, speed, spread, font, bold, italic, underline, glow, reverse, colors, icon, inChat, inTab, inNameTag);
    }

    // -------- Wire format --------

    /**
     * Wire format: {@code 1|effect|speed|flags|hex,hex|icon|places}. Hex is {@code %06x}. Flags
     * carry bold/italic/underline/glow/reverse, the spread digit, and a letter for a non-default
     * font. Places is the letters {@code c}(hat) {@code t}(ab) {@code n}(ametag). The constructor
     * clamps every decoded field back into range, so a foreign or malformed string can never
     * produce an out-of-bounds style.
     */
    public String encode() {
        StringBuilder flags = new StringBuilder();
        if (bold) flags.append('b');
        if (italic) flags.append('i');
        if (underline) flags.append('u');
        if (glow) flags.append('g');
        if (reverse) flags.append('r');
        // Only a non-default spread is written, and it is always a single digit 1..9, so decode
        // can read it one character at a time.
        if (spread != 5) flags.append(spread);
        // Font 0 writes nothing and font 1 writes 'B', so a letter never conflicts with the
        // b/i/u/g/r flags, which are lowercase.
        if (font > 0) flags.append((char) ('A' + font));
        List<String> hex = new ArrayList<>();
        // Masking to 24 bits drops any alpha, so every entry is exactly six hex digits; for
        // example 0xFF2D3C becomes "ff2d3c".
        for (int color : colors) hex.add(String.format(Locale.ROOT, "%06x", color & 0xFFFFFF));
        String where = (chat ? "c" : "") + (tab ? "t" : "") + (nameTag ? "n" : "");
        // For example, the default preset encodes as "1|wave|10|bg|ff2d3c,ff7a7e,ffd1d3|1|ctn".
        return "1|" + effect.id + "|" + speed + "|" + flags + "|" + String.join(",", hex) + "|" + icon + "|" + where;
    }

    /** Decode a payload back to a style, or null if it is not a valid encoded style. */
    public static NameStyle decode(String text) {
        // The length cap bounds the work done on a received string before any splitting.
        if (text == null || text.length() > 96) return null;
        // The -1 limit keeps trailing empty fields, so a style with no places still splits into
        // seven parts.
        String[] parts = text.split("\\|", -1);
        // Version "1" is the only format accepted; any other leading field is rejected.
        if (parts.length != 7 || !parts[0].equals("1")) return null;
        try {
            Effect effect = Effect.byId(parts[1]);
            if (effect == null) return null;
            int speed = Integer.parseInt(parts[2]);
            String flags = parts[3];
            String[] hex = parts[4].split(",");
            // Empty colours are rejected here instead of being left to the constructor's white
            // fallback.
            if (hex.length < 1 || hex.length > MAX_COLORS) return null;
            int[] colors = new int[hex.length];
            for (int i = 0; i < hex.length; i++) {
                // Exactly six hex digits are required, so a sign or an overlong value never
                // reaches parseInt.
                if (!hex[i].matches("[0-9a-fA-F]{6}")) return null;
                colors[i] = Integer.parseInt(hex[i], 16);
            }
            int icon = Integer.parseInt(parts[5]);
            String where = parts[6];
            int spread = 5;
            int font = 0;
            for (char c : flags.toCharArray()) {
                // When a digit or a capital appears more than once, the last one wins; other
                // unknown characters are ignored.
                if (c >= '1' && c <= '9') spread = c - '0';
                else if (c >= 'A' && c <= 'Z') font = c - 'A';
            }
            // Speed, spread, font and icon are left to the constructor to clamp; only structural
            // errors return null.
            return new NameStyle(
                    effect, speed, spread, font,
                    flags.indexOf('b') >= 0, flags.indexOf('i') >= 0,
                    flags.indexOf('u') >= 0, flags.indexOf('g') >= 0, flags.indexOf('r') >= 0,
                    colors, icon,
                    where.indexOf('c') >= 0, where.indexOf('t') >= 0, where.indexOf('n') >= 0);
        } catch (NumberFormatException ignored) {
            // Structurally valid but malformed fields (e.g. an empty speed) — reject, never throw.
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality is based on the encoded form because the record's default would compare the
        // colors array by reference.
        return other instanceof NameStyle style && style.encode().equals(encode());
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: styles that encode the same way hash the same.
        return encode().hashCode();
    }

    // -------- Effects --------

    /**
     * The animation vocabulary. {@code colors} paint the {@link #SOLID} and {@link #GRADIENT}
     * variants literally; the moving ones use the palette for their transitions and cycle things
     * on their own ({@link #RAINBOW}/{@link #CHROMA} ignore the palette entirely).
     */
    @Environment(EnvType.CLIENT)
    public enum Effect {
        SOLID("solid", "Solid", "One colour, no movement"),
        GRADIENT("gradient", "Gradient", "Your colours across the name"),
        WAVE("wave", "Wave", "A gradient that flows along"),
        RAINBOW("rainbow", "Rainbow", "Every colour, always moving"),
        PULSE("pulse", "Pulse", "Breathes between your colours"),
        SHIMMER("shimmer", "Shimmer", "A bright shine sweeps across"),
        NEON("neon", "Neon", "Glows and flickers like a sign"),
        SPARKLE("sparkle", "Sparkle", "Letters twinkle at random"),
        FIRE("fire", "Fire", "Flickers like flames"),
        AURORA("aurora", "Aurora", "Slow northern lights"),
        GLITCH("glitch", "Glitch", "Breaks up now and then"),
        CHROMA("chroma", "Chroma", "Fast colour cycling per letter"),
        STRIPES("stripes", "Stripes", "Candy stripes sliding by"),
        SCANNER("scanner", "Scanner", "A light runs back and forth"),
        HEARTBEAT("heartbeat", "Heartbeat", "Double pulse, like a heart"),
        STROBE("strobe", "Strobe", "Hard flashes between colours"),
        LAVA("lava", "Lava", "Slow, thick molten glow"),
        ELECTRIC("electric", "Electric", "Lightning cracks through"),
        REVEAL("reveal", "Reveal", "Letters light up one by one"),
        MATRIX("matrix", "Matrix", "Falling code over your name"),
        DUO("duo", "Duo", "Letters swap between colours");

        /**
         * This id is the wire token, so changing it breaks decoding of styles that are already
         * stored.
         */
        public final String id;
        public final String label;
        public final String blurb;

        Effect(String id, String label, String blurb) {
            this.id = id;
            this.label = label;
            this.blurb = blurb;
        }

        public boolean animated() {
            return this != SOLID && this != GRADIENT;
        }

        /** Whether the palette shades this effect; if not, it makes its own colours. */
        public boolean usesColors() {
            return this != RAINBOW && this != CHROMA;
        }

        /** Whether the spread (wavelength) slider changes this effect's look. */
        public boolean usesSpread() {
            // Used to decide whether the spread control matters for an effect; it must match the
            // effects in NameStyleEffects.color that call spreadOf.
            return this == GRADIENT || this == WAVE || this == RAINBOW || this == CHROMA
                    || this == AURORA || this == STRIPES || this == SHIMMER
                    || this == SCANNER || this == PULSE;
        }

        public static Effect byId(String id) {
            for (Effect effect : values()) {
                if (effect.id.equals(id)) return effect;
            }
            return null;
        }
    }

    // -------- Presets --------

    /** A named starting style. */
    @Environment(EnvType.CLIENT)
    public record Preset(String name, NameStyle style) {}

    /**
     * Presets always use the default spread and the default font, and are shown in chat, in tab
     * and on the name tag.
     */
    private static NameStyle make(Effect effect, int speed, String flags, int icon, int... colors) {
        return new NameStyle(effect, speed, 5, 0,
                flags.contains("b"), flags.contains("i"), flags.contains("u"),
                flags.contains("g"), flags.contains("r"), colors, icon, true, true, true);
    }

    /** The built-in presets. The first one is also the default style. */
    public static final List<Preset> PRESETS = List.of(
            new Preset("Velo", make(Effect.WAVE, 10, "bg", 1, 0xFF2D3C, 0xFF7A7E, 0xFFD1D3)),
            new Preset("Inferno", make(Effect.FIRE, 14, "bg", 15, 0xFF2A00, 0xFF8A00, 0xFFE14D)),
            new Preset("Aurora", make(Effect.AURORA, 6, "g", 10, 0x3DDC97, 0x2DD4BF, 0x5AA9FF, 0xB46CFF)),
            new Preset("Rainbow", make(Effect.RAINBOW, 10, "b", 0)),
            new Preset("Neon Pink", make(Effect.NEON, 10, "bg", 14, 0xFF4FD8, 0xFF9DEB)),
            new Preset("Gold Rush", make(Effect.SHIMMER, 12, "b", 3, 0xF7C04A, 0xFFE08A, 0xC88A14)),
            new Preset("Ocean", make(Effect.WAVE, 7, "", 0, 0x0B6CFF, 0x2DD4BF, 0x9BF6FF)),
            new Preset("Glitch", make(Effect.GLITCH, 16, "b", 19, 0x00FFD0, 0xFF2D7A, 0xFFFFFF)),
            new Preset("Sakura", make(Effect.SPARKLE, 8, "i", 8, 0xFFB7C5, 0xFF7AA2, 0xFFFFFF)),
            new Preset("Toxic", make(Effect.PULSE, 9, "bg", 19, 0x7CFF00, 0x00FF7F)),
            new Preset("Frost", make(Effect.SHIMMER, 8, "", 11, 0x9BE7FF, 0xE6FAFF, 0x5AA9FF)),
            new Preset("Blood Moon", make(Effect.PULSE, 6, "bg", 10, 0x8B0000, 0xFF2D3C)),
            new Preset("Vaporwave", make(Effect.WAVE, 9, "i", 12, 0xFF71CE, 0x01CDFE, 0xB967FF, 0xFFFB96)),
            new Preset("Galaxy", make(Effect.SPARKLE, 10, "g", 2, 0x6A00FF, 0xB46CFF, 0x00B4FF)),
            new Preset("Sunset", make(Effect.GRADIENT, 10, "b", 13, 0xFF5E62, 0xFF9966, 0xFFD86F)),
            new Preset("Chroma", make(Effect.CHROMA, 18, "b", 4)),
            new Preset("Mint", make(Effect.SOLID, 10, "", 18, 0x3DDC97)),
            new Preset("Royal", make(Effect.GRADIENT, 10, "bi", 3, 0x7B2FF7, 0xF107A3)),
            new Preset("Candy", make(Effect.STRIPES, 10, "b", 8, 0xFF4FA3, 0xFFFFFF)),
            new Preset("Cyber Scan", make(Effect.SCANNER, 12, "bg", 19, 0x0A3D62, 0x00E5FF)),
            new Preset("Lovesick", make(Effect.HEARTBEAT, 10, "bg", 5, 0xB0003A, 0xFF4D6D)),
            new Preset("Rave", make(Effect.STROBE, 12, "b", 4, 0xFF00E6, 0x00FFE1, 0xFFF200)),
            new Preset("Magma", make(Effect.LAVA, 6, "bg", 15, 0x5A0A00, 0xE23B00, 0xFFB100)),
            new Preset("Storm", make(Effect.ELECTRIC, 12, "bg", 4, 0x3B4CFF, 0x9FB4FF)),
            new Preset("Spotlight", make(Effect.REVEAL, 10, "b", 2, 0x55555F, 0xFFFFFF)),
            new Preset("Matrix", make(Effect.MATRIX, 12, "g", 0, 0x00FF41, 0x008F11)),
            new Preset("Ice & Fire", make(Effect.DUO, 8, "b", 0, 0x5AA9FF, 0xFF5A3C))
    );
}
