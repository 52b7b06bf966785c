/*
 * Shows every mod from ModConfigs.mods() as a scrollable, searchable list with filter chips,
 * per-row icons, a settings button and an on/off switch that takes effect from the next start.
 * layoutContent rebuilds the search field and carries the typed query over. Each
 * renderContentLayer call filters the list through shown(), draws the chips, rows and scrollbar,
 * and refills hits with click regions that method_25402 later checks. The wheel handler changes a
 * pixel scroll offset that rendering clamps. Icons load lazily into static caches keyed by mod id,
 * which the public static drawIcon also reads.
 */
package net.bravovan.velo.client.gui;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.mods.ModConfigs;
import net.bravovan.velo.client.theme.Theme;
import net.bravovan.velo.client.theme.ThemeManager;

/**
 * The mods list, drawn inside the Velo shell.
 *
 * <p>Search and filters, per-mod version, author and description, each mod's
 * own icon, the config screen of every mod that declares one, and an on/off
 * switch that takes effect from the next start.</p>
 */
@Environment(EnvType.CLIENT)
public final class VeloModsScreen extends VeloWindow implements MenuPage {
    /**
     * Row height in pixels; ROW_STEP adds a 3-pixel gap, so each row moves the cursor down 41 and
     * the list's content height is count × 41.
     */
    private static final int ROW = 38;
    private static final int ROW_STEP = ROW + 3;

    @Environment(EnvType.CLIENT)
    private enum Filter { ALL, SETTINGS, OFF, LIBRARIES }

    /** Static, so the chosen filter survives reopening the screen. */
    private static Filter filter = Filter.ALL;

    /**
     * Shared by every screen instance and by drawIcon, and entries are never removed. ICONS stores
     * null on purpose after a failed or absent load so it is not retried. ICON_SIZES holds a value
     * read from the loaded image, which is passed as the texture's width and height when drawing.
     */
    private static final Map<String, class_2960> ICONS = new HashMap<>();
    private static final Map<String, Integer> ICON_SIZES = new HashMap<>();

    /**
     * The field only exists after layoutContent; until then search is the query source.
     */
    private class_342 searchField;
    private String search = "";
    private double scroll;
    private String feedback = "";
    private long feedbackUntil;
    /**
     * Click regions from the last frame, cleared and rebuilt at the start of every render.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();

    /**
     * Read once when the screen is built; the chip counts and shown() both use this list, while
     * drawIcon calls ModConfigs.mods() afresh.
     */
    private final List<ModConfigs.Mod> mods = ModConfigs.mods();

    public VeloModsScreen(class_437 parent) {
        super(class_2561.method_43470("Mods"), 640, 420);
        returnTo(parent);
    }

    @Override
    public String railId() { return "mods"; }

    @Override
    public int shellMaxContentWidth() { return 720; }

    @Override
    protected void layoutContent() {
        // Keep the typed query across rebuilds.
        if (searchField != null) search = searchField.method_1882();
        method_37067();
        searchField = new class_342(field_22793, contentX() + 20, contentY() + 3, 180, 14,
                class_2561.method_43470("Search"));
        searchField.method_1858(false);
        searchField.method_47404(VeloUi.placeholder(VeloUi.trim("Search mods...", 120)));
        // Restoring the saved text after rebuilding keeps the query across rebuilds.
        searchField.method_1852(search);
        // Any edit resets scroll to 0, so a narrowed list starts at its top.
        searchField.method_1863(s -> scroll = 0);
        method_37063(searchField);
    }

