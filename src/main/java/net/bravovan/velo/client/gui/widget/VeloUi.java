package net.bravovan.velo.client.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.theme.Theme;
import net.bravovan.velo.client.theme.ThemeManager;

/** Shared screen helpers: colours, hit areas, text fitting and the pill button. */
@Environment(EnvType.CLIENT)
public final class VeloUi {

    /** A clickable area recorded while drawing; screens test clicks against the list they kept. */
    @Environment(EnvType.CLIENT)
    public record Hit(int x, int y, int width, int height, Runnable action) {
        public boolean contains(double mx, double my) {
            // Half-open like inside(), so two areas sharing an edge never both take the same
            // point.
            return mx >= x && mx < x + width && my >= y && my < y + height;
        }
    }

    private static final String ELLIPSIS = "...";
    private static final int TEXT = 0xFFEDE6E6;
    private static final int MUTED = 0xFFB3A8A9;
    private static final int FAINT = 0xFF8E8384;

    private VeloUi() {
    }

    /** The colour with its alpha replaced by {@code alpha} (0..255, clamped). */
    public static int withAlpha(int argb, int alpha) {
        // Only the low 24 bits of argb are kept: alpha 300 becomes 255 and -5 becomes 0.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
    }

    /** Secondary text colour. */
    public static int muted() {
        return MUTED;
    }

    /** Half-open bounds test: the left and top edges are inside, the right and bottom are not. */
    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static class_327 font() {
        return class_310.method_1551().field_1772;
    }

    /** Cuts the text to {@code maxWidth} pixels, ending it with "..." when anything was cut. */
    public static String trim(String text, int maxWidth) {
        if (text == null) return "";
        class_327 font = font();
        if (font.method_1727(text) <= maxWidth) return text;
        // When maxWidth is narrower than "...", room is negative, the loop runs down to 0 and the
        // result is "..." alone.
        int room = maxWidth - font.method_1727(ELLIPSIS);
        int end = text.length();
        while (end > 0 && font.method_1727(text.substring(0, end)) > room) end--;
        // Trailing spaces are dropped so the ellipsis never follows a gap.
        return text.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    /** Breaks text into lines no wider than {@code maxWidth}, at spaces where possible. */
    public static List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        class_327 font = font();
        // The -1 limit keeps trailing empty paragraphs: "a\n" gives the lines "a" and "".
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (font.method_1727(next) <= maxWidth) {
                    line.setLength(0);
                    line.append(next);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // A word wider than the line is split by characters.
                while (font.method_1727(word) > maxWidth && word.length() > 1) {
                    int cut = word.length() - 1;
                    while (cut > 1 && font.method_1727(word.substring(0, cut)) > maxWidth) cut--;
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                // The leftover tail starts the new line, so the next word may still join it.
                line.append(word);
            }
            // Every paragraph adds its last line, even an empty one.
            lines.add(line.toString());
        }
        return lines;
    }

    /** Hint text for an empty text field, in the faint text colour. */
    public static class_2561 placeholder(String text) {
        return class_2561.method_43470(text).method_54663(FAINT & 0x00FFFFFF);
    }

    /** "just now", "5m ago", "3h ago", "2d ago", then weeks; a future time reads "just now". */
    public static String ago(long epochMs) {
        // Clamped at zero, so a future time reads "just now". Integer division rounds down: 119 s
        // gives "1m ago".
        long s = Math.max(0L, (System.currentTimeMillis() - epochMs) / 1000L);
        if (s < 60) return "just now";
        if (s < 3600) return (s / 60) + "m ago";
        if (s < 86_400) return (s / 3600) + "h ago";
        if (s < 7 * 86_400) return (s / 86_400) + "d ago";
        // 8 days (691,200 s) gives "1w ago".
        return (s / (7 * 86_400)) + "w ago";
    }

    /** Opens a link in the system browser. */
    public static void openUrl(String url) {
        class_156.method_668().method_670(url);
    }

    /**
     * A rounded button with a centred label. Tone 0 is neutral, 1 the accent, 2 positive
     * (green), 3 destructive (red). Returns the hit area to keep for clicks.
     */
    public static Hit pill(class_332 context, int x, int y, int w, int h, String label, int tone,
                           int mouseX, int mouseY, Runnable action) {
        boolean hover = inside(mouseX, mouseY, x, y, w, h);
        int fill;
        int text;
        switch (tone) {
            case 1 -> {
                Theme theme = ThemeManager.active();
                fill = hover ? VeloAnim.lerpArgb(theme.accentStart(), 0xFFFFFFFF, 0.15F) : theme.accentStart();
                text = theme.onAccent();
            }
            case 2 -> {
                fill = hover ? 0xFF4FE3A6 : 0xFF3DDC97;
                text = 0xFF0E1A14;
            }
            case 3 -> {
                fill = hover ? 0xFFFF5A61 : 0xFFE5373E;
                text = 0xFFFFFFFF;
            }
            default -> {
                fill = hover ? 0x2EFFFFFF : 0x1AFFFFFF;
                text = TEXT;
            }
        }
        VeloDraw.fillRounded(context, x, y, w, h, h / 2.0F, fill);
        class_327 font = font();
        // Leaves 4 px of padding on each side of the label.
        String shown = trim(label, w - 8);
        context.method_25303(font, shown, x + (w - font.method_1727(shown)) / 2, y + (h - 8) / 2 + 1, text);
        // The hit area is the whole pill, however much of the label was cut.
        return new Hit(x, y, w, h, action);
    }
}
