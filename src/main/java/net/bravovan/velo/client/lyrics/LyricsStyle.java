/*
 * Holds every lyric display setting as public mutable fields, with constant string lists giving
 * the allowed choices for the text-valued settings. save writes the object to JSON with Gson. load
 * parses JSON back and runs it through fixed, which resets unknown or out-of-range values and
 * translates the old beatPulse field; any runtime failure during load yields a default instance.
 * copy is a save/load round trip. A static block fills PRESETS by applying a lambda to a fresh
 * default instance for each name, and withPreset hands out copies of these while keeping the
 * caller's offsetMs.
 */
package net.bravovan.velo.client.lyrics;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Everything about how the lyrics look — where they float, how they move, the
 * beat effects, and the saved look-packs. Plain serializable data so the UI can
 * read/write it and it can be saved as JSON.
 */
public final class LyricsStyle {

    // === Display ===
    public static final List<String> DISPLAYS = List.of("3D World", "2D Screen");
    /**
     * fixed accepts only these exact strings for placement, and sky() treats only "Sky" as the sky
     * placement.
     */
    public static final List<String> PLACEMENTS = List.of("Sky", "In Front");
    /**
     * seeThrough() checks this field for "Always In Front", and front() picks between the two
     * entries here from its boolean.
     */
    public static final List<String> DEPTHS = List.of("Behind Blocks", "Always In Front");
    public static final List<String> SPREADS = List.of("One Spot", "Around You", "Everywhere");
    public static final List<String> FONTS = List.of(
            "Archivo", "Inter", "Sora", "Space Grotesk", "Poppins", "Audiowide", "JetBrains Mono", "Minecraft");
    /**
     * "Per Word" is on this list, so it passes the check in fixed, but fixed then rewrites it to
     * "Gradient". A loaded style never keeps it.
     */
    public static final List<String> COLOR_MODES = List.of("Solid", "Gradient", "Flowing Gradient", "Rainbow", "Per Word");
    public static final List<String> CASES = List.of("As Written", "UPPERCASE", "lowercase");

    // === Animation ===
    public static final List<String> ENTERS = List.of("Fade", "Rise", "Drop", "Slide", "Zoom", "Pop", "Bounce",
            "Wave", "Spin", "Flip", "Fly In", "Typewriter", "Word by Word", "Glitch", "Blur In");
    public static final List<String> TRIGGERS = List.of("Big moments", "Every beat");
    /**
     * Values for depth3d, which fixed checks against this list.
     */
    public static final List<String> DEPTHS_3D = List.of("Off", "Light", "Deep");
    /**
     * The same as COLOR_MODES without "Per Word", matching the modes a loaded style can actually
     * end with.
     */
    public static final List<String> SIMPLE_COLOR_MODES = List.of("Solid", "Gradient", "Flowing Gradient", "Rainbow");
    public static final List<String> EXITS = List.of("Fade", "Rise", "Fall", "Slide", "Zoom", "Shrink",
            "Scatter", "Explode", "Fly Away", "Dissolve", "Glitch");
    public static final List<String> IDLES = List.of("None", "Float", "Wave", "Pulse", "Sway", "Breathe", "Shake", "Jelly");
    public static final List<String> SCREEN_SPOTS = List.of("Bottom", "Center", "Top");

    // --- Display ---
    public String preset = "Concert Sky";
    public String display = "3D World";
    public String placement = "Sky";
    public String depth = "Behind Blocks";
    public String spread = "One Spot";
    public boolean followView = true;
    /**
     * sky() and front() overwrite distance, height and size. screen() leaves them at these
     * defaults.
     */
    public double distance = 110;
    public double height = 22;
    public double size = 1.0;
    public double tilt = 0;
    public String screenSpot = "Bottom";
    public double screenSize = 1.0;

