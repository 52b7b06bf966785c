/*
 * Keeps two colours as HSB triples, one per gradient stop, and edits the stop selected by editing
 * through the square, the hue strip, the hex box, the recent swatches and the block picker. Every
 * edit goes through changed, which copies both colours and the gradient flag into static fields so
 * the next screen reopens on them. Each frame, rendering rebuilds a list of clickable rectangles
 * with their actions, and the click handler tests that list after the square and the strip.
 * Clicking a notation row copies its value and records the colours in a shared recent list.
 */
package net.bravovan.velo.devbuild.colors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.window.VeloWindow;

/**
 * A colour picker in the Velo style: a hue strip, a saturation/brightness
 * square, and every notation you might need printed beside it, each one a
 * copy button. Two swatches allow a gradient.
 */
@Environment(EnvType.CLIENT)
public final class ColorCodesScreen extends VeloWindow {

    /**
     * Side of the square in pixels. Both the square and the hue strip spread their full 0..1 range
     * over this many pixels.
     */
    private static final int SQ = 132;
    private static final int STRIP = 12;

    /**
     * Holds the most recent colour first and at most ten entries, and is shared by every screen
     * for the session.
     */
    private static final java.util.List<Integer> RECENT = new java.util.ArrayList<>();
    /** Where the player left the pickers; they reopen on it. */
    private static int savedA = 0xFF5A5F;
    private static int savedB = 0x5AA9FF;
    private static boolean savedGradient;
    private static String savedText = "Velo Client";

    /**
     * A clickable rectangle recorded during rendering, paired with the action a click on it runs.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, java.lang.Runnable action) {}

    /**
     * Cleared and refilled on every render, so it holds only the rectangles of the last frame
     * drawn.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Index into hsb of the stop being edited. It is set back to 0 whenever gradient mode is
     * turned off.
     */
    private int editing;
    /**
     * hsb[0] is the start (or only) colour and hsb[1] the gradient end. Each is a {hue,
     * saturation, brightness} array from Color.RGBtoHSB.
     */
    private final float[][] hsb = new float[2][];
    private boolean gradient = savedGradient;
    private class_342 hexBox;
    private class_342 textBox;
    private boolean dragSquare;
    private boolean dragHue;
    /**
     * Label of the last copied row and the time of the copy, used to show the Copied tag for 1.5
     * seconds.
     */
    private String copied;
    private long copiedAt;

    public ColorCodesScreen() {
        super(class_2561.method_43470("Color Codes"), 440, 312);
        hsb[0] = toHsb(savedA);
        hsb[1] = toHsb(savedB);
    }

    /** A screen opened on the given block colour. */
    public static ColorCodesScreen pickingBlock(int rgb) {
        // Only the start colour is replaced; savedB and the gradient flag carry over into the new
        // screen.
        savedA = rgb;
        remember(rgb);
        return new ColorCodesScreen();
    }

    private static float[] toHsb(int rgb) {
        return Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
    }

    private int rgb(int which) {
        // HSBtoRGB returns an int with alpha 0xFF, and the mask keeps just the 24 RGB bits.
        return Color.HSBtoRGB(hsb[which][0], hsb[which][1], hsb[which][2]) & 0xFFFFFF;
    }

    private static void remember(int rgb) {
        // Removing by value first moves an existing entry to the front instead of duplicating it.
        // Integer.valueOf selects remove(Object) rather than remove(int index).
        RECENT.remove(Integer.valueOf(rgb));
        RECENT.add(0, rgb);
        while (RECENT.size() > 10) RECENT.remove(RECENT.size() - 1);
    }

    private int sqX() { return contentX(); }
    private int sqY() { return contentY() + 4; }
    private int rightX() { return contentX() + SQ + STRIP + 22; }

