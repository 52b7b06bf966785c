/*
 * Lays out a Note as a card W pixels wide, either only measuring its height or also painting it.
 * layout moves a y cursor down through the parts in a fixed order (icon and title, wrapped body
 * text, checklist, whiteboard, picture, footer) and queues each part as a Runnable at its measured
 * offset. Once the total height is known it paints the style's background and then runs the queue,
 * so the background sits under everything. The style picks a Look palette, and fade scales the
 * card's colors by one alpha. The text and fill helpers, the item icon and the picture branch on
 * NoteWorld.recording() to send those parts to the NoteWorld recorder instead of the GUI context.
 */
package net.bravovan.velo.dev.notes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.dev.storage.StorageMc;

/**
 * Draws a note as a card in one of the {@link Note#STYLES}. The same layout pass measures the
 * card's height and, when asked, draws it.
 */
@Environment(EnvType.CLIENT)
public final class NoteCard {

    /**
     * Also used by background and glow, so every card and its outline share this width.
     */
    public static final int W = 132; // card width in panel pixels

    /**
     * Inset on each side; the content width inner is W - 2 * PAD = 116.
     */
    private static final int PAD = 8;

    /**
     * Per-style palette: background, edge, title, body and muted colors, plus whether text gets a
     * shadow.
     */
    @Environment(EnvType.CLIENT)
    private record Look(int bg, int edge, int title, int text, int muted, boolean shadow) {
    }

    private NoteCard() {
    }

    /**
     * Any style that is not matched, including "paper", falls to the default. For example,
     * "sticky" blends the tint 18% toward white for its background and 25% toward black for its
     * edge.
     */
    private static Look look(Note note) {
        // Forcing the alpha byte to 0xFF keeps edges and blends opaque even if note.color carries
        // no alpha.
        int tint = note.color | 0xFF000000;
        return switch (note.style) {
            case "sticky" -> new Look(mix(tint, 0xFFFFFFFF, 0.18f), mix(tint, 0xFF000000, 0.25f),
                    0xFF2A2116, 0xFF2E261C, 0xFF5E5240, false);
            case "glass" -> new Look(0xC0121620, (tint & 0xFFFFFF) | 0xB0000000, mix(tint, 0xFFFFFFFF, 0.35f),
                    0xFFEFF2F7, 0xFFAEB7C4, true);
            case "sign" -> new Look(0xFF8C6A45, 0xFF5B4128, 0xFFFFF3DA, 0xFFF6E7C8, 0xFFD9C29A, true);
            case "neon" -> new Look(0xE60A0B12, tint, mix(tint, 0xFFFFFFFF, 0.2f), 0xFFE9EBF2, 0xFF9AA2B4, true);
            default -> new Look(mix(0xFFF8F3E6, tint, 0.12f), 0x33000000, 0xFF23221D, 0xFF2D2A25, 0xFF746E63, false);
        };
    }

    /** Height only; nothing is drawn. */
    public static int height(Note note, boolean full) {
        // With draw false no queued part runs, so a null context is never touched; alpha 255 has
        // no effect on the size.
        return layout(note, full, null, false, 0, 0, 255);
    }

    public static int draw(class_332 context, Note note, boolean full, boolean glow, int alpha) {
        // Draws at 0,0 and returns the same height that height(note, full) would give.
        return layout(note, full, context, true, 0, 0, alpha);
    }

    /** Draws into the {@link NoteWorld} recorder instead of a GUI context. */
    static int record(Note note, int alpha) {
        // Always compact and without a context; it relies on NoteWorld.recording() being true
        // while it runs.
        return layout(note, false, null, true, 0, 0, alpha);
    }

