package net.bravovan.velo.client.namestyle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.cosmetics.Loadouts;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.network.VeloUserRegistry;
import net.bravovan.velo.client.plus.PlusAccess;
import net.bravovan.velo.config.ConfigManager;
import net.bravovan.velo.config.VeloPaths;

/** Client side of name styles: your own saved style, which other players' styles
 *  this client shows, and where each style is shown.
 *
 *  Every letter of a styled name is tagged with a private font id whose path
 *  encodes the place, font, letter index and name length; {@link #restyle}
 *  turns those ids back into colours and effects when the text is drawn. */
@Environment(EnvType.CLIENT)
public final class NameStyles {

    // Where a name can be shown.
    public static final int CHAT = 0;
    public static final int TAB = 1;
    public static final int NAME_TAG = 2;

    /** Preview places start here: place PREVIEW + slot reads its style from that
     *  preview slot instead of from the viewer settings. */
    public static final int PREVIEW = 3;
    private static final int PREVIEW_SLOTS = 96;

    private static final String[] PLACE_IDS = {"c", "t", "n"};

    /** Only the first 24 letters of a name get marker ids; any letters after
     *  that are rendered unstyled. */
    private static final int MAX_LETTERS = 24;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long START = System.nanoTime();

    /** The on-disk account file: whether the name style is switched on, and the
     *  encoded style. */
    @Environment(EnvType.CLIENT)
    public record Saved(boolean enabled, String style) {}

    /** Which other players' styles are shown and where, plus whether to animate
     *  them. */
    @Environment(EnvType.CLIENT)
    public record Viewer(boolean others, boolean chat, boolean tab, boolean nameTags, boolean animate) {}

    private static volatile NameStyle own = NameStyle.defaults();
    private static volatile boolean ownEnabled;
    private static long fileStamp = -1;
    private static long nextFileCheck;

    private static volatile Viewer viewer;

    /** Cached Velo+ state, refreshed by {@link #plus()} at most every 30 seconds. */
    private static volatile boolean plusCached;
    private static long nextPlusCheck;

    private static final Map<String, NameStyle> DECODED = new ConcurrentHashMap<>();
    private static final Map<class_2960, int[]> MARKER_OF = new ConcurrentHashMap<>();
    private static final Map<String, Object> MARKERS = new ConcurrentHashMap<>();

    /** Styles of the preview slots, written by {@link #preview}. */
    private static final NameStyle[] PREVIEWS = new NameStyle[PREVIEW_SLOTS];

    private NameStyles() {}

    private static Path file() {
        return VeloPaths.accountConfig("name-style.json");
    }

