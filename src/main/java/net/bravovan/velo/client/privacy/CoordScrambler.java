package net.bravovan.velo.client.privacy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2583;
import net.minecraft.class_5481;

/**
 * Masks coordinates in drawn text while Anti Coords Leak hides them: three numbers in a row
 * ("123 64 -45", "1.5 / 64.0 / -3.2") and numbers labelled X, Y or Z. Digits are replaced one for
 * one, so text keeps its length and styles: random noise each frame, or - with {@link #fake} -
 * steady made-up values. Lines marked exempt inside an exempt section pass unchanged.
 */
@Environment(EnvType.CLIENT)
public final class CoordScrambler {
    private static final String NUM = "-?\\d+(?:\\.\\d+)?";
    /**
     * Three numbers split by whitespace, or by a comma or slash with optional spaces: "1 2 3",
     * "1,2,3", "1.5 / 64.0 / -3.2".
     */
    private static final Pattern TRIPLE = Pattern.compile(NUM + "(?:\\s*[,/]?\\s+" + NUM + "|\\s*[,/]\\s*" + NUM + "){2}");
    /**
     * X, Y, Z or XYZ not after a letter, then ":" or "=". Only the number (group 1) is masked:
     * "pos x: 120" masks 120, "max: 5" matches nothing.
     */
    private static final Pattern LABELLED = Pattern.compile("(?i)(?<![a-z])(?:xyz|[xyz])\\s*[:=]\\s*(" + NUM + ")");
    /** Per-session digit shifts for fake values, so the same coordinate always shows the same made-up one. */
    private static final int[] SHIFT = ThreadLocalRandom.current().ints(16, 1, 10).toArray();
    private static final int MAX_EXEMPT = 256;
    /**
     * Insertion order, so the oldest line is evicted first.
     */
    private static final Set<String> EXEMPT = new LinkedHashSet<>();

    /** Steady made-up coordinates instead of noise. */
    public static volatile boolean fake;
    /** Open exempt sections; lines drawn inside one are recorded as exempt. */
    public static int exemptDepth;

    private CoordScrambler() {}

    /** Marks an exact line as exempt from scrambling. */
    public static synchronized void exempt(String line) {
        // A repeat changes nothing; a new line that takes the set past 256 evicts the oldest.
        if (!EXEMPT.add(line) || EXEMPT.size() <= MAX_EXEMPT) return;
        EXEMPT.remove(EXEMPT.iterator().next());
    }

    private static synchronized boolean isExempt(String line) {
        return EXEMPT.contains(line);
    }

    /** The plain characters of an ordered text. */
    public static String plain(class_5481 text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public static String scramble(String text) {
        // Exemption matches the whole text exactly.
        if (text == null || isExempt(text)) return text;
        boolean[] mask = mask(text);
        if (mask == null) return text;
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i < out.length(); i++) if (mask[i]) out.setCharAt(i, digit(text.charAt(i), i));
        return out.toString();
    }

    /** The same masking for ordered text, keeping each character's style. */
    public static class_5481 scramble(class_5481 text) {
        if (text == null) return null;
        String plain = plain(text);
        if (isExempt(plain)) return text;
        boolean[] mask = mask(plain);
        if (mask == null) return text;
        List<class_2583> styles = new ArrayList<>();
        text.accept((index, style, codePoint) -> {
            // One style per UTF-16 char, so styles line up with plain and the mask by index.
            for (int k = Character.charCount(codePoint); k > 0; k--) styles.add(style);
            return true;
        });
        StringBuilder chars = new StringBuilder(plain);
        for (int i = 0; i < chars.length(); i++) if (mask[i]) chars.setCharAt(i, digit(plain.charAt(i), i));
        String result = chars.toString();
        return visitor -> {
            // i steps through chars; n counts code points for the visitor's index.
            for (int i = 0, n = 0; i < result.length(); n++) {
                int cp = result.codePointAt(i);
                if (!visitor.accept(n, styles.get(i), cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** Which characters are coordinate digits; null when there are none. */
    static boolean[] mask(String text) {
        boolean[] mask = null;
        Matcher triple = TRIPLE.matcher(text);
        while (triple.find()) mask = mark(mask, text, triple.start(), triple.end());
        Matcher labelled = LABELLED.matcher(text);
        while (labelled.find()) mask = mark(mask, text, labelled.start(1), labelled.end(1));
        return mask;
    }

    private static boolean[] mark(boolean[] mask, String text, int from, int to) {
        if (mask == null) mask = new boolean[text.length()];
        // Only digits change; signs, dots and separators stay, so length and shape hold.
        for (int i = from; i < to; i++) if (Character.isDigit(text.charAt(i))) mask[i] = true;
        return mask;
    }

    private static char digit(char original, int position) {
        // Fake shifts each digit by a fixed amount for its position, mod 10: "7" with a shift of 5
        // shows "2". The same text gives the same result all session.
        if (fake) return (char) ('0' + (original - '0' + SHIFT[position % SHIFT.length]) % 10);
        return (char) ('0' + ThreadLocalRandom.current().nextInt(10));
    }
}