    // --- Look ---
    public String font = "Archivo";
    public String textCase = "As Written";
    public double spacing = 0.4;
    public String colorMode = "Gradient";
    /**
     * Colors are 32-bit ints written in hex. Most use 0xFF as the top byte, while some presets use
     * a lower top byte, such as 0xC0000000 for the Cinematic shadow.
     */
    public int color = 0xFFFFFFFF;
    public int color2 = 0xFF9EC5FF;
    public boolean karaoke = false;
    public int highlight = 0xFFFFD84A;
    public boolean shadow = false;       // shadow (not pre-selected)
    public int shadowColor = 0xFF000000;
    public boolean outline = false;      // outline (not pre-selected)
    public int outlineColor = 0xFF101014;
    public double outlineSize = 1.0;
    public boolean glow = true;
    public int glowColor = 0xFF5B8CFF;
    public double glowSize = 1.0;
    public double glowStrength = 1.0;
    public double opacity = 1.0;

    // --- Animation ---
    public String enter = "Rise";
    public String exit = "Fade";
    public boolean perLetter = true;
    public double speed = 1.0;
    public String idle = "Float";
    public double chaos = 0.0;
    public boolean showNext = true;
    public boolean showPrevious = false;
    /**
     * fixed enforces this range on load by falling back to 2.4, so Mono's 2.0 survives while 0.5
     * would not.
     */
    public double lineGap = 2.4;         // blocks between stacked lines (1.2–5.0)
    public boolean songCard = true;      // show the song card
    /**
     * withPreset carries this value over to the new style, so switching presets does not reset the
     * timing adjustment.
     */
    public int offsetMs = 0;             // sync offset (compensate latency)
    // Beat sync
    public boolean beatSync = false;
    public String beatTrigger = "Big moments";   // when on the beat to fire (big moments / every beat)
    /**
     * fixed resets values outside 0.2–2.5 to 1.0, and the old beatPulse translation can then
     * overwrite it.
     */
    public double beatStrength = 1.0;            // how strong the pulse is (0.2–2.5)
    // Beat features
    public boolean fxSplit = true;   // words burst apart and settle on the hit
    public boolean fxFlash = true;   // the lyric flashes toward white
    public boolean fxShake = false;  // the text shakes on the hit
    public boolean fxGlitch = false; // a quick glitch burst on the hit
    public boolean fxZoom = false;   // the whole line punches/zooms on the hit
    public boolean beatBounce = true;
    // 3D depth of the letters; "Off" keeps them flat.
    public String depth3d = "Off";
    public int depthColor = 0; // 0 = automatic; otherwise a custom side color

    /** Old leftover field — migrated into beatSync/beatStrength on load, then cleared. */
    public String beatPulse;

    /**
     * Any display value other than exactly "2D Screen", including null, counts as 3D, because
     * equals is called on the literal.
     */
    public boolean world3d() { return !"2D Screen".equals(display); }
    /**
     * Calling equals on the literal makes a null placement give false rather than throw.
     */
    public boolean sky() { return "Sky".equals(placement); }
    /**
     * The same literal-first comparison, so a null depth means not see-through.
     */
    public boolean seeThrough() { return "Always In Front".equals(depth); }

    /**
     * Gson writes every non-static, non-transient field. The static option lists and PRESETS are
     * left out of the JSON.
     */
    private static final Gson GSON = new Gson();

    /**
     * With default Gson settings, null fields are omitted, so beatPulse is absent from saved
     * output once fixed has cleared it.
     */
    public String save() {
        return GSON.toJson(this);
    }

    /**
     * Because the class has a no-arg constructor, Gson starts from an instance with the field
     * defaults above. Keys missing from the JSON keep those defaults, and only present keys
     * overwrite them.
     */
    public static LyricsStyle load(String json) {
        // Malformed JSON or a top-level value that is not an object throws before Gson maps
        // anything.
        try {
            LyricsStyle s = GSON.fromJson(JsonParser.parseString(json).getAsJsonObject(), LyricsStyle.class);
            // A null result falls back to defaults. Otherwise the parsed object is normalized in
            // place by fixed and returned.
            return s == null ? new LyricsStyle() : s.fixed();
        } catch (RuntimeException e) {
            return new LyricsStyle();
        }
    }