    /**
     * ox and oy shift every queued part; all the shown callers pass 0,0.
     */
    private static int layout(Note note, boolean full, class_332 context, boolean draw, int ox, int oy, int alpha) {
        class_327 renderer = class_310.method_1551().field_1772;
        Look look = look(note);
        int inner = W - PAD * 2;
        int y = PAD;
        // Parts are collected first so the background can go under them once the height is known.
        List<Runnable> body = new ArrayList<>();
        boolean images = Note.imagesHere();
        boolean boards = Note.whiteboardsHere();
        boolean plain = !note.isImage() && !note.isBoard();
        boolean titled = note.title != null && !note.title.isBlank();
        // A picture or whiteboard card with no title has no title row, so its content starts 2
        // pixels higher.
        if (!plain && !titled) {
            y -= 2;
        }
        int titleX = PAD;
        // The icon needs a title row beside it, and it pushes the title 17 pixels right. iy = y -
        // 3 lifts the 16-pixel item so it lines up with the text.
        if (note.icon != null && (plain || titled)) {
            int iy = y - 3;
            body.add(() -> {
                if (NoteWorld.recording()) {
                    NoteWorld.item(note.icon, ox + PAD - 1, oy + iy, alpha);
                } else {
                    StorageMc.drawItem(context, StorageMc.stack(note.icon, 1), ox + PAD - 1, oy + iy, "");
                }
            });
            titleX += 17;
        }
        if (plain || titled) {
            // Title width without an icon is 132 - 8 - 8 = 116; with an icon it is 132 - 25 - 8 =
            // 99.
            class_2561 title = MenuKit.fit(renderer, MenuKit.uiBold(note.displayTitle()), W - titleX - PAD);
            int ty = y;
            int tx = titleX;
            body.add(() -> text(context, renderer, title, ox + tx, oy + ty, fade(look.title, alpha), look.shadow));
            y += 13;
        }
        // Without a title, the first line of the text already serves as one.
        String bodyText = note.text == null ? null
                : note.title != null && !note.title.isBlank() ? note.text
                : note.text.strip().contains("\n") ? note.text.strip().substring(note.text.strip().indexOf('\n') + 1)
                : null;
        // bodyText avoids repeating the title. With a title, all of text is body. Without one,
        // displayTitle already showed the first line, so the body starts after the first newline.
        // Untitled "Buy\nmilk\neggs" shows "Buy" as title and "milk\neggs" as body; untitled
        // single-line text has no body.
        if (plain && bodyText != null && !bodyText.isBlank()) {
            List<String> lines = wrapped(bodyText, inner);
            // Compact cards show 5 lines and full cards 40. When lines remain, the last shown line
            // gets " ..." and is trimmed back to the inner width.
            int max = full ? 40 : 5;
            for (int i = 0; i < lines.size() && i < max; i++) {
                String line = i == max - 1 && lines.size() > max ? VeloUi.trim(lines.get(i) + " ...", inner)
                        : lines.get(i);
                int ly = y;
                body.add(() -> text(context, renderer, MenuKit.ui(line), ox + PAD, oy + ly,
                        fade(look.text, alpha), look.shadow));
                y += 10;
            }
            y += 3;
        }
        // Only plain notes list checks; picture and whiteboard cards skip them.
        if (plain && !note.checks.isEmpty()) {
            int done = note.done();
            int total = note.checks.size();
            // The progress bar is inner - 26 = 90 pixels wide, which leaves room for the
            // right-aligned "done/total" count.
            int by = y + 2;
            body.add(() -> {
                VeloDraw.fillRounded(context, ox + PAD, oy + by, inner - 26, 4, 2, fade(withAlpha(look.muted, 80), alpha));
                // total is at least 1 here because checks is non-empty. With 3 of 4 done: round(90
                // * 0.75) = round(67.5) = 68 pixels. The bar turns green once every check is done.
                int fill = Math.round((inner - 26) * ((float) done / total));
                if (fill > 0) {
                    VeloDraw.fillRounded(context, ox + PAD, oy + by, fill, 4, 2,
                            fade(done == total ? 0xFF4CC38A : note.color | 0xFF000000, alpha));
                }
                String count = done + "/" + total;
                text(context, renderer, MenuKit.ui(count), ox + PAD + inner - renderer.method_27525(MenuKit.ui(count)),
                        oy + by - 2, fade(look.muted, alpha), look.shadow);
            });
            y += 10;
            // Compact cards list 4 checks. With 7 checks a compact card shows 4 rows and then "+ 3
            // more".
            int max = full ? 60 : 4;
            for (int i = 0; i < total && i < max; i++) {
                Note.Check check = note.checks.get(i);
                int cy = y;
                // inner - 12 leaves room for the 7-pixel box and its gap, since the text starts at
                // PAD + 11.
                class_2561 line = MenuKit.fit(renderer, MenuKit.ui(check.text), inner - 12);
                body.add(() -> {
                    int box = fade(check.done ? 0xFF4CC38A : look.muted, alpha);
                    VeloDraw.strokeRounded(context, ox + PAD, oy + cy + 1, 7, 7, 2, box);
                    if (check.done) {
                        VeloDraw.fillRounded(context, ox + PAD + 2, oy + cy + 3, 3, 3, 1, box);
                    }
                    int color = fade(check.done ? look.muted : look.text, alpha);
                    text(context, renderer, line, ox + PAD + 11, oy + cy, color, look.shadow);
                    if (check.done) {
                        // strike-through
                        fill(context, ox + PAD + 11, oy + cy + 4, ox + PAD + 11 + renderer.method_27525(line), oy + cy + 5,
                                color);
                    }
                });
                y += 10;
            }
            if (total > max) {
                int my = y;
                body.add(() -> text(context, renderer, MenuKit.ui("+ " + (total - max) + " more"),
                        ox + PAD + 11, oy + my, fade(look.muted, alpha), look.shadow));
                y += 10;
            }
            y += 3;
        }
        // Shown for whiteboard notes, or plain notes that carry strokes, and only when whiteboards
        // are enabled here. Height keeps the canvas ratio: 116 * 160 / 256 = 72 in integer math.
        // Compact cards cap the stroke count at 160.
        if (boards && (note.isBoard() || plain && !note.board.isEmpty())) {
            int bh = inner * Note.BOARD_H / Note.BOARD_W;
            int by = y;
            body.add(() -> drawBoard(context, note.board, ox + PAD, oy + by, inner, bh, alpha,
                    full ? Integer.MAX_VALUE : 160));
            y += bh + 5;
        }
        // NoteStore.texture is only called when drawing, not during a height-only pass.
        class_2960 picture = draw ? NoteStore.texture(note) : null;
        // Height comes from the remembered aspect, which is 1.6 until known: round(116 / 1.6) =
        // 73. It is clamped to 20..116, and aspect is floored at 0.3, so a tall picture with
        // aspect 0.5 (232) is capped at 116.
        if (images && (note.image > 0 && !note.isBoard() || note.isImage())) {
            float aspect = NoteImages.aspect(note);
            int ph = Math.max(20, Math.min(inner, Math.round(inner / Math.max(0.3F, aspect))));
            int py = y;
            body.add(() -> {
                // A placeholder takes the same box when there is no texture or no picture version,
                // so the card height does not change once the texture arrives.
                if (picture != null && note.image > 0) {
                    if (NoteWorld.recording()) {
                        NoteWorld.texture(picture, ox + PAD, oy + py, inner, ph, alpha);
                    } else {
                        context.method_25290(class_10799.field_56883, picture, ox + PAD, oy + py, 0.0F, 0.0F, inner, ph,
                                inner, ph);
                    }
                } else {
                    VeloDraw.fillRounded(context, ox + PAD, oy + py, inner, ph, 3, fade(withAlpha(look.muted, 48), alpha));
                    text(context, renderer,
                            MenuKit.ui(note.image == 0 ? "No picture yet"
                                    : !note.mine && !NotesModule.othersPictures() ? "Picture hidden" : "Picture..."),
                            ox + PAD + 4, oy + py + 4, fade(look.muted, alpha), look.shadow);
                }
            });
            y += ph + 5;
        }
        // Own private note shows "Private", own shared note shows its audience, and anyone else's
        // note shows the owner's name.
        String footer = note.mine ? note.local ? "Private" : sharedLabel(note) : "by " + note.ownerName;
        int fy = y;
        body.add(() -> {
            // inner - 30 keeps the footer text clear of the "@you" badge at the right edge.
            text(context, renderer, MenuKit.fit(renderer, MenuKit.ui(footer), inner - 30), ox + PAD, oy + fy,
                    fade(look.muted, alpha), look.shadow);
            if (note.unread) {
                String at = "@you";
                int w = renderer.method_27525(MenuKit.uiBold(at)) + 6;
                VeloDraw.fillRounded(context, ox + W - PAD - w, oy + fy - 1, w, 10, 3, fade(0xFFFF5D73, alpha));
                text(context, renderer, MenuKit.uiBold(at), ox + W - PAD - w + 3, oy + fy, fade(0xFFFFFFFF, alpha), false);
            }
        });
        // The footer row plus the bottom padding.
        y += 16;
        int h = y;
        // The background goes first and the parts run in queue order, so later parts paint over
        // earlier ones.
        if (draw) {
            background(context, note, look, ox, oy, h, alpha);
            for (Runnable part : body) {
                part.run();
            }
        }
        return h;
    }