    @Override
    protected void layoutContent() {
        method_37067();

        // Hex input writes back into the picker as you type it.
        hexBox = new class_342(field_22793, sqX() + 40, sqY() + SQ + 14, 110, 16, class_2561.method_43470("Hex"));
        // Seven characters hold a '#' plus six hex digits.
        hexBox.method_1880(7);
        hexBox.method_1852(hex(rgb(editing)));
        // The listener runs on every edit, so partial input is ignored until it forms exactly six
        // hex digits.
        hexBox.method_1863(this::typedHex);
        method_37063(hexBox);

        textBox = new class_342(field_22793, rightX(), contentBottom() - 18,
                contentX() + contentWidth() - rightX(), 16, class_2561.method_43470("Text"));
        textBox.method_1880(64);
        textBox.method_1852(savedText);
        // Text edits go straight to the static field, so they persist without passing through
        // changed.
        textBox.method_1863(t -> savedText = t);
        method_37063(textBox);
    }

    private void typedHex(String text) {
        // Accepts the digits with or without a leading '#'; both '#ff8000' and 'ff8000' parse to
        // 0xFF8000.
        String h = text.startsWith("#") ? text.substring(1) : text;
        if (h.length() != 6) return;
        try {
            int parsed = Integer.parseInt(h, 16);
            // The box already shows the current colour, so re-reading it would only lose hue
            // and saturation through the RGB round trip.
            if (parsed == rgb(editing)) return;
            hsb[editing] = toHsb(parsed);
            // Passing false keeps the box from being rewritten while the user is typing in it.
            changed(false);
        } catch (NumberFormatException ignored) {}
    }

    private void changed(boolean updateBox) {
        savedA = rgb(0);
        savedB = rgb(1);
        savedGradient = gradient;
        // hexBox is null until layoutContent runs, so calls made before the widgets exist skip the
        // box.
        if (updateBox && hexBox != null) hexBox.method_1852(hex(rgb(editing)));
    }

    private static String hex(int rgb) {
        return String.format("#%06X", rgb);
    }