    /** Reset anything not in the current option lists back to its default (old/removed values),
     *  and translate the old combined beat pulse setting. */
    private LyricsStyle fixed() {
        // A fresh default instance is the reference for every reset below, so a changed field
        // initializer changes the fallback too.
        LyricsStyle d = new LyricsStyle();
        // The lists are built with List.of, whose contains throws NullPointerException for a null
        // argument. A JSON null for any of these string fields therefore ends in load's catch and
        // a full default style.
        if (!DISPLAYS.contains(display)) display = d.display;
        if (!PLACEMENTS.contains(placement)) placement = d.placement;
        if (!DEPTHS.contains(depth)) depth = d.depth;
        if (!SPREADS.contains(spread)) spread = d.spread;
        if (!FONTS.contains(font)) font = d.font;
        if (!COLOR_MODES.contains(colorMode)) colorMode = d.colorMode;
        if (!CASES.contains(textCase)) textCase = d.textCase;
        if (!ENTERS.contains(enter)) enter = d.enter;
        if (!EXITS.contains(exit)) exit = d.exit;
        if (!IDLES.contains(idle)) idle = d.idle;
        if (!SCREEN_SPOTS.contains(screenSpot)) screenSpot = d.screenSpot;
        if (!TRIGGERS.contains(beatTrigger)) beatTrigger = d.beatTrigger;
        if (!DEPTHS_3D.contains(depth3d)) depth3d = d.depth3d;
        // The range check runs before the beatPulse translation, so a translated value below
        // always wins over a stored beatStrength.
        if (beatStrength < 0.2 || beatStrength > 2.5) beatStrength = d.beatStrength;
        // Runs after the COLOR_MODES check, which let "Per Word" through, so the value ends up as
        // "Gradient".
        if ("Per Word".equals(colorMode)) colorMode = "Gradient";
        // Old saves had a combined Beat Pulse ("Off"/"Subtle"/"Normal"/"Insane"); translate it.
        if (beatPulse != null) {
            beatSync = !"Off".equals(beatPulse);
            beatStrength = "Subtle".equals(beatPulse) ? 0.5 : "Insane".equals(beatPulse) ? 1.8 : 1.0;
            // Clearing the field makes the translation run once; with default Gson settings, the
            // next save omits it.
            beatPulse = null;
        }
        // Values below 1.2 or above 5.0 revert to 2.4.
        if (lineGap < 1.2 || lineGap > 5.0) lineGap = d.lineGap;
        return this;
    }

    /**
     * The JSON round trip produces a separate object with no shared references and also runs fixed
     * on the result. If the saved text fails to load, the result is a default style.
     */
    public LyricsStyle copy() {
        return load(save());
    }

    // ====================================================================
    // Playable PRESETS — distinct starting styles, one click to apply.
    // ====================================================================
    public static final Map<String, LyricsStyle> PRESETS = new LinkedHashMap<>();