    /** Wrapped body lines, keyed by width and text; cleared once it grows past 256 entries. */
    private static final Map<String, List<String>> WRAPPED = new HashMap<>();

    private static List<String> wrapped(String bodyText, int inner) {
        // The NUL separator keeps the width apart from the text, so the same text at two widths is
        // cached twice.
        String key = inner + "\0" + bodyText;
        List<String> cached = WRAPPED.get(key);
        if (cached != null) {
            return cached;
        }
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so blank lines and a trailing newline each
        // produce an empty line.
        for (String paragraph : bodyText.split("\n", -1)) {
            if (paragraph.isBlank()) {
                lines.add("");
            } else {
                lines.addAll(VeloUi.wrap(paragraph, inner));
            }
        }
        // The cache is cleared all at once when it passes 256 entries, so it never holds more than
        // 257.
        if (WRAPPED.size() > 256) {
            WRAPPED.clear();
        }
        // The cached list is immutable, so a caller cannot change what later lookups return.
        lines = List.copyOf(lines);
        WRAPPED.put(key, lines);
        return lines;
    }

    private static String sharedLabel(Note note) {
        if ("server".equals(note.share)) {
            return "Everyone here";
        }
        if ("friends".equals(note.share)) {
            return "Shared with friends";
        }
        // For example, 1 person gives "Shared with 1 person" and 3 give "Shared with 3 people".
        int n = note.people.size();
        return n == 0 ? "Shared (nobody yet)" : "Shared with " + n + (n == 1 ? " person" : " people");
    }