    /** The sixteen section-sign colours. */
    private static final int[] LEGACY = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private static String nearestLegacy(int rgb) {
        // Distance is a weighted squared RGB difference, and the strict less-than keeps the lower
        // index on ties. For 0xFF8000 the nearest is 0xFFAA00 at 42²·4 = 7056, so it returns '&6'.
        int best = 0;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < LEGACY.length; i++) {
            long dr = ((rgb >> 16) & 0xFF) - ((LEGACY[i] >> 16) & 0xFF);
            long dg = ((rgb >> 8) & 0xFF) - ((LEGACY[i] >> 8) & 0xFF);
            long db = (rgb & 0xFF) - (LEGACY[i] & 0xFF);
            long d = dr * dr * 3 + dg * dg * 4 + db * db * 2; // eye-weighted
            if (d < bestD) { bestD = d; best = i; }
        }
        // Integer.toHexString turns indexes 0..15 into the single digits 0-9 and a-f.
        return "&" + Integer.toHexString(best);
    }

    /** <code>§x§R§R§G§G§B§B</code>, the long hex form. */
    private static String sectionX(int rgb) {
        StringBuilder b = new StringBuilder("§x");
        // Emits lower-case digits, each after a section sign, so 0x1A2B3C becomes §x§1§a§2§b§3§c.
        for (char c : String.format("%06x", rgb).toCharArray()) b.append('§').append(c);
        return b.toString();
    }

    private static int lerp(int a, int b, float t) {
        // Blends each channel linearly, with t = 0 giving a and t = 1 giving b, then rounds.
        // lerp(0x000000, 0xFF0000, 0.5f) gives red round(127.5) = 128, so the result is 0x800000.
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Every notation for the current colour(s), as label -> copyable value. */
    private String[][] formats() {
        int c = rgb(0);
        if (!gradient)
            return new String[][] {
                    {"Hex", hex(c)},
                    {"Essentials / &#", "&" + hex(c)},
                    {"MiniMessage", "<" + hex(c).toLowerCase() + ">"},
                    {"Section-sign codes", sectionX(c)},
                    {"RGB", "rgb(" + ((c >> 16) & 0xFF) + ", " + ((c >> 8) & 0xFF) + ", " + (c & 0xFF) + ")"},
                    {"Nearest &-code", nearestLegacy(c)},
            };

        // The saved text is used until layoutContent has created the box.
        String text = textBox == null ? savedText : textBox.method_1882();
        StringBuilder amp = new StringBuilder();
        // Spaces are left out of the count, and the last letter gets t = 1, so the gradient ends
        // exactly on the end colour. max(1, ...) avoids dividing by zero for a single letter or an
        // empty text. For "Hi yo" there are 4 letters, giving t = 0, 1/3, 2/3, 1.
        int letters = Math.max(1, text.replace(" ", "").length() - 1);
        int k = 0;
        for (char ch : text.toCharArray()) {
            if (ch == ' ') { amp.append(' '); continue; }
            // Each non-space character gets its own &#RRGGBB prefix. Spaces are emitted bare and
            // do not advance k.
            amp.append('&').append(hex(lerp(c, rgb(1), k++ / (float) letters))).append(ch);
        }
        return new String[][] {
                {"MiniMessage", "<gradient:" + hex(c).toLowerCase() + ":" + hex(rgb(1)).toLowerCase() + ">" + text + "</gradient>"},
                {"Essentials / &#", amp.toString()},
                {"Start", hex(c)},
                {"End", hex(rgb(1))},
        };
    }

    private void copy(String label, String value) {
        class_310.method_1551().field_1774.method_1455(value);
        // The copied colours join the recent list, and in gradient mode the end stop joins too.
        remember(rgb(0));
        if (gradient) remember(rgb(1));
        copied = label;
        copiedAt = System.currentTimeMillis();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Cleared first so click targets from the previous frame do not linger.
        hits.clear();
        class_327 font = field_22793;
        int sx = sqX(), sy = sqY();

        // ----- Colour square: brightness up, saturation right, for the hue being edited.
        float[] cur = hsb[editing];
        int pure = Color.HSBtoRGB(cur[0], 1f, 1f) & 0xFFFFFF;
        // One-pixel columns blend white into the pure hue, so column 0 is white and column SQ-1 is
        // the fully saturated hue.
        for (int col = 0; col < SQ; col++)
            context.method_25294(sx + col, sy, sx + col + 1, sy + SQ,
                    0xFF000000 | lerp(0xFFFFFF, pure, col / (float) (SQ - 1)));
        context.method_25296(sx, sy, sx + SQ, sy + SQ, 0x00000000, 0xFF000000);
        VeloDraw.strokeRounded(context, sx - 1, sy - 1, SQ + 2, SQ + 2, 3, 0x17FFFFFF);
        // Maps saturation to x and inverted brightness to y, the inverse of square(); brightness 1
        // puts the marker on the top edge.
        int cx = sx + Math.round(cur[1] * SQ);
        int cy = sy + Math.round((1 - cur[2]) * SQ);
        VeloDraw.fillCircle(context, cx, cy, 5f, 0xFFFFFFFF);
        VeloDraw.fillCircle(context, cx, cy, 3.5f, 0xFF000000 | rgb(editing));

        // ----- Hue strip.
        int hx = sx + SQ + 8;
        // Row r shows hue r/SQ, the same mapping hue() reads back from a click.
        for (int row = 0; row < SQ; row++)
            context.method_25294(hx, sy + row, hx + STRIP, sy + row + 1,
                    0xFF000000 | (Color.HSBtoRGB(row / (float) SQ, 1f, 1f) & 0xFFFFFF));
        int hy = sy + Math.round(cur[0] * SQ);
        VeloDraw.strokeRounded(context, hx - 2, hy - 2, STRIP + 4, 5, 2, 0xFFFFFFFF);

        // ----- Hex + which stop is being edited.
        int swY = sy + SQ + 12;
        VeloDraw.fillRounded(context, sx, swY, 34, 20, 5, 0xFF000000 | rgb(editing));
        VeloDraw.strokeRounded(context, sx, swY, 34, 20, 5, 0x17FFFFFF);
        VeloDraw.fillRounded(context, sx + 38, swY, 114, 20, 5, 0x0FFFFFFF);
        VeloDraw.strokeRounded(context, sx + 38, swY, 114, 20, 5,
                hexBox != null && hexBox.method_25370() ? MenuKit.accent() : 0x17FFFFFF);

        // ----- Mode tools.
        int by = swY + 28;
        int bw = 73;
        pill(context, font, sx, by, bw, "Block", "pickaxe", false, mouseX, mouseY, this::pickBlock);
        pill(context, font, sx + bw + 6, by, bw, "Gradient", "theme_editor", gradient, mouseX, mouseY, () -> {
            gradient = !gradient;
            // Leaving gradient mode resets editing to the start stop, so the single-colour view
            // always shows colour 0.
            if (!gradient) editing = 0;
            changed(true);
        });
        if (gradient) {
            int ty = by + 26;
            pill(context, font, sx, ty, bw, "Start", "play", editing == 0, mouseX, mouseY, () -> { editing = 0; changed(true); });
            pill(context, font, sx + bw + 6, ty, bw, "End", "flag", editing == 1, mouseX, mouseY, () -> { editing = 1; changed(true); });
        }

        // ----- Recent colours.
        int ry = contentBottom() - 14;
        MenuKit.text(context, font, MenuKit.ui("Recent"), sx, ry - 11, 0xFF8E8384);
        for (int i = 0; i < RECENT.size(); i++) {
            int c = RECENT.get(i);
            int rx = sx + i * 14;
            VeloDraw.fillRounded(context, rx, ry, 11, 11, 3, 0xFF000000 | c);
            // c is captured per swatch, so each swatch loads its own colour into whichever stop is
            // being edited when it is clicked.
            hits.add(new Hit(rx, ry, 11, 11, () -> { hsb[editing] = toHsb(c); changed(true); }));
        }

        // ----- Right: preview strip, formats, text box.
        int x = rightX();
        int w = contentX() + contentWidth() - x;
        MenuKit.panel(context, x, sy, w, 34, 8);
        String text = textBox == null ? savedText : textBox.method_1882();
        // Uses the same letter count and k rule as formats(), so the preview matches the copied
        // gradient. A space takes the colour of the next letter without advancing k.
        int letters = Math.max(1, text.replace(" ", "").length() - 1);
        int px = x + 10;
        int k = 0;
        for (char ch : text.toCharArray()) {
            int color = gradient ? lerp(rgb(0), rgb(1), (ch == ' ' ? k : k++) / (float) letters) : rgb(0);
            class_2561 t = MenuKit.uiBold(String.valueOf(ch));
            MenuKit.text(context, font, t, px, sy + 13, 0xFF000000 | color);
            px += MenuKit.width(font, t);
            // Drawing stops once the pen passes the panel's right padding, so long text is cut off
            // instead of overflowing.
            if (px > x + w - 10) break;
        }

        int fy = sy + 44;
        // formats() is rebuilt every frame, so the rows and their values always follow the current
        // colours and text.
        for (String[] f : formats()) {
            boolean over = MenuKit.inside(mouseX, mouseY, x, fy, w, 21);
            float hv = MenuKit.hover("cc-" + f[0], over);
            VeloDraw.fillRounded(context, x, fy, w, 21, 6, VeloAnim.lerpArgb(0x0CFFFFFF, 0x1FFFFFFF, hv));
            MenuKit.text(context, font, MenuKit.ui(f[0]), x + 9, fy + 3, 0xFF8E8384);
            // Section signs are shown as '&' only here; the copied value keeps them.
            MenuKit.text(context, font, MenuKit.fit(font, MenuKit.mono(f[1].replace('§', '&')), w - 46),
                    x + 8, fy + 13, 0xFFEDE6E6);
            // Matching is by label, so "Copied" appears on the row with that label for 1.5 s after
            // the click.
            boolean justCopied = f[0].equals(copied) && System.currentTimeMillis() - copiedAt < 1500;
            MenuKit.icon(context, "copy", x + w - 17, fy + 6, 9, justCopied ? 0xFF3DDC97 : 0xFFB3A8A9);
            if (justCopied) {
                class_2561 done = MenuKit.ui("Copied");
                MenuKit.text(context, font, done, x + w - 22 - MenuKit.width(font, done), fy + 7, 0xFF3DDC97);
            }
            String value = f[1];
            String label = f[0];
            // label and value are captured per row, so each hit copies its own string.
            hits.add(new Hit(x, fy, w, 21, () -> copy(label, value)));
            fy += 23;
        }

        MenuKit.text(context, font, MenuKit.ui(gradient ? "Text for the gradient" : "Preview text"),
                x, contentBottom() - 31, 0xFF8E8384);
    }

    private void pill(class_332 context, class_327 font, int x, int y, int w, String label,
                      String icon, boolean on, int mouseX, int mouseY, java.lang.Runnable action) {
        float hv = MenuKit.hover("cc-pill-" + label, MenuKit.inside(mouseX, mouseY, x, y, w, 20));
        // An active pill uses the accent's RGB with alpha 0x50. Inactive pills fade between two
        // translucent whites as the hover value rises.
        VeloDraw.fillRounded(context, x, y, w, 20, 6, on
                ? (MenuKit.accent() & 0xFFFFFF) | 0x50000000
                : VeloAnim.lerpArgb(0x12FFFFFF, 0x26FFFFFF, hv));
        VeloDraw.strokeRounded(context, x, y, w, 20, 6, on ? MenuKit.accent() : 0x17FFFFFF);
        class_2561 t = MenuKit.fit(font, MenuKit.uiBold(label), w - 26);
        int tw = 12 + MenuKit.width(font, t);
        int ix = x + (w - tw) / 2;
        MenuKit.icon(context, icon, ix, y + 6, 8, on ? 0xFFEDE6E6 : 0xFFB3A8A9);
        MenuKit.text(context, font, t, ix + 12, y + 6, 0xFFEDE6E6);
        hits.add(new Hit(x, y, w, 20, action));
    }

    private void pickBlock() {
        int c = BlockColor.underCrosshair();
        // -1 means no block is targeted, and the colour is then left unchanged.
        if (c < 0) return;
        hsb[editing] = toHsb(c);
        remember(c);
        changed(true);
    }

    // ----- Input.

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        int mx = (int) click.comp_4798(), my = (int) click.comp_4799();
        // The square and the hue strip are tested before the hit list, and each starts a drag that
        // later drag events continue.
        if (MenuKit.inside(mx, my, sqX(), sqY(), SQ, SQ)) {
            dragSquare = true;
            square(mx, my);
            return true;
        }
        if (MenuKit.inside(mx, my, sqX() + SQ + 8, sqY(), STRIP, SQ)) {
            dragHue = true;
            hue(my);
            return true;
        }
        // Iterates a copy of the list; the first rectangle containing the click runs its action
        // and consumes the click.
        for (Hit h : java.util.List.copyOf(hits))
            if (MenuKit.inside(mx, my, h.x(), h.y(), h.w(), h.h())) { h.action().run(); return true; }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        // Dragging keeps updating even after the pointer leaves the square or strip, because
        // square and hue clamp the position.
        if (dragSquare) { square((int) click.comp_4798(), (int) click.comp_4799()); return true; }
        if (dragHue) { hue((int) click.comp_4799()); return true; }
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Any release ends both drags.
        dragSquare = false;
        dragHue = false;
        return super.method_25406(click);
    }

    private void square(int mx, int my) {
        // The position is clamped to 0..1. A click 66 px right of and 33 px below the square's
        // top-left corner gives saturation 0.5 and brightness 0.75.
        hsb[editing][1] = Math.clamp((mx - sqX()) / (float) SQ, 0f, 1f);
        hsb[editing][2] = 1f - Math.clamp((my - sqY()) / (float) SQ, 0f, 1f);
        changed(true);
    }

    private void hue(int my) {
        // Hue is capped at 0.999 so the bottom edge does not reach 1.0, which HSBtoRGB wraps to
        // the same red as 0 at the top.
        hsb[editing][0] = Math.clamp((my - sqY()) / (float) SQ, 0f, 0.999f);
        changed(true);
    }
}