    static {
        // Each preset starts from field defaults, so any field a lambda does not set keeps its
        // default value.
        preset("Concert Sky", s -> { sky(s, 110, 22, 1.0); s.font = "Archivo"; s.colorMode = "Gradient";
            s.color = 0xFFFFFFFF; s.color2 = 0xFFCFE0FF; // white → pale blue
            s.glow = true; s.glowColor = 0xFF6E9BFF; s.glowSize = 1.0; s.glowStrength = 0.7;
            s.depth3d = "Light"; s.depthColor = 0xFF2B3E73; // navy depth sliver
            s.enter = "Rise"; s.exit = "Fade"; s.perLetter = true;
            s.idle = "Float"; s.showNext = true; s.beatSync = true; });
        preset("Vayxo Red",  s -> { sky(s, 105, 20, 1.05); s.font = "Archivo"; s.textCase = "UPPERCASE"; s.spacing = 0.8;
            s.colorMode = "Gradient"; s.color = 0xFFFFFFFF; s.color2 = 0xFFFFDDE0; // white-to-pale-rose
            s.glow = true; s.glowColor = 0xFFE0262E; s.glowSize = 1.0; s.glowStrength = 0.6;
            s.depth3d = "Light"; s.depthColor = 0xFF7A0E16;
            s.enter = "Rise"; s.exit = "Fade"; s.perLetter = true;
            s.idle = "None"; s.showNext = true; s.beatSync = true; });

        // Midnight pairs the "Everywhere" spread with followView off and sets sky distance 140 and
        // height 34.
        preset("Midnight", s -> { sky(s, 140, 34, 0.8); s.spread = "Everywhere"; s.followView = false;
            s.font = "Sora"; s.textCase = "lowercase"; s.spacing = 1.2; s.colorMode = "Solid"; s.color = 0xFFF3F5FF;
            s.glow = true; s.glowColor = 0xFFC9D4FF; s.glowSize = 1.3; s.glowStrength = 0.45;
            s.enter = "Fly In"; s.exit = "Scatter"; s.perLetter = true;
            s.idle = "Breathe"; s.showNext = false; s.speed = 0.8;
            s.depth3d = "Light"; s.depthColor = 0xFF262C45; });
        preset("Aurora", s -> { sky(s, 160, 30, 1.2); s.font = "Sora"; s.colorMode = "Flowing Gradient";
            s.color = 0xFF8DF5D2; s.color2 = 0xFF8FA2FF; // mint → periwinkle
            s.glow = true; s.glowColor = 0xFF4FD1B5; s.glowSize = 1.2; s.glowStrength = 0.6;
            s.enter = "Wave"; s.exit = "Fly Away"; s.perLetter = true;
            s.idle = "Wave"; s.showNext = true;
            s.depth3d = "Light"; s.depthColor = 0xFF0F4A45; });
        preset("Golden Hour", s -> { sky(s, 100, 14, 1.1); s.font = "Archivo"; s.textCase = "UPPERCASE"; s.spacing = 1.0;
            s.colorMode = "Gradient"; s.color = 0xFFFFF1C9; s.color2 = 0xFFFFB36B; // cream → peach
            s.glow = true; s.glowColor = 0xFFFF9B4A; s.glowSize = 1.1; s.glowStrength = 0.55;
            s.enter = "Blur In"; s.exit = "Fade"; s.perLetter = false;
            s.idle = "None"; s.speed = 0.7; s.showNext = false;
            s.depth3d = "Light"; s.depthColor = 0xFF6B3410; });
        preset("Pastel Dream", s -> { sky(s, 95, 18, 1.0); s.font = "Poppins"; s.textCase = "lowercase"; s.spacing = 0.6;
            s.colorMode = "Flowing Gradient"; s.color = 0xFFFFD1E8; s.color2 = 0xFFC9D8FF; // pink → pale blue
            s.glow = true; s.glowColor = 0xFFFFB8DA; s.glowSize = 1.2; s.glowStrength = 0.5;
            s.enter = "Bounce"; s.exit = "Fade"; s.perLetter = true;
            s.idle = "Float"; s.speed = 0.9; s.showNext = true;
            s.depth3d = "Light"; s.depthColor = 0xFF6B4A7A; });
        preset("Frost", s -> { sky(s, 90, 18, 1.0); s.spread = "Around You"; s.followView = false;
            s.font = "Sora"; s.colorMode = "Gradient"; s.color = 0xFFFFFFFF; s.color2 = 0xFFBDE9FF; // ice white → sky
            s.glow = true; s.glowColor = 0xFF9AD9FF; s.glowSize = 1.0; s.glowStrength = 0.55;
            s.enter = "Drop"; s.exit = "Shrink"; s.perLetter = true;
            s.idle = "Sway"; s.speed = 0.8; s.showNext = true;
            s.depth3d = "Light"; s.depthColor = 0xFF2C4F6E; });
        preset("Synthwave", s -> { sky(s, 120, 20, 1.2); s.spread = "Around You"; s.font = "Audiowide"; s.spacing = 1.4;
            s.colorMode = "Gradient"; s.color = 0xFFFF8AD8; s.color2 = 0xFF7DE2FF; // hot pink → cyan
            s.glow = true; s.glowColor = 0xFFC77DFF; s.glowSize = 1.1; s.glowStrength = 0.6;
            s.depth3d = "Deep"; s.depthColor = 0xFF3B1F6E; // deep purple slab
            s.enter = "Slide"; s.exit = "Slide"; s.perLetter = true;
            s.idle = "Sway"; s.tilt = -6; s.showNext = false; s.beatSync = true; });
        // Passing true makes front set depth to "Always In Front", so seeThrough() reports true
        // for this preset.
        preset("Neon Night", s -> { front(s, 6, 0.6, 1.0, true); s.font = "Audiowide";
            s.colorMode = "Gradient"; s.color = 0xFFFF5FD2; s.color2 = 0xFF5EE7FF; // magenta → electric cyan
            s.glow = true; s.glowColor = 0xFF9B5CFF; s.glowSize = 1.1; s.glowStrength = 0.8;
            s.enter = "Glitch"; s.exit = "Glitch"; s.perLetter = true;
            s.idle = "Pulse"; s.karaoke = true; s.highlight = 0xFFFFFFFF; s.showNext = false;
            s.beatSync = true; s.fxGlitch = true; s.depth3d = "Light"; s.depthColor = 0xFF2A1050; });

        preset("Chrome", s -> { front(s, 6, 0.5, 1.15, false); s.font = "Archivo"; s.textCase = "UPPERCASE"; s.spacing = 0.6;
            s.colorMode = "Gradient"; s.color = 0xFFFFFFFF; s.color2 = 0xFFA7B0C0; // bright → silver
            s.glow = false; s.outline = true; s.outlineColor = 0xFF1C2028; s.outlineSize = 0.8;
            s.depth3d = "Deep"; s.depthColor = 0xFF3A3F4A; // metallic pewter slab
            s.enter = "Zoom"; s.exit = "Fade"; s.perLetter = false; s.idle = "None"; s.showNext = false; });
        preset("Ember", s -> { front(s, 7, 1.0, 1.1, false); s.font = "Archivo"; s.textCase = "UPPERCASE";
            s.colorMode = "Flowing Gradient"; s.color = 0xFFFFE7A0; s.color2 = 0xFFFF6A2E; // pale gold → fiery orange
            s.glow = true; s.glowColor = 0xFFFF5A1F; s.glowSize = 1.1; s.glowStrength = 0.75;
            s.depth3d = "Light"; s.depthColor = 0xFF5A1608;
            s.enter = "Rise"; s.exit = "Fly Away"; s.perLetter = true; s.idle = "Breathe"; s.showNext = false;
            s.beatSync = true; s.beatStrength = 0.6; });
        // Hologram is one of the two presets that lower opacity below 1.0, to 0.85.
        preset("Hologram", s -> { front(s, 5, 0.9, 0.9, true); s.spread = "Around You"; s.followView = false;
            s.font = "JetBrains Mono"; s.textCase = "UPPERCASE"; s.spacing = 0.8;
            s.colorMode = "Solid"; s.color = 0xFF9FF5FF; // sci-fi cyan
            s.glow = true; s.glowColor = 0xFF22C7FF; s.glowSize = 0.9; s.glowStrength = 0.7; s.opacity = 0.85;
            s.depth3d = "Light"; s.depthColor = 0xFF0A3440;
            s.enter = "Flip"; s.exit = "Dissolve"; s.perLetter = true; s.idle = "None"; s.showNext = true; });
        // A negative height is passed through unchanged, since front does no range checks.
        preset("Karaoke", s -> { front(s, 5, -0.4, 0.9, true); s.font = "Poppins"; s.colorMode = "Solid"; s.color = 0xFFB8B8C8;
            s.karaoke = true; s.highlight = 0xFFFFD84A; s.outline = true; s.outlineColor = 0xFF101014;
            s.glow = false; s.enter = "Pop"; s.exit = "Rise"; s.perLetter = false; s.idle = "None"; s.showNext = true; });
        preset("Comic", s -> { front(s, 6, 0.8, 1.2, false); s.spread = "Around You"; s.followView = false;
            s.font = "Poppins"; s.textCase = "UPPERCASE";
            s.colorMode = "Gradient"; s.color = 0xFFFFE45C; s.color2 = 0xFFFF8A3D; // yellow → orange
            s.glow = false; s.outline = true; s.outlineColor = 0xFF1A0E05; s.outlineSize = 1.6;
            s.depth3d = "Deep"; s.depthColor = 0xFF6B2A0C; // bold cartoon depth
            s.enter = "Bounce"; s.exit = "Explode"; s.perLetter = true;
            s.idle = "Jelly"; s.chaos = 0.15; s.showNext = false; });
        // Rainbow Party sets colorMode to "Rainbow" and turns on beat sync with strength 1.4, plus
        // shake and glitch effects.
        preset("Rainbow Party", s -> { front(s, 7, 1.2, 1.3, true); s.spread = "Everywhere"; s.followView = false;
            s.font = "Poppins"; s.textCase = "UPPERCASE"; s.colorMode = "Rainbow";
            s.glow = false; s.outline = true; s.outlineColor = 0xFF101014; s.outlineSize = 1.2;
            s.depth3d = "Light"; s.depthColor = 0xFF1A1A22;
            s.enter = "Spin"; s.exit = "Explode"; s.perLetter = true; s.idle = "Jelly"; s.chaos = 0.15; s.showNext = false;
            s.beatSync = true; s.beatStrength = 1.4; s.fxShake = true; s.fxGlitch = true; });
        preset("Terminal", s -> { front(s, 5, 0.2, 0.8, true); s.font = "JetBrains Mono"; s.colorMode = "Solid"; s.color = 0xFF6CFF8E;
            s.textCase = "lowercase"; s.glow = true; s.glowColor = 0xFF2BFF6A; s.glowSize = 0.7; s.glowStrength = 0.6;
            s.enter = "Typewriter"; s.exit = "Glitch"; s.perLetter = true; s.idle = "None"; s.showNext = false; s.showPrevious = true;
            s.depth3d = "Light"; s.depthColor = 0xFF06301A; });
        preset("Ghost", s -> { front(s, 8, 0.4, 1.1, false); s.spread = "Around You"; s.followView = false;
            s.font = "Inter"; s.textCase = "lowercase"; s.colorMode = "Solid"; s.color = 0xFFEEF1FF; s.opacity = 0.6;
            s.glow = true; s.glowColor = 0xFFFFFFFF; s.glowSize = 1.6; s.glowStrength = 0.45;
            s.enter = "Blur In"; s.exit = "Dissolve"; s.perLetter = true; s.idle = "Breathe"; s.speed = 0.6; s.showNext = false; });
        // Setting depth3d before calling front is fine because front only touches display,
        // placement, depth, distance, height and size.
        preset("Retro", s -> {s.depth3d = "Deep"; front(s, 7, 1.2, 1.2, false); s.font = "Minecraft"; s.colorMode = "Gradient";
            s.color = 0xFFFFE066; s.color2 = 0xFFFF6B6B; // yellow → coral — vivid block colours
            s.outline = true; s.outlineColor = 0xFF2A1430; // dark block edge frames the chunky letters
            s.glow = false; s.shadow = true; // hard-edged chunky block look, no bloom
            s.enter = "Drop"; s.exit = "Fall"; s.perLetter = true; s.idle = "Float"; s.showNext = false; });
        // beatSync is likewise set before front, which never changes it.
        preset("Word Pop", s -> { s.beatSync = true; front(s, 6, 0.3, 1.1, true); s.font = "Archivo"; s.textCase = "UPPERCASE";
            s.colorMode = "Gradient"; s.color = 0xFFFFFFFF; s.color2 = 0xFF6EE7FF; // white → aqua
            s.glow = true; s.glowColor = 0xFF2B6BFF; s.glowSize = 0.9; s.glowStrength = 0.8;
            s.karaoke = true; s.highlight = 0xFFFFD84A; s.enter = "Word by Word"; s.exit = "Zoom"; s.idle = "Pulse"; s.showNext = false; });

        preset("Ocean", s -> { sky(s, 115, 24, 1.05); s.font = "Sora"; s.colorMode = "Flowing Gradient";
            s.color = 0xFFE6FBFF; s.color2 = 0xFF7FD8FF; // foam → sky blue
            s.glow = true; s.glowColor = 0xFF3BB8FF; s.glowSize = 1.0; s.glowStrength = 0.5;
            s.depth3d = "Light"; s.depthColor = 0xFF0B3B5C;
            s.enter = "Wave"; s.exit = "Fade"; s.perLetter = true; s.idle = "Wave"; s.speed = 0.85; s.showNext = true; });
        preset("Sakura", s -> { sky(s, 100, 20, 1.0); s.spread = "Around You"; s.font = "Poppins"; s.textCase = "lowercase"; s.spacing = 0.6;
            s.colorMode = "Gradient"; s.color = 0xFFFFFFFF; s.color2 = 0xFFFFC1D9; // white petal → light pink
            s.glow = true; s.glowColor = 0xFFFF8FB8; s.glowSize = 1.0; s.glowStrength = 0.5;
            s.depth3d = "Light"; s.depthColor = 0xFF7A3550;
            s.enter = "Drop"; s.exit = "Fly Away"; s.perLetter = true; s.idle = "Float"; s.speed = 0.8; s.showNext = true; });

        preset("Gold", s -> { front(s, 6, 0.6, 1.15, false); s.font = "Archivo"; s.textCase = "UPPERCASE"; s.spacing = 0.9;
            s.colorMode = "Gradient"; s.color = 0xFFFFF6D0; s.color2 = 0xFFE8B547; // ivory → rich gold
            s.glow = false; s.outline = true; s.outlineColor = 0xFF2A1C04; s.outlineSize = 0.6;
            s.depth3d = "Deep"; s.depthColor = 0xFF5A3D0A; // heavy gold slab
            s.enter = "Zoom"; s.exit = "Fade"; s.perLetter = false; s.idle = "None"; s.showNext = false;
            s.beatSync = true; s.fxSplit = false; });
        // Bubblegum beats on "Every beat", a value from TRIGGERS, at strength 0.5 with the split
        // effect off.
        preset("Bubblegum", s -> { front(s, 6, 0.7, 1.15, false); s.spread = "Around You"; s.followView = false;
            s.font = "Poppins"; s.colorMode = "Gradient";
            s.color = 0xFFFF9AD5; s.color2 = 0xFFFFD36E; // bubblegum pink → sunny yellow
            s.glow = false; s.outline = true; s.outlineColor = 0xFF4A1838; s.outlineSize = 1.0;
            s.depth3d = "Light"; s.depthColor = 0xFF7A2A5A; // candy depth
            s.enter = "Bounce"; s.exit = "Shrink"; s.perLetter = true; s.idle = "Jelly"; s.chaos = 0.1; s.showNext = false;
            s.beatSync = true; s.beatTrigger = "Every beat"; s.beatStrength = 0.5;
            s.fxSplit = false; s.fxFlash = true; });

        // — 2D Screen —
        preset("Cinematic", s -> { screen(s, "Bottom", 1.2); s.font = "Archivo"; s.spacing = 0.6;
            s.colorMode = "Solid"; s.color = 0xFFF5F5F7;
            // This shadow color uses 0xC0 as its top byte instead of the 0xFF used by most colors
            // here.
            s.shadow = true; s.shadowColor = 0xC0000000; s.glow = false;
            s.enter = "Fade"; s.exit = "Fade"; s.perLetter = false; s.idle = "None"; s.showNext = false; });
        preset("Minimal", s -> { screen(s, "Bottom", 0.9); s.font = "Inter"; s.colorMode = "Solid"; s.color = 0xFFFFFFFF;
            s.shadow = true; s.glow = false;
            s.enter = "Fade"; s.exit = "Fade"; s.perLetter = false; s.idle = "None";
            s.karaoke = true; s.highlight = 0xFF9DB8FF; s.showNext = true; });
        preset("Mono", s -> { screen(s, "Center", 1.3); s.font = "Space Grotesk"; s.textCase = "lowercase"; s.spacing = 0.5;
            s.colorMode = "Solid"; s.color = 0xFFF2F2F5; s.glow = false;
            s.shadow = true; s.shadowColor = 0xA0000000;
            s.enter = "Typewriter"; s.exit = "Fade"; s.perLetter = true; s.idle = "None"; s.showNext = true; s.lineGap = 2.0; });
        preset("Spotlight", s -> { screen(s, "Center", 1.6); s.font = "Archivo"; s.textCase = "UPPERCASE"; s.spacing = 0.8;
            s.colorMode = "Gradient"; s.color = 0xFFFFFFFF; s.color2 = 0xFFFF8A94; // white → coral pink
            s.glow = true; s.glowColor = 0xFFFF4D5E; s.glowSize = 1.0; s.glowStrength = 0.6;
            s.enter = "Word by Word"; s.exit = "Fade"; s.idle = "Pulse"; s.showNext = false; });
    }