    /** The mods that match the search and the active filter. */
    private List<ModConfigs.Mod> shown() {
        String q = searchField == null ? search : searchField.method_1882();
        // The query is stripped and lower-cased, so " Sodium " becomes "sodium" and matches a name
        // "Sodium". The id is compared without lower-casing, so only lower-case ids match it.
        String needle = q == null ? "" : q.strip().toLowerCase(Locale.ROOT);
        List<ModConfigs.Mod> out = new ArrayList<>();
        for (ModConfigs.Mod mod : mods) {
            if (!needle.isEmpty() && !mod.name().toLowerCase(Locale.ROOT).contains(needle)
                    && !mod.id().contains(needle)
                    && !mod.description().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            // An empty needle lets every mod reach this check, so the filter alone decides.
            boolean keep = switch (filter) {
                // Libraries are only listed under "All" when searching.
                case ALL -> !mod.library() || !needle.isEmpty();
                case SETTINGS -> ModConfigs.configFor(mod.id()) != null;
                // This uses the next-start state, so a mod that was just switched off shows here
                // at once even though it is still loaded.
                case OFF -> !ModConfigs.enabledNextStart(mod);
                case LIBRARIES -> mod.library();
            };
            if (keep) out.add(mod);
        }
        return out;
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        Theme theme = ThemeManager.active();
        int x = contentX();
        int width = contentWidth();
        int y = contentY();

        // Search box and the mods folder button.
        int folderW = Math.min(120, width / 4);
        // For a width of 600, folderW = min(120, 150) = 120 and searchW = 474, with the folder
        // button starting 480 to the right of x.
        int searchW = width - folderW - 6;
        VeloStyle.drawInputField(context, x, y, searchW, 20, searchField.method_25370(),
                VeloUi.inside(mouseX, mouseY, x, y, searchW, 20));
        // The width is set again every frame to leave 26 pixels for the glyph, with 20 as the
        // minimum.
        searchField.method_25358(Math.max(20, searchW - 26));
        VeloDraw.searchGlyph(context, x + 10f, y + 10f, 9f, VeloUi.muted());
        hits.add(VeloUi.pill(context, x + searchW + 6, y, folderW, 20, "Open mods folder", 0, mouseX, mouseY,
                () -> FileManagerOpener.open(FabricLoader.getInstance().getGameDir().resolve("mods").toFile(), this::flash)));

        // Filters.
        int chipY = y + 28;
        int chipX = x;
        // The counts cover all mods and ignore the search; "All" excludes libraries because that
        // filter hides them when there is no query. "Off" shows no count.
        long settings = mods.stream().filter(m -> ModConfigs.configFor(m.id()) != null).count();
        long libs = mods.stream().filter(ModConfigs.Mod::library).count();
        String[] labels = {"All  " + (mods.size() - libs), "With settings  " + settings, "Off", "Libraries  " + libs};
        for (Filter f : Filter.values()) {
            // Labels are picked by ordinal, so the array order must match the enum's declaration
            // order.
            String label = labels[f.ordinal()];
            int w = field_22793.method_1727(label) + 20;
            boolean active = f == filter;
            boolean hovered = VeloUi.inside(mouseX, mouseY, chipX, chipY, w, 18);
            VeloDraw.fillRounded(context, chipX, chipY, w, 18, 9,
                    active ? theme.accentStart()
                            : hovered ? VeloUi.withAlpha(0xFFFFFFFF, 24) : VeloUi.withAlpha(0xFF000000, 64));
            context.method_25303(field_22793, label, chipX + 10, chipY + 5,
                    active ? theme.onAccent() : theme.text());
            final Filter click = f;
            // Clicking a chip sets the static filter, which is kept for the next opening, and
            // jumps back to the top.
            hits.add(new VeloUi.Hit(chipX, chipY, w, 18, () -> { filter = click; scroll = 0; }));
            chipX += w + 4;
        }

        // The list: rows clipped to the list area and scrolled.
        int listTop = chipY + 26;
        // The list runs from below the chips to 18 pixels above the content bottom, leaving room
        // for the footer.
        int listBottom = contentBottom() - 18;
        List<ModConfigs.Mod> list = shown();
        int contentHeight = list.size() * ROW_STEP;
        int listHeight = listBottom - listTop;
        // The wheel can push scroll out of range, so it is clamped here before use. With 12 rows
        // (492 px) and a 300 px area, the maximum is 192, and a short list is held at 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - listHeight)));
        if (list.isEmpty()) {
            String empty = filter == Filter.OFF ? "No mods switched off."
                    : "No mods match \"" + searchField.method_1882() + "\".";
            context.method_27534(field_22793, class_2561.method_43470(empty), x + width / 2,
                    listTop + 30, VeloUi.muted());
        }
        context.method_44379(x, listTop, x + width, listBottom);
        int cursor = listTop - (int) scroll;
        for (ModConfigs.Mod mod : list) {
            // Only rows that overlap the list area are drawn; skipped rows also add no hit
            // regions.
            if (cursor + ROW >= listTop && cursor <= listBottom) {
                drawRow(context, mod, x, cursor, width - 6, mouseX, mouseY, listTop, listBottom);
            }
            cursor += ROW_STEP;
        }
        context.method_44380();
        if (contentHeight > listHeight) {
            // The thumb length is proportional to the visible fraction, with 14 as the minimum.
            // For 300 px shown of 492, the thumb is 300×300/492 = 182 and moves over 118 px as
            // scroll goes from 0 to 192.
            int thumb = Math.max(14, listHeight * listHeight / contentHeight);
            int thumbY = listTop + (int) ((listHeight - thumb) * (scroll / Math.max(1, contentHeight - listHeight)));
            context.method_25294(x + width - 3, thumbY, x + width - 1, thumbY + thumb,
                    VeloUi.withAlpha(theme.accentStart(), 170));
        }

        // Footer: recent feedback first, then the restart notice, then the mod count.
        String footer = System.currentTimeMillis() < feedbackUntil ? feedback
                : ModConfigs.restartNeeded() ? "Changes apply when you restart the game."
                : list.size() + " mod" + (list.size() == 1 ? "" : "s") + "  -  everything Mod Menu did, built into Velo";
        context.method_25303(field_22793, VeloUi.trim(footer, width), x, contentBottom() - 10,
                ModConfigs.restartNeeded() ? theme.accentStart() : VeloUi.muted());
    }

    /**
     * One mod row: its icon (or its initial letter when it has none), name,
     * version and description, then the Settings button and the on/off switch.
     */
    private void drawRow(class_332 context, ModConfigs.Mod mod, int x, int y, int width,
            int mouseX, int mouseY, int clipTop, int clipBottom) {
        Theme theme = ThemeManager.active();
        // Rows under the mouse but outside the clip area take no hover or clicks.
        boolean rowVisible = mouseY >= clipTop && mouseY < clipBottom;
        boolean hovered = rowVisible && VeloUi.inside(mouseX, mouseY, x, y, width, ROW);
        boolean on = ModConfigs.enabledNextStart(mod);
        VeloDraw.fillRounded(context, x, y, width, ROW, 7,
                hovered ? VeloUi.withAlpha(0xFFFFFFFF, 20) : VeloUi.withAlpha(0xFFFFFFFF, 8));

        // Icon, drawn half transparent when the mod is off.
        int iconX = x + 8;
        int iconY = y + 6;
        VeloDraw.fillRounded(context, iconX, iconY, 26, 26, 6, VeloUi.withAlpha(0xFF000000, 80));
        class_2960 icon = icon(mod);
        if (icon != null) {
            // The default of 64 is used when no size was recorded.
            int size = ICON_SIZES.getOrDefault(mod.id(), 64);
            context.method_25293(class_10799.field_56883, icon, iconX + 1, iconY + 1,
                    0.0F, 0.0F, 24, 24, size, size, size, size, on ? 0xFFFFFFFF : 0x80FFFFFF);
        } else {
            String letter = mod.name().isEmpty() ? "?" : mod.name().substring(0, 1).toUpperCase(Locale.ROOT);
            MenuKit.text(context, field_22793, MenuKit.uiBold(letter), iconX + 13 - field_22793.method_1727(letter) / 2,
                    iconY + 9, theme.text());
        }

        // Controls take the right side; whatever is left is the text's.
        Function<class_437, class_437> config = ModConfigs.configFor(mod.id());
        int right = x + width - 8;
        // Only mods with a jar that are not core get a switch; others show no control.
        boolean toggleable = mod.jar() != null && !mod.core();
        if (toggleable) {
            int trackX = right - 26;
            int trackY = y + 12;
            VeloDraw.fillRounded(context, trackX, trackY, 26, 14, 7, on ? MenuKit.accent() : 0xFF3A3A40);
            VeloDraw.fillRounded(context, on ? trackX + 14 : trackX + 2, trackY + 2, 10, 10, 5,
                    on ? MenuKit.onAccent() | 0xFF000000 : 0xFFFFFFFF);
            // The hit captures the on value from this frame, so a click flips it and picks the
            // message from the old state. A non-null error from setEnabled replaces that message.
            if (rowVisible) hits.add(new VeloUi.Hit(trackX - 3, y, 32, ROW, () -> {
                String error = ModConfigs.setEnabled(mod, !on);
                flash(error != null ? error : on
                        ? mod.name() + " is off from the next start"
                        : mod.name() + " is back on from the next start");
            }));
            // The switch takes 26 pixels plus an 8-pixel gap from the right, so the settings
            // button sits to its left.
            right = trackX - 8;
        }
        if (config != null) {
            int w = 62;
            VeloUi.Hit open = VeloUi.pill(context, right - w, y + 10, w, 18, "Settings", 1, mouseX, mouseY,
                    () -> {
                        // The config factory gets this screen; a null result means nothing opens
                        // and a message is flashed instead.
                        class_437 screen = config.apply(this);
                        if (screen != null) field_22787.method_1507(screen);
                        else flash(mod.name() + "'s settings didn't open");
                    });
            if (rowVisible) hits.add(open);
            right -= w + 6;
        }

        // Name and version on the first line, description below.
        int textX = iconX + 34;
        // The text area is what remains left of the controls, but never less than 40 pixels, even
        // if that overlaps them.
        int textW = Math.max(40, right - textX - 4);
        String title = mod.name() + "  " + mod.version();
        int nameColor = on ? theme.text() : VeloUi.muted();
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(mod.name()), textW), textX, y + 6, nameColor);
        int nameW = Math.min(textW, field_22793.method_27525(MenuKit.uiBold(mod.name())));
        // The version is drawn only with more than 40 spare pixels. For textW 300 and nameW 120,
        // it is fitted into 172 pixels, starting 6 past the name.
        if (nameW + 40 < textW) {
            MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(mod.version()), textW - nameW - 8),
                    textX + nameW + 6, y + 6, VeloUi.muted());
        }
        // The second line falls back from description to "by" plus the authors, then to the bare
        // id. Newlines are flattened so the text stays on one line.
        String line = mod.description().isBlank()
                ? (mod.authors().isBlank() ? mod.id() : "by " + mod.authors())
                : mod.description().replace('\n', ' ');
        if (!on) line = "Off from the next start  -  " + line;
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(line), textW),
                textX, y + 20, VeloUi.muted());
        // On hover the author line is right-aligned on the title row, but only if it fits beside
        // the name with 60 pixels to spare.
        if (hovered && !title.isEmpty() && !mod.authors().isBlank()
                && field_22793.method_1727("by " + mod.authors()) < textW - nameW - 60) {
            MenuKit.text(context, field_22793, MenuKit.ui("by " + mod.authors()),
                    textX + textW - field_22793.method_1727("by " + mod.authors()), y + 6, VeloUi.muted());
        }
    }

    /**
     * A mod's icon on its plate, the same face the row gives. Mods are found
     * by their jar file, or else by the name or id given as the label. The
     * label's first letter, centred, is the fallback.
     */
    public static void drawIcon(class_332 context, String label, List<Path> jars, int x, int y, int size) {
        ModConfigs.Mod found = null;
        // The label is lower-cased once, and a null label becomes empty so it matches no name.
        String want = label == null ? "" : label.toLowerCase(Locale.ROOT);
        for (ModConfigs.Mod m : ModConfigs.mods()) {
            boolean fileMatch = jars != null && m.jar() != null
                    && jars.stream().anyMatch(j -> j.toAbsolutePath().normalize().equals(m.jar()));
            // The first mod found by jar, name or id wins.
            if (fileMatch || m.name().toLowerCase(Locale.ROOT).equals(want) || m.id().equalsIgnoreCase(want)) {
                found = m;
                break;
            }
        }
        class_2960 icon = found == null ? null : icon(found);
        VeloDraw.fillRounded(context, x, y, size, size, Math.max(3, size / 5), 0x22FFFFFF);
        if (icon != null) {
            int src = ICON_SIZES.getOrDefault(found.id(), 64);
            context.method_25293(class_10799.field_56883, icon, x, y, 0.0F, 0.0F, size, size, src, src, src, src, 0xFFFFFFFF);
            return;
        }
        // The fallback letter comes from the label, not the matched mod; "?" appears for a null or
        // empty label.
        String letter = want.isEmpty() ? "?" : label.substring(0, 1).toUpperCase(Locale.ROOT);
        class_327 tr = class_310.method_1551().field_1772;
        MenuKit.text(context, tr, MenuKit.uiBold(letter), x + (size - MenuKit.width(tr, MenuKit.uiBold(letter))) / 2,
                y + (size - 8) / 2 + 1, 0xFFE8E8EE);
    }

    /** The mod's own logo, loaded once and cached; a missing icon is cached too. */
    private static class_2960 icon(ModConfigs.Mod mod) {
        // Mods without an icon path return null without touching the cache.
        if (mod.iconPath() == null) return null;
        // containsKey is used instead of a null check on get, so a cached null also stops a
        // reload.
        if (ICONS.containsKey(mod.id())) return ICONS.get(mod.id());
        class_2960 id = null;
        try {
            Path path = mod.container().findPath(mod.iconPath()).orElse(null);
            if (path != null && Files.isRegularFile(path)) {
                try (InputStream in = Files.newInputStream(path)) {
                    class_1011 image = class_1011.method_4309(in);
                    ICON_SIZES.put(mod.id(), image.method_4307());
                    // Characters outside lower-case letters, digits, "_", "." and "-" become "_",
                    // so "My Mod" gives "_y__od".
                    String key = mod.id().replaceAll("[^a-z0-9_.-]", "_");
                    id = class_2960.method_60655("velo-client", "mod_icon/" + key);
                    class_310.method_1551().method_1531()
                            .method_4616(id, new class_1043(() -> key, image));
                }
            }
        } catch (Exception ignored) {
            // An unreadable icon falls back to the letter.
        }
        ICONS.put(mod.id(), id);
        return id;
    }

    private void flash(String message) {
        feedback = message;
        // The message replaces the footer for 4,000 ms from now.
        feedbackUntil = System.currentTimeMillis() + 4_000;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Hits from the last render are checked in insertion order: folder button, chips, then
        // each row's switch and settings button. The first match runs and the click is consumed.
        // Looping over a copy means an action that changes hits cannot disturb the loop.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        // Clicks that miss every hit pass on, for example to the search field.
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves 20 pixels, and a positive amount scrolls toward the top. The range
        // is only enforced in the next render, and the wheel is always consumed.
        scroll -= verticalAmount * 20;
        return true;
    }
}