    /** Re-reads the account file at most every 500 ms, and only when its
     *  modification time has changed. */
    private static void refreshOwn() {
        long now = System.currentTimeMillis();
        if (now < nextFileCheck) return;
        nextFileCheck = now + 500;
        try {
            Path file = file();
            // A file that is missing and a file whose modification time is 0 look the same, so
            // both leave your own style switched off.
            long stamp = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0;
            // The stamp starts at -1, which never matches a real time, so the first check always
            // reads the file; an error resets it to -1 for the same reason.
            if (stamp == fileStamp) return;
            fileStamp = stamp;
            // own is kept here; only the enabled flag is cleared.
            if (stamp == 0) {             // no such account file: nothing to apply
                ownEnabled = false;
                return;
            }
            Saved saved = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Saved.class);
            NameStyle parsed = saved == null ? null : NameStyle.decode(saved.style());
            own = parsed == null ? NameStyle.defaults() : parsed;
            // Your style counts as on only when the file says enabled and the style decodes; a
            // style that fails to decode falls back to the defaults but stays off.
            ownEnabled = saved != null && saved.enabled() && parsed != null;
            VeloServerClient.syncSoon();
        } catch (Exception ignored) {
            // Keep what is current and read the file again on the next check.
            fileStamp = -1;
        }
    }

    public static NameStyle own() { refreshOwn(); return own; }

    public static boolean ownEnabled() { refreshOwn(); return ownEnabled; }

    /** Stores the style: writes the file through a temporary file and an atomic
     *  move, then schedules a server sync and notifies the loadouts. */
    public static void save(NameStyle style, boolean enabled) {
        // Memory is updated before the write, so a failed write still applies the style for this
        // session, but it is lost on restart.
        own = style;
        ownEnabled = enabled;
        try {
            Files.createDirectories(file().getParent());
            Path temp = file().resolveSibling("name-style.json.tmp");
            Files.writeString(temp, GSON.toJson(new Saved(enabled, style.encode())),
                    StandardCharsets.UTF_8);
            Files.move(temp, file(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            // The stamp is taken from the file just written, so the next refreshOwn does not read
            // your own save back in.
            fileStamp = Files.getLastModifiedTime(file()).toMillis();
        } catch (Exception e) {
            BravoVan.LOGGER.warn("Couldn't save your name style", e);
        }
        VeloServerClient.syncSoon();
        Loadouts.changed();
    }

    /** Whether this client has Velo+ and may show its own style. */
    public static boolean plus() {
        // The screenshot tour always counts as Velo+.
        if (System.getProperty("velo.screenshotTour") != null) return true;
        long now = System.currentTimeMillis();
        // Both plus sources are checked at most every 30 s, so a change in Velo+ access shows up
        // within that time.
        if (now >= nextPlusCheck) {
            nextPlusCheck = now + 30_000;
            plusCached = StoreClient.plus() || PlusAccess.allowed();
        }
        return plusCached;
    }

    /** The style as it goes out to the server: only when switched on and gated. */
    public static String networkValue() {
        return ownEnabled() && plus() ? own().encode() : null;
    }

    /** The saved viewing settings, loaded once. Defaults show everything. */
    public static Viewer viewer() {
        Viewer v = viewer;
        if (v == null) {
            v = ConfigManager.load("name-style-viewer", Viewer.class,
                    new Viewer(true, true, true, true, true));
            // The settings are loaded once; if two threads race here they may each load, and the
            // last one to write wins, which is harmless because both load the same data.
            viewer = v;
        }
        return v;
    }

    public static void setViewer(Viewer value) {
        viewer = value;
        ConfigManager.save("name-style-viewer", value);
    }

    private static String selfName() {
        class_310 client = class_310.method_1551();
        // In game the profile name of the player is used; before joining a world the session user
        // name is used instead.
        if (client.field_1724 != null) return client.field_1724.method_7334().name();
        return client.method_1548().method_1676();
    }

    /** The style to draw for this name in this place, or null. Previews read their
     *  slot; your own name uses your file when enabled and with Velo+; anybody else
     *  follows the viewer settings and what the registry holds for them. */
    public static NameStyle styleFor(String name, int place) {
        if (place >= PREVIEW) {
            // There is no range check here: a place of PREVIEW + 96 or more throws
            // ArrayIndexOutOfBounds, and a slot that was never filled returns null, which means
            // unstyled.
            return PREVIEWS[place - PREVIEW];
        }
        if (name == null) return null;
        // Your own name is matched without regard to case, and it takes the local settings even if
        // the registry also holds a style for it.
        if (name.equalsIgnoreCase(selfName())) {
            if (!ownEnabled() || !plus()) return null;
            NameStyle style = own();
            return shownAt(style, place) ? style : null;
        }
        Viewer v = viewer();
        // && binds tighter than ||, so each place is checked against its own switch.
        if (!v.others() || place == CHAT && !v.chat() || place == TAB && !v.tab()
                || place == NAME_TAG && !v.nameTags()) return null;
        String wire = VeloUserRegistry.nameStyleForName(name);
        if (wire == null) return null;
        // Decoded styles are cached by their wire string and never evicted, so every distinct
        // string a player sends stays in memory.
        NameStyle style = DECODED.computeIfAbsent(wire, w ->
                Optional.ofNullable(NameStyle.decode(w))
                        // A style that can't be decoded is shown nowhere.
                        .orElse(NameStyle.defaults().withPlaces(false, false, false)));
        return shownAt(style, place) ? style : null;
    }

    /** Whether the style itself is switched on for this place. */
    private static boolean shownAt(NameStyle style, int place) {
        return place == CHAT ? style.chat() : place == TAB ? style.tab() : style.nameTag();
    }

    // ---- chat ------------------------------------------------------------------

    /** Candidate names for chat: you, and other registry players whose style
     *  applies in chat. */
    private static List<String> chatNames() {
        List<String> names = new ArrayList<>();
        String self = selfName();
        if (styleFor(self, CHAT) != null) names.add(self);
        if (viewer().others() && viewer().chat()) {
            for (String name : VeloUserRegistry.styledNames()) {
                if (!name.equalsIgnoreCase(self) && styleFor(name, CHAT) != null) names.add(name);
            }
        }
        return names;
    }

    /** Marks whole-name matches of styled names in a chat line; lines that are
     *  already marked are left alone. */
    public static net.minecraft.class_2561 tagChat(net.minecraft.class_2561 message) {
        if (message == null) return null;
        List<String> names = chatNames();
        // A line that already has any marker is returned as it is, so tagging the same component
        // twice does not mark it twice.
        if (names.isEmpty() || isTagged(message)) return message;
        String plain = visible(message.getString()).toLowerCase(Locale.ROOT);
        boolean any = false;
        for (String name : names) {
            // This is a cheap substring pre-check; tag() still requires whole-word matches, so a
            // hit here can still return the text unchanged when nothing is found.
            if (plain.contains(name.toLowerCase(Locale.ROOT))) { any = true; break; }
        }
        if (!any) return message;
        return tag(message, CHAT, names);
    }

    // ---- tag / untag machinery -----------------------------------------------

    /** Tags a display name where it stands alone. */
    public static net.minecraft.class_2561 tagName(net.minecraft.class_2561 text, String name, int place) {
        if (text == null || name == null || styleFor(name, place) == null) return text;
        if (!visible(text.getString()).toLowerCase(Locale.ROOT)
                .contains(name.toLowerCase(Locale.ROOT))) return text;
        return tag(text, place, List.of(name));
    }

    /** Tags your own name and other styled names found as whole words inside a
     *  tab row. */
    public static net.minecraft.class_2561 tagTabRow(net.minecraft.class_2561 text) {
        if (text == null || isTagged(text)) return text;
        String plain = visible(text.getString());
        List<String> names = new ArrayList<>();
        String self = selfName();
        if (styleFor(self, TAB) != null && find(plain, self, 0) >= 0) names.add(self);
        if (viewer().others() && viewer().tab()) {
            for (String name : VeloUserRegistry.styledNames()) {
                if (!name.equalsIgnoreCase(self) && styleFor(name, TAB) != null
                        && find(plain, name, 0) >= 0) names.add(name);
            }
        }
        return names.isEmpty() ? text : tag(text, TAB, names);
    }

    /** The text as drawn: § formatting codes are removed, they are not content. */
    private static String visible(String raw) {
        if (raw.indexOf('§') < 0) return raw;
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '§' && i + 1 < raw.length()) { i++; continue; }
            out.append(c);
        }
        return out.toString();
    }

    /** Splits the component down to its literal runs, finds whole-name matches,
     *  and rebuilds it with the matched names marked. A marked name keeps only the
     *  click and hover events of the run it was found in. */
    private static net.minecraft.class_2561 tag(net.minecraft.class_2561 text, int place,
                                                List<String> names) {
        List<net.minecraft.class_2583> styles = new ArrayList<>();
        List<String> parts = new ArrayList<>();
        text.method_27658((style, part) -> {
            styles.add(style);
            parts.add(part);
            return Optional.empty();
        }, net.minecraft.class_2583.field_24360);

        StringBuilder shown = new StringBuilder();
        for (String part : parts) shown.append(visible(part));
        String plain = shown.toString();

        List<int[]> matches = new ArrayList<>();      // start, end, name index
        // Matches never overlap: the search resumes after the end of the earliest match, and at
        // equal positions the name listed first wins.
        for (int search = 0; search < plain.length();) {
            int best = -1, bestName = -1;
            for (int n = 0; n < names.size(); n++) {
                int at = find(plain, names.get(n), search);
                if (at >= 0 && (best < 0 || at < best)) {
                    best = at;
                    bestName = n;
                }
            }
            if (best < 0) break;
            matches.add(new int[]{best, best + names.get(bestName).length(), bestName});
            // A name found once is searched for again from here on, so every whole-word occurrence
            // in the line gets marked, not only the first.
            search = best + names.get(bestName).length();
        }
        if (matches.isEmpty()) return text;

        net.minecraft.class_5250 out = net.minecraft.class_2561.method_43473();
        StringBuilder pending = new StringBuilder();     // unmatched text keeps its codes
        int plainIndex = 0, nextMatch = 0, skipUntil = 0;
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            String part = parts.get(partIndex);
            net.minecraft.class_2583 style = styles.get(partIndex);
            String codes = "";      // the last colour code plus the §k-§o codes after it
            boolean restoreCodes = false;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c == '§' && i + 1 < part.length()) {
                    i++;
                    char code = Character.toLowerCase(part.charAt(i));
                    // §r clears the active codes, a colour code replaces them,
                    // a formatting code adds to them.
                    codes = code == 'r' ? ""
                          : code >= '0' && code <= '9' || code >= 'a' && code <= 'f' ? "§" + code
                          : code >= 'k' && code <= 'o' ? codes + "§" + code : codes;
                    // Codes inside a name are not copied, but codes still update, so the text
                    // after the name can get its colour and formatting back through restoreCodes.
                    if (plainIndex >= skipUntil) pending.append('§').append(code);
                } else if (plainIndex < skipUntil) {
                    plainIndex++;
                    restoreCodes = true;       // text after the name needs its codes again
                } else if (nextMatch < matches.size() && plainIndex == matches.get(nextMatch)[0]) {
                    int[] match = matches.get(nextMatch++);
                    flush(out, pending, style);
                    // The name keeps the run's click and hover events.
                    appendName(out, names.get(match[2]),
                            net.minecraft.class_2583.field_24360.method_10958(style.method_10970())
                                    .method_10949(style.method_10969()), place);
                    // Later letters of the name are skipped up to the match end; matches were
                    // found in the text with § codes removed, so plainIndex counts only visible
                    // characters and codes inside a name are dropped.
                    skipUntil = match[1];
                    plainIndex++;
                    restoreCodes = true;
                } else {
                    if (restoreCodes) {
                        // Before the first visible character after a name, the last colour code
                        // and the formatting codes after it are put back, because the name's codes
                        // were cut out of pending.
                        pending.append(codes);
                        restoreCodes = false;
                    }
                    pending.append(c);
                    plainIndex++;
                }
            }
            // Each run is flushed with its own style, so unmatched text never takes on the style
            // of a neighbouring run.
            flush(out, pending, style);
        }
        return out;
    }

    /** Unmatched text keeps the colour and formatting of the part it came from. */
    private static void flush(net.minecraft.class_5250 out, StringBuilder pending,
                              net.minecraft.class_2583 style) {
        if (pending.isEmpty()) return;
        out.method_10852(net.minecraft.class_2561.method_43470(pending.toString())
                .method_10862(style));
        pending.setLength(0);
    }

    /** A match must stand alone: bounded by the ends of the text or by characters
     *  other than letters, digits and underscores. */
    private static int find(String part, String name, int from) {
        String haystack = part.toLowerCase(Locale.ROOT);
        String needle = name.toLowerCase(Locale.ROOT);
        // The search is case-insensitive, but the word-boundary checks read the original text and
        // use the name's original length; this assumes lower-casing keeps each character at the
        // same index.
        for (int at = haystack.indexOf(needle, from); at >= 0; at = haystack.indexOf(needle, at + 1)) {
            boolean before = at == 0 || !wordChar(part.charAt(at - 1));
            int end = at + name.length();
            boolean after = end >= part.length() || !wordChar(part.charAt(end));
            if (before && after) return at;
        }
        return -1;
    }

    private static boolean wordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Appends a name, with the style's icon in front, and marks every letter with
     *  its font and position. */
    private static void appendName(net.minecraft.class_5250 out, String name,
                                   net.minecraft.class_2583 base, int place) {
        NameStyle style = styleFor(name, place);
        int font = style == null ? 0 : style.font();
        String icon = style == null ? "" : style.iconText();
        String letters = (icon.isEmpty() ? "" : icon + " ") + name;
        // Only the first 24 letters, counting the icon and its space, get markers, and the length
        // every marker carries is this capped count, so the effects spread over at most 24
        // letters; a 30-letter name marks letters 0 to 23 with length 24.
        int length = Math.min(MAX_LETTERS, letters.length());
        // The insertion holds the bare name, without the icon; restyle reads it back to find whose
        // style to apply, so it must be exactly the matched name.
        net.minecraft.class_2583 marked = base.method_10975(name);
        if (style != null) {
            // The style's bold, italic and underline apply to the whole name.
            if (style.bold()) marked = marked.method_10982(true);
            if (style.italic()) marked = marked.method_10978(true);
            if (style.underline()) marked = marked.method_30938(true);
        }
        for (int i = 0; i < letters.length(); i++) {
            // Letters past the cap keep the bold, italic, underline and insertion but carry no
            // marker, so restyle leaves them uncoloured.
            net.minecraft.class_2583 letter =
                    i < length ? marked.method_27704(marker(place, font, i, length)) : marked;
            out.method_10852(net.minecraft.class_2561.method_43470(String.valueOf(letters.charAt(i)))
                    .method_10862(letter));
        }
    }

    // ---- restyle at draw time ----------------------------------------------------

    /** Recolours one fragment by its marker, or returns it untouched when it is not
     *  marked or its style no longer applies. */
    public static net.minecraft.class_2583 restyle(net.minecraft.class_2583 style) {
        int[] marker = markerOf(style); // [place, font, index, length]
        if (marker == null) return style;
        NameStyle nameStyle = styleFor(style.method_10955(), marker[0]);
        if (nameStyle == null) return style;
        // With animation off, other players' names hold still; your own name and
        // previews keep animating.
        double seconds = !viewer().animate() && marker[0] < PREVIEW && !isSelf(style.method_10955())
                ? 0.0
                : (System.nanoTime() - START) / 1_000_000_000.0;
        int color = NameStyleEffects.color(nameStyle, marker[2], marker[3], seconds);
        net.minecraft.class_2583 recoloured = style.method_36139(color);
        if (nameStyle.glow()) {
            // Chat and tab get a fainter glow than nametags and previews.
            boolean chatOrTab = marker[0] == CHAT || marker[0] == TAB;
            // The alpha sits in the top byte and is ORed over the glow colour, so the glow colour
            // is taken to carry no alpha of its own; 0x48 is about 28% opacity and 0x8C about 55%.
            int alpha = chatOrTab ? 0x48_000000 : 0x8C_000000;
            recoloured = recoloured.method_65302(alpha | NameStyleEffects.glow(color));
        }
        if (NameStyleEffects.scrambled(nameStyle, marker[2], seconds)) {
            recoloured = recoloured.method_36141(true);
        }
        return recoloured;
    }

    /** Whether a marked fragment belongs to the local player. */
    private static boolean isSelf(String name) {
        return name != null && name.equalsIgnoreCase(selfName());
    }

    public static boolean isMarked(net.minecraft.class_2583 style) {
        return markerOf(style) != null;
    }

    private static boolean isTagged(net.minecraft.class_2561 text) {
        return text.method_27658((style, part) -> markerOf(style) != null
                ? Optional.of(Boolean.TRUE) : Optional.empty(),
                net.minecraft.class_2583.field_24360).isPresent();
    }

    private static int[] markerOf(net.minecraft.class_2583 style) {
        if (!(style.method_27708() instanceof net.minecraft.class_11719.class_11721 font)) return null;
        net.minecraft.class_2960 id = font.comp_4590();
        if (!"velo-client".equals(id.method_12836()) || !id.method_12832().startsWith("ns/")) return null;
        // The parsed result is cached per id, and a failed parse is never stored because
        // computeIfAbsent does not record null, so an unknown font id under ns/ is parsed again on
        // every call.
        return MARKER_OF.computeIfAbsent(id, NameStyles::parseMarker);
    }

    private static int[] parseMarker(net.minecraft.class_2960 id) {
        String[] parts = id.method_12832().split("/");   // ns, place, font, index, length
        if (parts.length != 5) return null;
        try {
            int place;
            switch (parts[1]) {
                case "c" -> place = CHAT;
                case "t" -> place = TAB;
                case "n" -> place = NAME_TAG;
                default -> {
                    if (!parts[1].startsWith("p")) return null;
                    int slot = Integer.parseInt(parts[1].substring(1));
                    if (slot < 0 || slot >= PREVIEW_SLOTS) return null;
                    place = PREVIEW + slot;
                }
            }
            int font = Integer.parseInt(parts[2]);
            int index = Integer.parseInt(parts[3]);
            int length = Integer.parseInt(parts[4]);
            // This mirrors appendName: it only emits indexes below a length of at most
            // MAX_LETTERS, so any id outside 0 <= index < length <= 24 cannot have come from here
            // and is treated as unmarked.
            if (index < 0 || length > MAX_LETTERS || index >= length) return null;
            return new int[]{place, font, index, length};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether a marker path belongs to the nametag place, so callers never parse
     *  marker ids themselves. */
    public static boolean isNameTagMarker(String path) {
        // The check is on the prefix only: any path under ns/n/ counts, even one that parseMarker
        // would reject.
        return path.startsWith("ns/n/");
    }

    /** The font of a marker path, clamped to the known fonts. Null for any path
     *  that is not a marker. */
    public static String markerFont(String path) {
        if (!path.startsWith("ns/")) return null;
        int[] marker = MARKER_OF.computeIfAbsent(net.minecraft.class_2960.method_60655(
                "velo-client", path), NameStyles::parseMarker);
        if (marker == null) return null;
        // A font number out of range is clamped to the first or last known font, so a marker with
        // an unknown font still resolves to a font entry.
        return NameStyle.FONTS[Math.max(0, Math.min(NameStyle.FONTS.length - 1, marker[1]))][1];
    }

    private static net.minecraft.class_11719 marker(int place, int font, int index, int length) {
        String path = "ns/" + placeId(place) + "/" + font + "/" + index + "/" + length;
        return (net.minecraft.class_11719) MARKERS.computeIfAbsent(path, p ->
                new net.minecraft.class_11719.class_11721(
                        net.minecraft.class_2960.method_60655("velo-client", p)));
    }

    private static String placeId(int place) {
        // PREVIEW + k is written as p<k>, and parseMarker reads it back the same way.
        return place >= PREVIEW ? "p" + (place - PREVIEW) : PLACE_IDS[place];
    }

    /** Builds a marked preview of {@code name} in the given style on top of
     *  {@code base}, storing the style in preview slot {@code slot}. */
    public static net.minecraft.class_2561 preview(String name, NameStyle style,
                                                   net.minecraft.class_2583 base, int slot) {
        // The slot must be in 0..95. The style is held until it is overwritten, and restyle reads
        // it whenever the preview is drawn.
        PREVIEWS[slot] = style;
        int previewPlace = PREVIEW + slot;
        net.minecraft.class_5250 out = net.minecraft.class_2561.method_43473();
        appendName(out, name, base, previewPlace);
        return out;
    }
}
