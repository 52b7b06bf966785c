/*
 * Lists the .vrewind recordings in the rewind folder newest first and draws them as a scrolling
 * grid of cards. Each card reads its tick count and server from the archive metadata and shows a
 * thumbnail taken from thumb.png. Every frame the draw pass rebuilds hits, the list of clickable
 * rectangles that the click handler scans. While a card's context menu is open, drawMenu replaces
 * hits with its own rows. Thumbnails are read on daemon threads and registered on the client
 * thread, so the thumbs map and loading set are concurrent.
 */
package net.bravovan.velo.devbuild.rewind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;

/** The replay library: a thumbnail grid of every recording. */
@Environment(EnvType.CLIENT)
public final class RewindLibraryScreen extends class_437 {

    /**
     * One card's data: name is the file name without its .vrewind suffix and modified is in epoch
     * millis. ticks and server stay 0 and empty when the metadata is missing or unreadable. size
     * is in bytes.
     */
    @Environment(EnvType.CLIENT)
    private record Entry(Path file, String name, long modified, int ticks, long size, String server) {
    }

    /**
     * A clickable rectangle recorded while drawing. in() uses half-open bounds, so with x=10 and
     * w=5 it covers 10 up to just under 15.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * These patterns scan the raw metadata text instead of parsing it, and only the first match
     * counts.
     */
    private static final Pattern TICKS = Pattern.compile("\"ticks\":\\s*(\\d+)");
    /**
     * The capture stops at the next double quote character.
     */
    private static final Pattern SERVER = Pattern.compile("\"server\":\\s*\"([^\"]*)\"");
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH);

    private static final int CARD_W = 172;
    private static final int THUMB_H = 97;
    /**
     * The card is the thumbnail plus 36 pixels for the two caption lines.
     */
    private static final int CARD_H = THUMB_H + 36;
    private static final int GAP = 18;
    /**
     * The top of the grid; the clip, hover test, hit clamping and cardAt all treat TOP - 6 (66) as
     * the top edge of the scroll area.
     */
    private static final int TOP = 72;

    private final class_437 parent;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * loading marks paths whose load has already started, so each path is requested once until
     * method_25432 clears it. A failed load is not retried while its path stays there.
     */
    private final Map<Path, class_2960> thumbs = new ConcurrentHashMap<>();
    private final Set<Path> loading = ConcurrentHashMap.newKeySet();
    private final List<Hit> hits = new ArrayList<>();
    /**
     * scroll is the target offset set by the wheel; scrollShown eases toward it each frame, and
     * both layout and cardAt use scrollShown.
     */
    private double scroll, scrollShown;
    /**
     * The entry whose context menu is open, or null when it is closed. menuX and menuY hold the
     * click point and are clamped when the menu is drawn.
     */
    private Entry menu;
    private int menuX, menuY;
    private long totalBytes;

    public RewindLibraryScreen(class_437 parent) {
        super(class_2561.method_43470("Velo Rewind"));
        this.parent = parent;
    }

    /** The folder library recordings are stored in. */
    public static Path folder() {
        // This is the same velo-rewind folder name that RewindModule's crash recovery scans.
        return class_310.method_1551().field_1697.toPath().resolve("velo-rewind");
    }

    @Override
    protected void method_25426() {
        // Rebuilds the list through reload() each time this hook runs.
        reload();
    }

    /**
     * A missing folder leaves the list empty. A metadata failure still lists the file, with zero
     * ticks and no server. Any failure in the listing or size calls ends the loop, keeping the
     * entries gathered so far, which are still sorted.
     */
    private void reload() {
        entries.clear();
        totalBytes = 0;
        Path dir = folder();
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".vrewind")).toList()) {
                int ticks = 0;
                String server = "";
                try (RewindReader r = new RewindReader(f)) {
                    String meta = r.meta();
                    Matcher m = TICKS.matcher(meta);
                    if (m.find()) ticks = Integer.parseInt(m.group(1));
                    Matcher s = SERVER.matcher(meta);
                    if (s.find()) server = s.group(1);
                } catch (Exception ignored) {
                }
                // Files.size runs outside the inner try, so an error here skips the remaining
                // files.
                long size = Files.size(f);
                totalBytes += size;
                entries.add(new Entry(f, f.getFileName().toString().replaceFirst("\\.vrewind$", ""),
                        Files.getLastModifiedTime(f).toMillis(), ticks, size, server));
            }
        } catch (Exception ignored) {
        }
        // Newest first; List.sort is stable, so equal times keep their listing order.
        entries.sort((a, b) -> Long.compare(b.modified, a.modified));
    }

    private int columns() {
        // For a width of 854: (854 - 40 + 18) / 190 = 4 columns, clamped to the range 1 to 5.
        return Math.max(1, Math.min(5, (field_22789 - 40 + GAP) / (CARD_W + GAP)));
    }

    private int left() {
        int cols = columns();
        // Centres the grid: 4 columns span 4*172 + 3*18 = 742, so the left edge is (854 - 742) / 2
        // = 56.
        return (field_22789 - (cols * CARD_W + (cols - 1) * GAP)) / 2;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25420(g, mouseX, mouseY, delta);
        // Lays a translucent dark fill over the whole screen after the inherited background.
        g.method_25294(0, 0, field_22789, field_22790, 0xB80A0A0D);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        // Rebuilt each frame, so clicks match the layout that was last drawn.
        hits.clear();
        // Covers 35% of the remaining distance per frame: with a target of 100, the shown offset
        // goes 0, 35, 57.75 and so on.
        scrollShown += (scroll - scrollShown) * 0.35;
        class_327 font = field_22793;
        int x0 = left();
        int cols = columns();
        int contentW = cols * CARD_W + (cols - 1) * GAP;

        // Header.
        MenuKit.logo(g, x0, 18, 22);
        MenuKit.text(g, font, MenuKit.displayLg("Velo Rewind"), x0 + 30, 19, 0xFFEDE6E6);
        String sub = entries.size() + (entries.size() == 1 ? " recording" : " recordings")
                + "  ·  " + mb(totalBytes);
        MenuKit.text(g, font, MenuKit.mono(sub), x0 + 30, 40, 0xFFB3A8A9);

        // pill is right-aligned to the content edge and returns its left x, so Open folder sits 6
        // px left of Back.
        int bx = pill(g, font, x0 + contentW, 20, "Back", "close", mouseX, mouseY, this::method_25419);
        pill(g, font, bx - 6, 20, "Open folder", "mods_folder", mouseX, mouseY,
                () -> FileManagerOpener.open(folder().toFile(), s -> {
                }));
        MenuKit.hairline(g, x0, 62, contentW);

        // In the empty state the menu is still drawn, and the method returns before any clipping
        // is pushed.
        if (entries.isEmpty()) {
            int cy = field_22790 / 2 - 20;
            VeloDraw.fillCircle(g, field_22789 / 2f, cy, 18f, 0x14FFFFFF);
            MenuKit.icon(g, "record_start", field_22789 / 2 - 8, cy - 8, 16, 0xFFFF5A5F);
            class_2561 t = MenuKit.uiBold("No recordings yet");
            MenuKit.text(g, font, t, (field_22789 - MenuKit.width(font, t)) / 2, cy + 28, 0xFFEDE6E6);
            class_2561 h = MenuKit.ui("Press F6 in a world - or Start Recording in the pause menu.");
            MenuKit.text(g, font, h, (field_22789 - MenuKit.width(font, h)) / 2, cy + 42, 0xFFB3A8A9);
            drawMenu(g, font, mouseX, mouseY);
            return;
        }

        // Clips the cards below the header; the matching pop is method_44380 after the loop.
        g.method_44379(0, TOP - 6, field_22789, field_22790);
        boolean menuOpen = menu != null;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            int x = x0 + (i % cols) * (CARD_W + GAP);
            // With 4 columns, index 5 lands in column 1 and row 1: x = x0 + 190 and y = 72 + 151 -
            // scroll.
            int y = TOP + (i / cols) * (CARD_H + GAP) - (int) Math.round(scrollShown);
            // Cards fully outside the visible band are skipped and add no hit, so they cannot be
            // clicked.
            if (y + CARD_H < TOP - 6 || y > field_22790) continue;
            // Hover is off while a menu is open and above the clip edge.
            boolean over = !menuOpen && mouseY >= TOP - 6 && MenuKit.inside(mouseX, mouseY, x, y, CARD_W, CARD_H);
            // The hover value runs from 0 to 1 and is keyed per file; it lifts the card by up to 2
            // px and grows its shadow.
            float hover = MenuKit.hover(e.file(), over);
            int cy = y - Math.round(hover * 2);

            VeloDraw.shadow(g, x, cy, CARD_W, CARD_H, 10, 12 + Math.round(hover * 6), 4, 0x60000000);
            VeloDraw.fillRounded(g, x, cy, CARD_W, CARD_H, 10, 0xF0141419);

            // Thumbnail with duration pill and centred play badge.
            class_2960 tex = thumb(e.file());
            int px = x + 4, py = cy + 4, pw = CARD_W - 8, ph = THUMB_H - 4;
            if (tex != null) {
                g.method_25290(class_10799.field_56883, tex, px, py, 0f, 0f, pw, ph, pw, ph);
                // Darkens the bottom 22 px of the thumbnail so the duration pill stays readable.
                g.method_25296(px, py + ph - 22, px + pw, py + ph, 0x00000000, 0x90000000);
            } else {
                VeloDraw.fillRounded(g, px, py, pw, ph, 7, 0xFF1E1E26);
                MenuKit.icon(g, "replay_editor", px + pw / 2 - 8, py + ph / 2 - 8, 16, 0xFF55555F);
            }
            // Assumes 20 ticks per second: 2450 ticks gives 122 s, which shows as 2:02.
            int s = e.ticks / 20;
            class_2561 len = MenuKit.mono(String.format("%d:%02d", s / 60, s % 60));
            int lw = MenuKit.width(font, len) + 10;
            VeloDraw.fillRounded(g, px + pw - lw - 5, py + ph - 15, lw, 11, 4, 0xC0000000);
            MenuKit.text(g, font, len, px + pw - lw, py + ph - 13, 0xFFEDE6E6);
            // The play badge appears only once the hover passes 0.01.
            if (hover > 0.01f) {
                VeloDraw.fillCircle(g, px + pw / 2f, py + ph / 2f, 13f + hover * 2f,
                        VeloAnim.lerpArgb(0, (MenuKit.accent() & 0xFFFFFF) | 0xE6000000, hover));
                MenuKit.icon(g, "play", px + pw / 2 - 4, py + ph / 2 - 5, 10,
                        VeloAnim.lerpArgb(0xFFFFFF, 0xFFFFFFFF, hover));
            }

            // Caption: name, then date · server.
            MenuKit.text(g, font, MenuKit.fit(font, MenuKit.uiBold(e.name), CARD_W - 16),
                    x + 8, cy + THUMB_H + 6, 0xFFEDE6E6);
            String date = DATE.format(Instant.ofEpochMilli(e.modified).atZone(ZoneId.systemDefault()));
            String where = e.server.isEmpty() ? "" : "  ·  " + e.server;
            MenuKit.text(g, font, MenuKit.fit(font, MenuKit.mono(date + where), CARD_W - 16),
                    x + 8, cy + THUMB_H + 19, 0xFF8E8384);
            VeloDraw.strokeRounded(g, x, cy, CARD_W, CARD_H, 10,
                    VeloAnim.lerpArgb(0x17FFFFFF, MenuKit.accent(), hover));

            // The hit's top is clamped to TOP - 6 so the part hidden under the header is not
            // clickable. With cy=50 the hit starts at 66 with height 50 + 133 - 66 = 117.
            hits.add(new Hit(x, Math.max(cy, TOP - 6), CARD_W, cy + CARD_H - Math.max(cy, TOP - 6),
                    () -> RewindPlayer.open(e.file(), this)));
        }
        g.method_44380();

        drawMenu(g, font, mouseX, mouseY);
    }

    private int pill(class_332 g, class_327 font, int right, int y, String text, String icon,
            int mouseX, int mouseY, Runnable action) {
        class_2561 label = MenuKit.uiBold(text);
        // The extra 30 px leaves room for the icon at +9 and the label at +21.
        int w = MenuKit.width(font, label) + 30;
        int x = right - w;
        // Hover is keyed by the label text and is disabled while a menu is open.
        float hover = MenuKit.hover("rewind-pill-" + text, menu == null && MenuKit.inside(mouseX, mouseY, x, y, w, 20));
        VeloDraw.fillRounded(g, x, y, w, 20, 10, VeloAnim.lerpArgb(0x14FFFFFF, 0x2AFFFFFF, hover));
        VeloDraw.strokeRounded(g, x, y, w, 20, 10, VeloAnim.lerpArgb(0x17FFFFFF, 0x60FFFFFF, hover));
        MenuKit.icon(g, icon, x + 9, y + 6, 8, 0xFFB3A8A9);
        MenuKit.text(g, font, label, x + 21, y + 6, 0xFFEDE6E6);
        hits.add(new Hit(x, y, w, 20, action));
        return x;
    }

    /**
     * Draws the open context menu and then makes its rows the only clickable targets.
     */
    private void drawMenu(class_332 g, class_327 font, int mouseX, int mouseY) {
        if (menu == null) return;
        Entry e = menu;
        String[][] items = {
                {"Watch", "play"},
                {"Rename", "settings"},
                {"Show in folder", "mods_folder"},
                {"Delete", "trash"},
        };
        // These actions are paired with items by index, so reordering one array means reordering
        // the other.
        Runnable[] actions = {
                () -> RewindPlayer.open(e.file(), this),
                () -> field_22787.method_1507(RewindSaveScreen.rename(e.file(), this)),
                () -> FileManagerOpener.open(folder().toFile(), s -> {
                }),
                () -> {
                    try {
                        Files.deleteIfExists(e.file());
                    } catch (Exception ignored) {
                    }
                    // reload runs even when the delete fails. The deleted path's thumbnail stays
                    // in thumbs until the screen closes.
                    reload();
                },
        };
        // With four rows h is 8 + 4*18 = 80. The menu is clamped to stay 6 px inside the right and
        // bottom edges.
        int w = 132, h = 8 + items.length * 18;
        int x = Math.min(menuX, field_22789 - w - 6);
        int y = Math.min(menuY, field_22790 - h - 6);
        MenuKit.panel(g, x, y, w, h, 8);
        List<Hit> menuHits = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            int ry = y + 4 + i * 18;
            float hover = MenuKit.hover("rewind-menu-" + i, MenuKit.inside(mouseX, mouseY, x + 4, ry, w - 8, 18));
            boolean danger = i == items.length - 1;
            if (hover > 0.01f)
                VeloDraw.fillRounded(g, x + 4, ry, w - 8, 18, 5,
                        (Math.round((danger ? 0x40 : 0x16) * hover) << 24) | (danger ? 0xFF5A5F : 0xFFFFFF));
            MenuKit.icon(g, items[i][1], x + 11, ry + 5, 8, danger ? 0xFFFF7A7E : 0xFFB3A8A9);
            MenuKit.text(g, font, MenuKit.uiBold(items[i][0]), x + 25, ry + 5,
                    danger ? 0xFFFF7A7E : 0xFFEDE6E6);
            Runnable action = actions[i];
            // Each row clears menu before running its action, so a reload or a new screen sees the
            // menu closed.
            menuHits.add(new Hit(x + 4, ry, w - 8, 18, () -> {
                menu = null;
                action.run();
            }));
        }
        // Replaces the card and pill hits, so while the menu is open only its rows respond;
        // method_25402 closes it on any other click.
        hits.clear();
        hits.addAll(menuHits);
    }

    /** Loads the archive's embedded thumbnail in the background on first request; null until it is ready. */
    private class_2960 thumb(Path file) {
        // The first miss starts a load and returns null; later misses also return null until the
        // id arrives. An archive without thumb.png stays null, and the card keeps its placeholder.
        class_2960 id = thumbs.get(file);
        if (id == null && loading.add(file)) {
            Thread t = new Thread(() -> {
                try (ZipFile zip = new ZipFile(file.toFile())) {
                    ZipEntry entry = zip.getEntry("thumb.png");
                    if (entry == null) return;
                    // The bytes are read off-thread; decoding and texture registration are queued
                    // with execute onto the client's own thread.
                    byte[] png = zip.getInputStream(entry).readAllBytes();
                    class_310.method_1551().execute(() -> {
                        try {
                            class_1011 image = class_1011.method_49277(png);
                            // The texture id is derived from the path string's hash.
                            class_2960 key = class_2960.method_60655("velo-client",
                                    "rewind/thumb_" + Integer.toHexString(file.toString().hashCode()));
                            class_310.method_1551().method_1531()
                                    .method_4616(key, new class_1043(() -> "rewind thumb", image));
                            thumbs.put(file, key);
                        } catch (Exception ignored) {
                        }
                    });
                } catch (Exception ignored) {
                }
            }, "Velo Rewind thumbs");
            // As a daemon, this thread does not keep the JVM running at exit.
            t.setDaemon(true);
            t.start();
            return null;
        }
        return id;
    }

    private static String mb(long bytes) {
        // 1 << 30 is 1073741824 bytes. 524288000 bytes shows as 500.0 MB, and 1.5 times the
        // threshold shows as 1.5 GB.
        return bytes >= 1 << 30
                ? String.format("%.1f GB", bytes / (double) (1 << 30))
                : String.format("%.1f MB", bytes / (double) (1 << 20));
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Order of handling: an open menu takes every click; button value 1 on a card opens the
        // menu there; otherwise the first matching hit runs.
        double mx = event.comp_4798(), my = event.comp_4799();
        if (menu != null) {
            // The loop iterates a copy, so an action that changes hits cannot disturb it.
            for (Hit h : List.copyOf(hits))
                if (h.in(mx, my)) {
                    h.action().run();
                    return true;
                }
            // A click outside the menu rows only closes the menu and is still consumed.
            menu = null;
            return true;
        }
        if (event.method_74245() == 1) {
            Entry card = cardAt(mx, my);
            if (card != null) {
                menu = card;
                menuX = (int) mx;
                menuY = (int) my;
                return true;
            }
        }
        for (Hit h : List.copyOf(hits))
            if (h.in(mx, my)) {
                h.action().run();
                return true;
            }
        return super.method_25402(event, doubleClick);
    }

    /**
     * Repeats the draw loop's grid maths and must stay in step with it. It also matches cards
     * partly below the screen.
     */
    private Entry cardAt(double mx, double my) {
        int cols = columns();
        int x0 = left();
        if (my < TOP - 6) return null;
        for (int i = 0; i < entries.size(); i++) {
            int x = x0 + (i % cols) * (CARD_W + GAP);
            int y = TOP + (i / cols) * (CARD_H + GAP) - (int) Math.round(scrollShown);
            if (mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H) return entries.get(i);
        }
        return null;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Key code 256 closes an open menu; every other key goes to the parent handler.
        if (menu != null && event.comp_4795() == 256) {
            menu = null;
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Rows is a ceiling division: 9 entries in 4 columns give 3 rows. With height 480, max =
        // 3*151 - (480 - 82) = 55.
        int rows = (entries.size() + columns() - 1) / columns();
        double max = Math.max(0, rows * (CARD_H + GAP) - (field_22790 - TOP - 10));
        // Each unit of dy moves the target 36 px, and positive dy scrolls toward the top. Any
        // scroll also closes the menu.
        scroll = Math.max(0, Math.min(max, scroll - dy * 36));
        menu = null;
        return true;
    }

    @Override
    public void method_25432() {
        // Releases every registered thumbnail and empties both collections, so a later opening
        // reloads them.
        for (class_2960 id : thumbs.values())
            class_310.method_1551().method_1531().method_4615(id);
        thumbs.clear();
        loading.clear();
    }

    @Override
    public void method_25419() {
        // Closing shows the parent screen again.
        field_22787.method_1507(parent);
    }
}
