/*
 * Loads a bundled JSON table of shortcode-to-emoji pairs on first use, plus an `_order` list of
 * popular names, and serves the chat emoji features from it. It replaces `:name:` tokens, tests
 * whether a code point begins a loaded emoji, and builds picker lists that put the fixed SYMBOLS
 * ahead of loaded emoji. Each public method except typedQuery calls load() first, which fills
 * three volatile fields exactly once per successful read. If the resource is absent or unreadable,
 * lookups run against whatever was read before the failure, possibly nothing. typedQuery works on
 * the text alone and needs no loaded data.
 */
package net.bravovan.velo.client.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Shortcode → emoji lookup plus the picker backend.
 */
@Environment(EnvType.CLIENT)
public final class EmojiData {

    private EmojiData() {
    }

    /**
     * A popup entry. {@code symbol} → the glyph renders through the regular UI font
     * rather than the emoji font.
     */
    @Environment(EnvType.CLIENT)
    public record Suggestion(String name, String emoji, boolean symbol) {
        /**
         * Loaded emoji use this form, so symbol is false and the glyph is drawn in the emoji font.
         */
        public Suggestion(String name, String emoji) {
            this(name, emoji, false);
        }
    }

    // Plain symbol glyphs, offered in the picker as {@code :name:} and drawn in the
    // regular font.
    private static final String[][] SYMBOLS = {
            {"star", "\u2605"}, {"star_outline", "\u2606"}, {"sparkle", "\u2726"},
            {"heart", "\u2764"}, {"heart_small", "\u2665"},
            {"check", "\u2714"}, {"cross", "\u2716"},
            {"arrow_right", "\u2192"}, {"arrow_left", "\u2190"},
            {"arrow_up", "\u2191"}, {"arrow_down", "\u2193"}, {"double_arrow", "\u00bb"},
            {"swords", "\u2694"}, {"skull", "\u2620"}, {"lightning", "\u26a1"},
            {"crown", "\u265b"}, {"diamond", "\u2666"}, {"spade", "\u2660"}, {"club", "\u2663"},
            {"music", "\u266a"}, {"notes", "\u266b"}, {"sun", "\u2600"}, {"cloud", "\u2601"},
            {"snow", "\u2744"}, {"flower", "\u273f"}, {"warning", "\u26a0"}, {"infinity", "\u221e"},
            {"bullet", "\u2022"}, {"dot", "\u00b7"}, {"play", "\u25b6"},
            {"square", "\u25a0"}, {"circle", "\u25cf"},
            {"smile", "\u263a"}, {"peace", "\u262e"}, {"yinyang", "\u262f"},
            {"gear", "\u2699"}, {"pencil", "\u270e"}, {"scissors", "\u2702"},
            {"plane", "\u2708"}, {"mail", "\u2709"}, {"phone", "\u260e"},
            {"coffee", "\u2615"}, {"hourglass", "\u231b"}, {"flag", "\u2691"},
            {"male", "\u2642"}, {"female", "\u2640"},
            {"degree", "\u00b0"}, {"copyright", "\u00a9"}, {"tm", "\u2122"},
            {"section", "\u00a7"}, {"plusminus", "\u00b1"}, {"times", "\u00d7"},
            {"divide", "\u00f7"}, {"approx", "\u2248"}, {"not_equal", "\u2260"},
            {"euro", "\u20ac"}, {"pound", "\u00a3"}, {"yen", "\u00a5"},
            {"shrug", "\u00af\\_(\u30c4)_/\u00af"},
            {"tableflip", "(\u256f\u00b0\u25a1\u00b0)\u256f\ufe35 \u253b\u2501\u253b"},
            {"lenny", "( \u0361\u00b0 \u035c\u0296 \u0361\u00b0)"},
    };

    /** The popup's idle contents: symbols + popular emoji, emoji kept in the minority. */
    public static List<Suggestion> starters(int countCap) {
        load();
        List<Suggestion> out = new ArrayList<>();
        for (String[] s : SYMBOLS) {
            // Integer division caps symbols at two thirds: countCap 40 gives 40*2/3 = 26 symbols,
            // leaving room for up to 14 popular emoji.
            if (out.size() >= countCap * 2 / 3) break;
            out.add(new Suggestion(s[0], s[1], true));
        }
        // Popular names with no entry in byName are skipped rather than shown blank.
        for (String name : popular) {
            String emoji = byName.get(name);
            if (emoji != null && out.size() < countCap) {
                out.add(new Suggestion(name, emoji));
            }
        }
        return out;
    }

    /**
     * Only lowercase letters, digits, `_`, `+` and `-` match, 1 to 32 of them, so `:Smile:` in
     * text is left as typed.
     */
    private static final Pattern SHORTCODE = Pattern.compile(":([a-z0-9_+\\-]{1,32}):");