    /**
     * Paints only the style's frame at x,y with height h; the contents are painted afterwards by
     * layout.
     */
    private static void background(class_332 context, Note note, Look look, int x, int y, int h, int alpha) {
        int c = note.color | 0xFF000000;
        switch (note.style) {
            case "sticky":
                VeloDraw.shadow(context, x, y, W, h, 2, 6, 2, fade(0x40000000, alpha));
                // The body is drawn as two rectangles that leave a 10x10 square at the bottom
                // right, which the folded-corner quad fills.
                fill(context, x, y, x + W, y + h - 10, fade(look.bg, alpha));
                fill(context, x, y + h - 10, x + W - 10, y + h, fade(look.bg, alpha));
                // folded corner
                VeloDraw.fillQuad(context, x + W - 10, y + h - 10, x + W, y + h - 10, x + W - 10, y + h,
                        x + W - 10, y + h, fade(look.edge, alpha));
                // A 3-pixel band along the top in the note color, darkened by 10%.
                fill(context, x, y, x + W, y + 3, fade(mix(c, 0xFF000000, 0.1F), alpha));
                break;
            case "glass":
                VeloDraw.shadow(context, x, y, W, h, 8, 8, 3, fade(0x50000000, alpha));
                VeloDraw.fillRounded(context, x, y, W, h, 8, fade(look.bg, alpha));
                VeloDraw.fillRoundedTop(context, x, y, W, 3, 8, fade(withAlpha(c, 192), alpha));
                VeloDraw.strokeRounded(context, x, y, W, h, 8, fade(withAlpha(0xFFFFFFFF, 40), alpha));
                break;
            case "sign":
                VeloDraw.shadow(context, x, y, W, h, 3, 6, 2, fade(0x50000000, alpha));
                VeloDraw.fillRounded(context, x, y, W, h, 3, fade(look.edge, alpha));
                VeloDraw.fillRounded(context, x + 2, y + 2, W - 4, h - 4, 2, fade(look.bg, alpha));
                // plank seams
                for (int py = y + 14; py < y + h - 4; py += 14) {
                    fill(context, x + 3, py, x + W - 3, py + 1, fade(0x22000000, alpha));
                }
                break;
            case "neon": {
                // pulse swings between 0.5 and 1.0 about every 3.1 seconds (2π × 500 ms), scaling
                // the glow and outline alpha.
                float pulse = 0.75F + 0.25F * (float) Math.sin(System.currentTimeMillis() / 500.0);
                VeloDraw.shadow(context, x, y, W, h, 8, 10, 0, fade(withAlpha(c, (int) (96.0F * pulse)), alpha));
                VeloDraw.fillRounded(context, x, y, W, h, 8, fade(look.bg, alpha));
                VeloDraw.strokeRounded(context, x, y, W, h, 8, fade(withAlpha(c, (int) (255.0F * pulse)), alpha));
                VeloDraw.strokeRounded(context, x + 1, y + 1, W - 2, h - 2, 7,
                        fade(withAlpha(c, (int) (112.0F * pulse)), alpha));
                break;
            }
            default:
                VeloDraw.shadow(context, x, y, W, h, 4, 6, 2, fade(0x38000000, alpha));
                VeloDraw.fillRounded(context, x, y, W, h, 4, fade(look.bg, alpha));
                VeloDraw.fillRoundedTop(context, x, y, W, 4, 4, fade(c, alpha));
                VeloDraw.strokeRounded(context, x, y, W, h, 4, fade(look.edge, alpha));
                break;
        }
    }