    /**
     * A repeated name would replace the earlier map entry. The name is set before the lambda runs,
     * so a lambda could still change it.
     */
    private static void preset(String name, Consumer<LyricsStyle> f) {
        LyricsStyle s = new LyricsStyle();
        s.preset = name;
        f.accept(s);
        PRESETS.put(name, s);
    }

    /**
     * Forces the 3D sky layout and always uses "Behind Blocks", so sky presets are never
     * see-through.
     */
    private static void sky(LyricsStyle s, double distance, double height, double size) {
        s.display = "3D World"; s.placement = "Sky"; s.depth = "Behind Blocks";
        s.distance = distance; s.height = height; s.size = size;
    }

    /**
     * The boolean chooses between the two DEPTHS values, for example true gives "Always In Front".
     */
    private static void front(LyricsStyle s, double distance, double height, double size, boolean seeThrough) {
        s.display = "3D World"; s.placement = "In Front";
        s.depth = seeThrough ? "Always In Front" : "Behind Blocks";
        s.distance = distance; s.height = height; s.size = size;
    }

    /**
     * The spot string is stored as given. Only a later load or copy would check it against
     * SCREEN_SPOTS.
     */
    private static void screen(LyricsStyle s, String spot, double size) {
        s.display = "2D Screen"; s.screenSpot = spot; s.screenSize = size;
    }

    /** A fresh copy of a preset, keeping the player's sync offset. Unknown name → unchanged. */
    public LyricsStyle withPreset(String name) {
        // An unknown name returns this same instance rather than a copy, so callers can compare
        // references to detect it.
        LyricsStyle p = PRESETS.get(name);
        if (p == null) return this;
        // Copying through save/load keeps the shared map entry untouched when the caller edits the
        // result. For example, with offsetMs 150, the new style has every preset field and
        // offsetMs 150.
        LyricsStyle s = p.copy();
        s.offsetMs = offsetMs;
        return s;
    }
}