    /**
     * Keeps the JSON key order. A non-null value also marks the data as loaded.
     */
    private static volatile Map<String, String> byName;
    /**
     * Holds only the first code point of each emoji, so a multi-code-point emoji is recognised by
     * its lead character.
     */
    private static volatile Set<Integer> codePoints;
    /**
     * Names from the `_order` array, in file order.
     */
    private static volatile List<String> popular;

    private static void load() {
        if (byName != null) return;
        // The results are built in locals and published only at the end, so readers never see
        // half-filled fields.
        Map<String, String> names = new LinkedHashMap<>();
        Set<Integer> cps = new HashSet<>();
        List<String> order = new ArrayList<>();
        try (InputStream in = EmojiData.class
                .getResourceAsStream("/assets/velo-client/emoji/shortcodes.json")) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    // `_order` is reserved for the popular list and is never stored as a
                    // shortcode.
                    if (e.getKey().equals("_order")) {
                        e.getValue().getAsJsonArray().forEach(x -> order.add(x.getAsString()));
                    } else {
                        String emoji = e.getValue().getAsString();
                        names.put(e.getKey(), emoji);
                        cps.add(emoji.codePointAt(0));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        popular = order;
        codePoints = cps;
        // byName is written last. Because the fields are volatile, a thread that sees byName
        // non-null also sees popular and codePoints.
        byName = names;
    }

    /** True for code points that start one of the loaded emoji (used to split chat text per emoji). */
    public static boolean isEmoji(int codePoint) {
        load();
        return codePoints.contains(codePoint);
    }

    public static String byName(String name) {
        load();
        // Root locale keeps lowercasing independent of the user's locale, for example the Turkish
        // dotted i.
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Converts any {@code :shortcode:} tokens in {@code text} to emoji. */
    public static String replaceShortcodes(String text) {
        // A text without any colon returns unchanged, and load() is not triggered. Null also comes
        // back as null.
        if (text == null || text.indexOf(':') < 0) return text;
        load();
        Matcher m = SHORTCODE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String emoji = byName.get(m.group(1).toLowerCase(Locale.ROOT));
            // Unknown names put the whole token back verbatim. quoteReplacement stops a `$` or `\`
            // in a glyph from being read as a group reference.
            m.appendReplacement(out,
                    Matcher.quoteReplacement(emoji != null ? emoji : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Suggestions for an in-progress {@code :query}: symbols first, then popular names,
     * then prefix and substring matches. One glyph appears at most once.
     */
    public static List<Suggestion> search(String query, int cap) {
        load();
        // query must be non-null. An empty query matches every name by prefix.
        String q = query.toLowerCase(Locale.ROOT);
        List<Suggestion> out = new ArrayList<>();
        // Symbol names go in with a `sym:` prefix, so a symbol and an emoji with the same name can
        // both appear.
        Set<String> seen = new HashSet<>();
        Map<String, String> emojiSeen = new HashMap<>();
        Consumer<String> add = name -> {
            String emoji = byName.get(name);
            if (emoji != null && out.size() < cap && seen.add(name)
                    && emojiSeen.putIfAbsent(emoji, name) == null) {
                out.add(new Suggestion(name, emoji));
            }
        };
        // Symbols are matched by prefix only and are never deduplicated by glyph.
        for (String[] s : SYMBOLS) {
            if (s[0].startsWith(q) && out.size() < cap) {
                if (seen.add("sym:" + s[0])) out.add(new Suggestion(s[0], s[1], true));
            }
        }
        for (String name : popular) {
            if (name.startsWith(q)) add.accept(name);
        }
        for (String name : byName.keySet()) {
            if (name.startsWith(q)) add.accept(name);
        }
        // The substring pass revisits the prefix matches too, but seen rejects them. Names
        // containing the query later in the string therefore follow all prefix matches.
        for (String name : byName.keySet()) {
            if (name.contains(q)) add.accept(name);
        }
        return out;
    }

    /** The {@code :partial} the caret sits after, when the popup should be showing. */
    public static String typedQuery(String text, int cursor) {
        // The cursor must lie in 1..length, so a caret at 0 never shows a popup.
        if (text == null || cursor <= 0 || cursor > text.length()) return null;
        if (text.startsWith("/")) return null; // commands don't get emoji
        // Searching from cursor-1 finds the nearest colon at or before the caret.
        int colon = text.lastIndexOf(':', cursor - 1);
        if (colon < 0) return null;
        // The colon must open the text or follow whitespace, so `a:b` or `http:` do not trigger
        // the popup.
        if (colon > 0 && !Character.isWhitespace(text.charAt(colon - 1))) return null;
        String q = text.substring(colon + 1, cursor);
        // Zero characters are allowed, so a lone `:` gives "" and the caller shows the starter
        // list. Any space after the colon gives null.
        return q.matches("[a-zA-Z0-9_+\\-]{0,32}") ? q : null;
    }
}