    /** Pulsing outline around a card; red when it mentions this player. */
    public static void glow(class_332 context, Note note, int h, int alpha) {
        // pulse swings between 0.2 and 1.0. The outline sits 2 pixels outside a card drawn at 0,0,
        // so h should be that card's height.
        float pulse = 0.6F + 0.4F * (float) Math.sin(System.currentTimeMillis() / 220.0);
        int color = note.unread ? 0xFFFF5D73 : 0xFFFFFFFF;
        VeloDraw.strokeRounded(context, -2, -2, W + 4, h + 4, 7, fade(withAlpha(color, (int) (224.0F * pulse)), alpha));
    }

    public static void drawBoard(class_332 context, List<Note.Stroke> strokes, int x, int y, int w, int h, int alpha,
                                 int maxStrokes) {
        int paper = fade(0xFFF7F4EA, alpha);
        VeloDraw.fillRounded(context, x, y, w, h, 3, paper);
        // Maps canvas coordinates to the target box: for 116x72, sx ≈ 0.453 and sy = 0.45.
        float sx = w / (float) Note.BOARD_W;
        float sy = h / (float) Note.BOARD_H;
        int drawn = 0;
        for (Note.Stroke stroke : strokes) {
            // Stops at the first stroke with no points. Because drawn is tested before it
            // increments, up to maxStrokes + 1 strokes are drawn.
            if (stroke.p == null || drawn++ > maxStrokes) {
                break;
            }
            // a fully transparent stroke is the eraser: paint it in paper color
            int color = stroke.c >>> 24 == 0 ? paper : fade(stroke.c | 0xFF000000, alpha);
            // Width scales by the smaller axis factor so lines keep their proportions, and is
            // never thinner than 0.6.
            float width = Math.max(0.6F, stroke.w * Math.min(sx, sy));
            // A single point is drawn as a dot.
            if (stroke.p.length == 2) {
                VeloDraw.fillCircle(context, x + stroke.p[0] * sx, y + stroke.p[1] * sy, width / 2.0F, color);
                continue;
            }
            // Joins each pair of consecutive points; a trailing odd coordinate is ignored.
            for (int i = 2; i + 1 < stroke.p.length; i += 2) {
                VeloDraw.line(context, x + stroke.p[i - 2] * sx, y + stroke.p[i - 1] * sy, x + stroke.p[i] * sx,
                        y + stroke.p[i + 1] * sy, width, color);
            }
        }
    }

    private static void text(
            class_332 context,
            class_327 renderer,
            class_2561 value,
            int x,
            int y,
            int color,
            boolean shadow
    ) {
        // Text with alpha below 8 is skipped.
        if ((color >>> 24 & 0xFF) < 8) {
            return;
        }
        if (NoteWorld.recording()) {
            NoteWorld.text(value, x, y, color, shadow);
            return;
        }
        context.method_51439(renderer, value, x, y, color, shadow);
    }

    private static void fill(
            class_332 context, int x1, int y1, int x2, int y2, int color
    ) {
        if (NoteWorld.recording()) {
            // While recording, a fill becomes a zero-radius rounded rectangle with no context.
            VeloDraw.fillRounded(null, x1, y1, x2 - x1, y2 - y1, 0, color);
            return;
        }
        context.method_25294(x1, y1, x2, y2, color);
    }

    /** Scales the color's own alpha by {@code alpha} (0-255). */
    static int fade(final int argb, final int alpha) {
        // For example, a color alpha of 0x80 faded by 128 gives 128 * 128 / 255 = 64.
        final int a = (argb >>> 24 & 0xFF) * alpha / 255;
        return a << 24 | argb & 0xFFFFFF;
    }

    static int withAlpha(final int argb, final int alpha) {
        // Replaces the alpha instead of scaling it; alpha must be 0..255 or it spills past the top
        // byte.
        return alpha << 24 | argb & 0xFFFFFF;
    }

    /** Linear blend of two colors' RGB; the result is opaque. */
    static int mix(final int a, final int b, final float t) {
        // Each channel moves a fraction t from a to b: red 0 toward 255 with t = 0.25 gives
        // round(63.75) = 64.
        final int ar = a >> 16 & 0xFF;
        final int ag = a >> 8 & 0xFF;
        final int ab = a & 0xFF;
        final int br = b >> 16 & 0xFF;
        final int bg = b >> 8 & 0xFF;
        final int bb = b & 0xFF;
        final int r = Math.round(ar + (br - ar) * t);
        final int g = Math.round(ag + (bg - ag) * t);
        final int bl = Math.round(ab + (bb - ab) * t);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }
}
