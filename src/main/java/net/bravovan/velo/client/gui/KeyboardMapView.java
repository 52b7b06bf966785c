/*
 * Draws a scaled keyboard, a navigation cluster and a five-button mouse, colours each key by what
 * is bound to it, and fills a side panel about the selected key. Each render call regroups the
 * bindings by key id through BindingAccess, then draws every keycap through drawKey. drawKey
 * records each cap's centre in positions and adds a click hit that selects it. aside runs last
 * because its footer counts and its nearby-free-key suggestions read the positions that drawKey
 * just filled. The selected key and the free-key toggle are the only state kept between frames,
 * and both are changed by the hit callbacks.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.keybind.BindingAccess;

/**
 * A keyboard and mouse drawn to scale, each key coloured by what it is bound to, plus a
 * side panel describing the selected key: its actions, conflicts and nearby free keys.
 */
@Environment(EnvType.CLIENT)
final class KeyboardMapView {

    /**
     * ARGB colours with full alpha; legend swatches use them as they are, while key fills keep
     * only their RGB and swap in a lower alpha.
     */
    private static final int MINECRAFT = 0xFF5AA9FF;
    private static final int VELO = 0xFFBCA6FF;
    private static final int MODS = 0xFF3DD6C6;
    private static final int CONFLICT = 0xFFFF5A5F;
    private static final int FREE = 0xFF3DDC97;
    private static final int BUILT_IN_COLOR = 0xFF8A8AA0;

    /** One keycap: a key id (null for a gap), an optional short label and its width in key units. */
    @Environment(EnvType.CLIENT)
    private record Cap(String id, String label, float units) {}

    /**
     * Expands a short key name into a full keyboard id with no label and a width of one unit, e.g.
     * "v" becomes "key.keyboard.v".
     */
    private static Cap k(String id) {
        return new Cap("key.keyboard." + id, null, 1f);
    }

    /**
     * A null id stays null so the cap becomes a spacer: the row advances by its width, but no key
     * is drawn or hit-tested.
     */
    private static Cap k(String id, String label, float units) {
        return new Cap(id == null ? null : "key.keyboard." + id, label, units);
    }

    /** Main block rows, in 1-unit grid terms, grouped with gaps inside each row. */
    private static final List<List<Cap>> ROWS = List.of(
        List.of(k("escape", "Esc", 1), k(null, null, 0.5f),
            k("f1"), k("f2"), k("f3"), k("f4"), k(null, null, 0.4f),
            k("f5"), k("f6"), k("f7"), k("f8"), k(null, null, 0.4f),
            k("f9"), k("f10"), k("f11"), k("f12")),
        List.of(k("grave.accent"), k("1"), k("2"), k("3"), k("4"), k("5"), k("6"),
            k("7"), k("8"), k("9"), k("0"), k("minus"), k("equal"), k("backspace", "⌫", 2f)),
        List.of(k("tab", "Tab", 1.5f), k("q"), k("w"), k("e"), k("r"), k("t"), k("y"),
            k("u"), k("i"), k("o"), k("p"), k("left.bracket"), k("right.bracket"),
            k("backslash", null, 1.5f)),
        List.of(k("caps.lock", "Caps", 1.75f), k("a"), k("s"), k("d"), k("f"), k("g"),
            k("h"), k("j"), k("k"), k("l"), k("semicolon"), k("apostrophe"),
            k("enter", "Enter", 2.25f)),
        List.of(k("left.shift", "Shift", 1.25f), k("world.2", "<", 1f), k("z"), k("x"),
            k("c"), k("v"), k("b"), k("n"), k("m"), k("comma"), k("period"), k("slash"),
            k("right.shift", "R-Shift", 2.75f)),
        List.of(k("left.control", "Ctrl", 1.5f), k("left.win", "Win", 1.25f),
            k("left.alt", "Alt", 1.25f), k("space", "Space", 6.25f),
            k("right.alt", "Alt Gr", 1.25f), k("right.control", "Ctrl", 1.5f)));

    /** Navigation cluster rows (same grid), rendered to the right of the block. */
    private static final List<List<Cap>> NAV = List.of(
        List.of(k("insert", "Ins", 1), k("home", "Home", 1), k("page.up", "PgUp", 1)),
        List.of(k("delete", "Del", 1), k("end", "End", 1), k("page.down", "PgDn", 1)),
        List.of(k(null, null, 1), k("up", "↑", 1), k(null, null, 1)),
        List.of(k("left", "←", 1), k("down", "↓", 1), k("right", "→", 1)));

    /** The drawn mouse: {bind key id, label}. */
    private static final String[][] MOUSE = {
        {"key.mouse.left", "L"}, {"key.mouse.right", "R"}, {"key.mouse.middle", "M"},
        {"key.mouse.4", "M4"}, {"key.mouse.5", "M5"}};

    /** Keys the operating system keeps for itself — never shown as "free". */
    private static final List<String> SYSTEM = List.of(
        "key.keyboard.left.win", "key.keyboard.right.win");

    /** What the game's own hard-wired rules do with a key, so "free" stays honest. */
    private static final Map<String, String> BUILT_IN = Map.of(
        "key.keyboard.escape", "Pause menu · close screens",
        "key.keyboard.enter", "Send chat · confirm",
        "key.keyboard.keypad.enter", "Send chat · confirm",
        "key.keyboard.backspace", "Delete text",
        "key.keyboard.caps.lock", "Caps lock (typing)",
        "key.keyboard.f1", "Hide the HUD",
        "key.keyboard.f3", "Debug screen and F3 shortcuts");

    /**
     * Reserved keys are left out of every free count and are never offered as a nearby free key,
     * even when nothing is bound to them.
     */
    private static boolean reserved(String id) {
        return SYSTEM.contains(id) || BUILT_IN.containsKey(id);
    }

    /** Which key the side panel describes. */
    private String selected = "key.keyboard.v";
    /**
     * Only changed by the toggle's click hit; it decides whether unbound keys get the green fill,
     * text and dashed outline.
     */
    private boolean showFree = true;
    /**
     * Key id to its drawn centre {x, y}, rebuilt on every render in drawing order (main rows, then
     * nav, then mouse); aside and nearestFree depend on it being filled first.
     */
    private final Map<String, float[]> positions = new LinkedHashMap<>();

    /**
     * The category prefix picks the colour: "minecraft:" gives blue, anything starting with "velo"
     * gives violet, and every other category counts as another mod.
     */
    private static int colorOf(class_304 binding) {
        String category = BindingAccess.categoryId(binding);
        if (category.startsWith("minecraft:")) return MINECRAFT;
        if (category.startsWith("velo")) return VELO;
        return MODS;
    }

    /**
     * Uses the same prefix tests as colorOf so colour and source text agree; other mods show their
     * own category label.
     */
    private static String sourceOf(class_304 binding) {
        String category = BindingAccess.categoryId(binding);
        if (category.startsWith("minecraft:")) return "Minecraft";
        if (category.startsWith("velo")) return "Velo";
        return BindingAccess.categoryLabel(binding);
    }

    /** Actions grouped by the keyboard key they're bound to. */
    private Map<String, List<class_304>> byKey() {
        // Insertion order follows BindingAccess.all(), so each list's first element is the binding
        // that decides the key's colour and default tag.
        Map<String, List<class_304>> map = new LinkedHashMap<>();
        for (class_304 binding : BindingAccess.all()) {
            // Unbound actions are skipped, which is why a missing map entry is what marks a key as
            // free.
            if (BindingAccess.isUnbound(binding)) continue;
            map.computeIfAbsent(BindingAccess.keyId(binding), id -> new ArrayList<>()).add(binding);
        }
        return map;
    }

    /**
     * A key is a conflict only when it holds two or more actions and the first of them reports
     * conflicts; several actions that report none are shown as shared defaults instead.
     */
    private static boolean conflict(List<class_304> bindings) {
        return bindings != null && bindings.size() > 1
            && !BindingAccess.conflicts(bindings.get(0)).isEmpty();
    }

    void render(class_332 context, class_327 font, int x, int y, int w, int h,
                int mouseX, int mouseY, List<VeloUi.Hit> hits, Host host) {
        // The grouping is rebuilt each frame, so rebinds made through hits show up on the next
        // render with no cache to clear.
        Map<String, List<class_304>> map = byKey();
        // Cleared before any key is drawn so keys from a previous layout can't leak into counts or
        // distances.
        positions.clear();
        // The side panel takes 27% of the width, clamped to 120..190; e.g. w=600 gives 162 and
        // leaves mapW = 600 - 162 - 10 = 428.
        int asideW = Math.max(120, Math.min(190, Math.round(w * 0.27f)));
        int mapW = w - asideW - 10;
        int mapX = x;

        // ---------- top line: free-keys toggle + legend ----------
        int free = 0;
        // Collects every drawn id (keys and mouse buttons, spacers excluded) to count the free
        // ones for the toggle label before any key is drawn.
        List<String> all = new ArrayList<>();
        for (List<Cap> row : ROWS) row.stream().filter(c -> c.id() != null).forEach(c -> all.add(c.id()));
        for (List<Cap> row : NAV) row.stream().filter(c -> c.id() != null).forEach(c -> all.add(c.id()));
        for (String[] m : MOUSE) all.add(m[0]);
        // A key is free when no action is bound to it and it is neither an OS key nor built into
        // the game.
        for (String id : all) if (!map.containsKey(id) && !reserved(id)) free++;

        class_2561 freeLabel = MenuKit.uiBold("Show free keys · " + free);
        int fw = MenuKit.width(font, freeLabel) + 18;
        VeloDraw.fillRounded(context, mapX, y, fw, 15, 5, showFree ? 0x1A3DDC97 : 0x0DFFFFFF);
        VeloDraw.strokeRounded(context, mapX, y, fw, 15, 5, showFree ? 0x593DDC97 : 0x17FFFFFF);
        VeloDraw.fillCircle(context, mapX + 7, y + 7.5f, 2.5f, showFree ? FREE : 0xFF6E6E78);
        MenuKit.text(context, font, freeLabel, mapX + 13, y + 4, showFree ? 0xFFA6F0CF : 0xFFB3A8A9);
        // Clicking only flips the flag; the new colours appear on the next render.
        hits.add(new VeloUi.Hit(mapX, y, fw, 15, () -> { showFree = !showFree; }));

        int lx = mapX + fw + 12;
        for (Object[] legend : new Object[][]{
                {"Minecraft", MINECRAFT}, {"Velo", VELO}, {"Other mods", MODS},
                {"Built in", BUILT_IN_COLOR}, {"Conflict", CONFLICT}}) {
            class_2561 label = MenuKit.ui((String) legend[0]);
            int lw = MenuKit.width(font, label) + 12;
            // Legend entries stop at the first one that would overflow the map width, so on narrow
            // screens the later entries are dropped.
            if (lx + lw > mapX + mapW) break;
            VeloDraw.fillRounded(context, lx, y + 4, 7, 7, 2, (int) legend[1]);
            MenuKit.text(context, font, label, lx + 10, y + 4, 0xFFB3A8A9);
            lx += lw + 6;
        }

        // ---------- the keyboard ----------
        float units = 21.800001f; // block · gap · nav · gap · mouse, in key units
        // The grid unit fits both ways: width over the 21.8-unit total, and height minus 40 px for
        // the header and mouse caption over 6.5 rows; e.g. mapW=428, h=200 gives min(19.63, 24.6)
        // = 19.63 px.
        float u = Math.min(mapW / units, (h - 24 - 16) / 6.5f);
        // The gap between caps is 8% of a unit and never under 1 px; it is subtracted from each
        // cap's size, not added to the step.
        float gap = Math.max(1f, u * 0.08f);
        int gridTop = y + 22;

        // An empty query means every key matches; otherwise drawKey tests action names and key
        // labels against it.
        String query = host.query().trim().toLowerCase(Locale.ROOT);

        for (int r = 0; r < ROWS.size(); r++) {
            // Rows after the first are pushed down an extra quarter unit to split the function row
            // from the rest: row 0 sits at gridTop, row 1 at gridTop + 1.25u.
            float row = gridTop + r * u + (r > 0 ? u * 0.25f : 0);
            float kx = mapX;
            for (Cap cap : ROWS.get(r)) {
                // Each cap steps by its full width in units, so the widths in a row set its total
                // length; the number row sums to 15 units.
                float cw = cap.units() * u;
                if (cap.id() != null) drawKey(context, font, cap, kx, row, cw - gap, u - gap,
                    map, query, mouseX, mouseY, hits);
                kx += cw;
            }
        }
        // The nav cluster starts at 15.6 units, just right of the 15-unit-wide main block, and
        // spans 3 units to 18.6.
        float navX = mapX + 15.6f * u;
        for (int r = 0; r < NAV.size(); r++) {
            // the arrow rows skip one row, leaving a gap under the nav block
            float row = gridTop + u * 0.25f + (r < 2 ? r : r + 1) * u;
            // Nav caps are all one unit wide; the null spacers beside the up arrow still advance
            // kx.
            float kx = navX;
            for (Cap cap : NAV.get(r)) {
                if (cap.id() != null) drawKey(context, font, cap, kx, row, u - gap, u - gap,
                    map, query, mouseX, mouseY, hits);
                kx += u;
            }
        }
        // the mouse, right of the nav cluster: body, button band, wheel gap.
        float mx = mapX + 19.2f * u;
        // The mouse body starts 19.2 units in and is 2.4 units wide, ending at 21.6 units, inside
        // the 21.8-unit budget used for u.
        float my = gridTop + u * 0.25f;
        float mw = 2.4f * u, mh = 4.2f * u;
        VeloDraw.fillRounded(context, mx, my, mw, mh, mw / 2.2f, 0x0AFFFFFF);
        VeloDraw.strokeRounded(context, mx, my, mw, mh, mw / 2.2f, 1, 0x17FFFFFF);
        MenuKit.text(context, font, MenuKit.mono("MOUSE"), Math.round(mx),
            Math.round(my + mh + 4), 0xFF8E8384);
        // The wheel is 0.42u wide and the left and right buttons fill the top 44% of the body on
        // each side of it; e.g. u=20 gives a body 48 by 84 and buttons about 16.8 by 35 px.
        float wheelW = u * 0.42f;
        float split = mh * 0.44f;
        drawMouseButton(context, font, MOUSE[0], mx + 2, my + 2, mw / 2 - wheelW / 2 - 3,
            split - 2, map, query, mouseX, mouseY, hits);
        drawMouseButton(context, font, MOUSE[1], mx + mw / 2 + wheelW / 2 + 1, my + 2,
            mw / 2 - wheelW / 2 - 3, split - 2, map, query, mouseX, mouseY, hits);
        drawMouseButton(context, font, MOUSE[2], mx + (mw - wheelW) / 2, my + mh * 0.10f,
            wheelW, split - mh * 0.14f, map, query, mouseX, mouseY, hits);
        // side buttons, hugging the left flank.
        float sideW = mw * 0.34f;
        // Side-button height is capped at 0.55u and at 16% of the body so that both buttons,
        // stacked 3 px apart, fit below the split.
        float sideH = Math.min(u * 0.55f, mh * 0.16f);
        drawMouseButton(context, font, MOUSE[3], mx + 3, my + split + mh * 0.08f, sideW,
            sideH, map, query, mouseX, mouseY, hits);
        drawMouseButton(context, font, MOUSE[4], mx + 3, my + split + mh * 0.08f + sideH + 3,
            sideW, sideH, map, query, mouseX, mouseY, hits);

        // ---------- side panel ----------
        aside(context, font, x + w - asideW, y, asideW, h, map, mouseX, mouseY, hits, host);
    }

    /** Shortened label for the drawn keycap. */
    private String label(String id) {
        // A label set on a ROWS or NAV cap wins; caps without one fall through to the later cases.
        for (List<List<Cap>> group : List.of(ROWS, NAV)) for (List<Cap> row : group)
            for (Cap cap : row) if (id.equals(cap.id()) && cap.label() != null) return cap.label();
        // Mouse ids get long names for the side panel, e.g. "M4" becomes "Mouse 4", while the
        // drawn buttons still show their short label through the Cap built in drawMouseButton.
        for (String[] m : MOUSE) if (m[0].equals(id)) return switch (m[1]) {
            case "L" -> "Left click"; case "R" -> "Right click"; case "M" -> "Middle click";
            default -> "Mouse " + m[1].substring(1);
        };
        String text = BindingAccess.keyLabel(id);
        // A single lowercase letter is shown uppercase ("a" becomes "A"); "SS" maps back to "ß",
        // and "ß" itself is never uppercased.
        if (text.equals("SS")) return "ß";
        return text.length() == 1 && Character.isLetter(text.charAt(0))
            && Character.toUpperCase(text.charAt(0)) != text.charAt(0) && !text.equals("ß")
                ? text.toUpperCase(Locale.ROOT) : text;
    }

    /**
     * Draws one cap of size w by h at (kx, ky), which already excludes the gap, and registers its
     * centre and click area; it is used for keyboard keys and mouse buttons alike.
     */
    private void drawKey(class_332 context, class_327 font, Cap cap, float kx, float ky,
                         float w, float h, Map<String, List<class_304>> map, String query,
                         int mouseX, int mouseY, List<VeloUi.Hit> hits) {
        String id = cap.id();
        positions.put(id, new float[]{kx + w / 2f, ky + h / 2f});
        List<class_304> bindings = map.get(id);
        // Built-in status only applies when no action is bound, so a bound Escape is coloured as a
        // normal bound key.
        boolean builtIn = bindings == null && BUILT_IN.containsKey(id);
        boolean system = SYSTEM.contains(id);
        boolean conflict = conflict(bindings);
        boolean hover = VeloUi.inside(mouseX, mouseY, Math.round(kx), Math.round(ky),
            Math.round(w), Math.round(h));
        // A key matches when any bound action name contains the query or its label equals it
        // exactly; e.g. query "v" matches the V key and any action whose name has a "v".
        boolean matches = query.isEmpty() || (bindings != null && bindings.stream()
            .anyMatch(b -> BindingAccess.name(b).toLowerCase(Locale.ROOT).contains(query)))
            || label(id).toLowerCase(Locale.ROOT).equals(query);

        float radius = Math.max(2, h * 0.18f);
        int fill;
        int text;
        // Fill precedence runs system, built-in, bound, free; a non-matching key is then dimmed
        // and a hovered one lightened, in that order.
        if (system) {
            fill = 0x14FFFFFF;
            text = 0xFF6E6E78;
        } else if (builtIn) {
            fill = 0x308A8AA0; // built-in Minecraft keys get a quiet grey read
            text = 0xFFEDE6E6;
        } else if (bindings != null) {
            // Keeps the category colour's RGB and sets alpha to 0x38, e.g. 0xFF5AA9FF becomes
            // 0x385AA9FF.
            fill = (colorOf(bindings.get(0)) & 0x00FFFFFF) | 0x38000000;
            text = 0xFFEDE6E6;
        } else {
            fill = showFree ? 0x0D3DDC97 : 0x0BFFFFFF;
            text = showFree ? 0xFFA6F0CF : 0xFF8A8A95;
        }
        if (!matches) {
            fill = 0x08FFFFFF;
            text = 0xFF4A4A52;
        }
        // Hover moves the fill 35% toward translucent white, on top of whatever state colour was
        // chosen.
        if (hover) fill = VeloAnim.lerpArgb(fill, 0x40FFFFFF, 0.35f);
        VeloDraw.fillRounded(context, kx, ky, w, h, radius, fill);
        // A conflict outline replaces the dashed free outline; dashes are drawn only for free keys
        // that match and only while free keys are shown.
        if (conflict) VeloDraw.strokeRounded(context, kx, ky, w, h, radius, 1.2f, CONFLICT);
        else if (bindings == null && !system && !builtIn && showFree && matches)
            dashed(context, kx, ky, w, h, 0xB33DDC97);
        // The selection ring is drawn 1.5 px outside the cap so it doesn't cover the conflict
        // outline.
        if (id.equals(selected))
            VeloDraw.strokeRounded(context, kx - 1.5f, ky - 1.5f, w + 3, h + 3, radius + 1.5f,
                1.2f, 0xFFF4F4F6);

        class_2561 capLabel = MenuKit.uiBold(cap.label() != null ? cap.label() : label(id));
        int tw = MenuKit.width(font, capLabel);
        // A tag under the label for bound and built-in keys, when there's room (free keys stay blank).
        boolean showTag = (bindings != null || builtIn) && w >= 34 && h >= 22;
        // Labels wider than the cap are scaled down to fit, e.g. a 30 px label on a 20 px cap
        // scales by 17/30 ≈ 0.57; shorter labels stay at scale 1.
        float scale = Math.min(1f, (w - 3) / Math.max(1, tw));
        // With a tag the label sits near the top; without one it is centred using the 8 px line
        // height times the scale.
        float ty = ky + (showTag ? h * 0.18f : (h - 8 * scale) / 2f);
        // The transform is pushed and popped around the label so the translate and scale don't
        // leak into later drawing.
        context.method_51448().pushMatrix();
        context.method_51448().translate(kx + (w - tw * scale) / 2f, ty);
        context.method_51448().scale(scale, scale);
        MenuKit.text(context, font, capLabel, 0, 0, text);
        context.method_51448().popMatrix();

        if (showTag) {
            // Built-in keys show the text before " · " (e.g. "Pause menu"), conflicts show the
            // action count, and other bound keys show the first action's name.
            String tag = builtIn ? BUILT_IN.get(id).split(" · ")[0]
                : conflict ? bindings.size() + " actions"
                : BindingAccess.name(bindings.get(0));
            class_2561 small = MenuKit.ui(tag);
            // The tag is simply skipped, not shortened, when it is wider than the cap.
            if (MenuKit.width(font, small) <= w - 3)
                MenuKit.text(context, font, small,
                    Math.round(kx + (w - MenuKit.width(font, small)) / 2f),
                    Math.round(ky + h * 0.58f),
                    conflict ? 0xFFFF9EA1 : 0xFFC9C9D1);
        }

        // The hit captures this cap's id, so clicking any key or mouse button makes it the side
        // panel's subject.
        hits.add(new VeloUi.Hit(Math.round(kx), Math.round(ky), Math.round(w), Math.round(h),
            () -> { selected = id; }));
    }

    /**
     * Wraps a {id, label} pair from MOUSE in a one-unit Cap so mouse buttons share drawKey's
     * colouring, recording and hit.
     */
    private void drawMouseButton(class_332 context, class_327 font, String[] item,
                                 float kx, float ky, float w, float h,
                                 Map<String, List<class_304>> map, String query,
                                 int mouseX, int mouseY, List<VeloUi.Hit> hits) {
        drawKey(context, font, new Cap(item[0], item[1], 1f), kx, ky, w, h, map, query,
            mouseX, mouseY, hits);
    }

    private static void dashed(class_332 context, float x, float y, float w, float h,
                               int color) {
        // Edges are rounded to whole pixels once so all four sides use the same corners.
        int x0 = Math.round(x), y0 = Math.round(y), x1 = Math.round(x + w), y1 = Math.round(y + h);
        // Dashes are 2 px long every 4 px and stay 2 px inside each corner; e.g. a 20 px edge gets
        // dashes at 2-4, 6-8, 10-12 and 14-16.
        for (int i = x0 + 2; i < x1 - 2; i += 4) {
            context.method_25294(i, y0, Math.min(i + 2, x1 - 2), y0 + 1, color);
            context.method_25294(i, y1 - 1, Math.min(i + 2, x1 - 2), y1, color);
        }
        for (int j = y0 + 2; j < y1 - 2; j += 4) {
            context.method_25294(x0, j, x0 + 1, Math.min(j + 2, y1 - 2), color);
            context.method_25294(x1 - 1, j, x1, Math.min(j + 2, y1 - 2), color);
        }
    }

    private void aside(class_332 context, class_327 font, int x, int y, int w, int h,
                       Map<String, List<class_304>> map, int mouseX, int mouseY,
                       List<VeloUi.Hit> hits, Host host) {
        // The panel describes whichever key is selected, even one that isn't drawn on the map.
        MenuKit.panel(context, x, y, w, h, 9);
        List<class_304> bindings = map.get(selected);
        boolean system = SYSTEM.contains(selected);
        boolean builtIn = bindings == null && BUILT_IN.containsKey(selected);
        // Exactly one of free, system, built-in or bound holds here, so one headline and one
        // explanation block are chosen below.
        boolean free = bindings == null && !system && !builtIn;
        boolean conflict = conflict(bindings);

        String name = label(selected);
        class_2561 big = MenuKit.displaySm(name);
        // The keycap badge is at least 28 px wide and otherwise the label width plus 14 px.
        int capW = Math.max(28, MenuKit.width(font, big) + 14);
        VeloDraw.fillRounded(context, x + 10, y + 10, capW, 28, 7,
            free ? 0x143DDC97 : 0x14FFFFFF);
        VeloDraw.strokeRounded(context, x + 10, y + 10, capW, 28, 7,
            free ? FREE : conflict ? CONFLICT : 0x33FFFFFF);
        MenuKit.text(context, font, big, x + 10 + (capW - MenuKit.width(font, big)) / 2,
            y + 10 + 10, 0xFFEDE6E6);

        // Headline state, wrapped beside the keycap.
        String state = free ? "Free · safe to bind"
            : system ? "Reserved by your system"
            : builtIn ? "Built into Minecraft"
            : conflict ? bindings.size() + " actions fight over this key"
            : bindings.size() == 1 ? "1 action" : bindings.size() + " actions (Minecraft's own defaults)";
        // The headline wraps in the space right of the badge; when free, bound with no conflict,
        // or shared defaults, it shares the grey unless free (green) or conflicting (red).
        int stateColor = free ? FREE : conflict ? 0xFFFF7A7E : 0xFFB3A8A9;
        List<String> stateLines = VeloUi.wrap(state, w - 20 - capW - 8);
        int textY = y + 13;
        for (String line : stateLines) {
            MenuKit.text(context, font, MenuKit.ui(line), x + 18 + capW, textY, stateColor);
            textY += 10;
        }

        // Action rows start 46 px below the panel top, under the badge and headline.
        int listY = y + 13 + 33;
        if (bindings != null) {
            for (class_304 binding : bindings) {
                int rowH = 42;
                // Rows are 42 px tall with a 4 px gap, and a row that would reach into the 30 px
                // footer is not drawn; with h=200 rows start at 46 and 92, and a third at 138
                // would end at 180, past 170.
                if (listY + rowH > y + h - 30) break;
                VeloDraw.fillRounded(context, x + 8, listY, w - 16, rowH, 6, 0x0AFFFFFF);
                VeloDraw.strokeRounded(context, x + 8, listY, w - 16, rowH, 6,
                    conflict ? 0x59FF5A5F : 0x0FFFFFFF);
                VeloDraw.fillRounded(context, x + 14, listY + 7, 3, 9, 1, colorOf(binding));
                MenuKit.text(context, font, MenuKit.fit(font, MenuKit.uiBold(BindingAccess.name(binding)), w - 36),
                    x + 21, listY + 6, 0xFFEDE6E6);
                MenuKit.text(context, font, MenuKit.fit(font, MenuKit.ui(sourceOf(binding)), w - 36),
                    x + 21, listY + 16, 0xFF8E8384);
                // Change / Unbind.
                int bx = x + 21;
                for (String action : new String[]{"Change", "Unbind"}) {
                    class_2561 ac = MenuKit.uiBold(action);
                    int aw = MenuKit.width(font, ac) + 10;
                    int ay = listY + rowH - 14;
                    boolean ah = VeloUi.inside(mouseX, mouseY, bx, ay, aw, 11);
                    // A button that would cross the panel's right edge is dropped with any after
                    // it, so on narrow panels Unbind can be missing.
                    if (bx + aw > x + w - 10) break;
                    MenuKit.text(context, font, ac, bx + 5, ay + 2,
                        ah ? 0xFFFFFFFF : MenuKit.accentText());
                    // Change hands the action to the host to capture a new key; Unbind clears it
                    // at once and reports it through the host status line.
                    hits.add(new VeloUi.Hit(bx, ay, aw, 11,
                        action.equals("Change") ? () -> host.listen(binding)
                            : () -> { BindingAccess.unbind(binding); host.status("\"" + BindingAccess.name(binding) + "\" is now unbound"); }));
                    bx += aw + 2;
                }
                listY += rowH + 4;
            }
        }

        // Conflicts get a shortcut: move one action to one of up to three free keys nearest to the
        // selected key.
        if (conflict) {
            // Offer to move one action (preferably not a Minecraft one) to a nearby free key.
            class_304 mover = bindings.stream().filter(b -> !BindingAccess.categoryId(b).startsWith("minecraft:"))
                .findFirst().orElse(bindings.get(bindings.size() - 1));
            // The first action outside the "minecraft:" category is moved; if every action is from
            // that category, the last one is moved instead.
            List<String> near = nearestFree(map, 3);
            // The suggestions are only drawn when at least 40 px remain below the action rows.
            if (!near.isEmpty() && listY + 40 < y + h) {
                MenuKit.text(context, font, MenuKit.mono("FREE KEYS NEARBY"), x + 10, listY + 2, FREE);
                int bx = x + 10;
                for (String id : near) {
                    class_2561 label = MenuKit.uiBold(label(id));
                    int kw = Math.max(20, MenuKit.width(font, label) + 12);
                    boolean kh = VeloUi.inside(mouseX, mouseY, bx, listY + 12, kw, 16);
                    VeloDraw.fillRounded(context, bx, listY + 12, kw, 16, 5,
                        kh ? 0x263DDC97 : 0x143DDC97);
                    dashed(context, bx, listY + 12, kw, 16, 0xB33DDC97);
                    MenuKit.text(context, font, label, bx + (kw - MenuKit.width(font, label)) / 2,
                        listY + 16, 0xFFA6F0CF);
                    // A click rebinds the mover, selects the new key so the panel follows it, and
                    // reports the move.
                    hits.add(new VeloUi.Hit(bx, listY + 12, kw, 16, () -> {
                        BindingAccess.bindKeyId(mover, id);
                        selected = id;
                        host.status("Moved \"" + BindingAccess.name(mover) + "\" to " + label(id));
                    }));
                    bx += kw + 4;
                }
                List<String> sub = VeloUi.wrap("Moves " + BindingAccess.name(mover) + " there and clears the conflict.", w - 20);
                int sy = listY + 12 + 20;
                for (String line : sub) {
                    MenuKit.text(context, font, MenuKit.ui(line), x + 10, sy, 0xFF8E8384);
                    sy += 10;
                }
            }
        } else if (free) {
            int fy = listY;
            for (String line : VeloUi.wrap("Nothing uses this key, not even other mods - free for anything (in the list view, click an action's key and press this one).", w - 20)) {
                MenuKit.text(context, font, MenuKit.ui(line), x + 10, fy, 0xFFB3A8A9);
                fy += 10;
            }
        } else if (builtIn) {
            int fy = listY;
            for (String line : VeloUi.wrap("Minecraft uses this key itself: " + BUILT_IN.get(selected) + ". Binding something else here would clash with it.", w - 20)) {
                MenuKit.text(context, font, MenuKit.ui(line), x + 10, fy, 0xFFB3A8A9);
                fy += 10;
            }
        } else if (system) {
            int fy = listY;
            for (String line : VeloUi.wrap("Your operating system catches this key before Minecraft sees it.", w - 20)) {
                MenuKit.text(context, font, MenuKit.ui(line), x + 10, fy, 0xFFB3A8A9);
                fy += 10;
            }
        }

        // footer counters
        int bound = 0;
        int freeCount = 0;
        // Footer totals come from the keys drawn this frame, mouse buttons included; reserved keys
        // count as neither bound nor free.
        for (String id : positions.keySet()) {
            if (map.containsKey(id)) bound++;
            else if (!reserved(id)) freeCount++;
        }
        MenuKit.hairline(context, x + 10, y + h - 26, w - 20);
        MenuKit.text(context, font, MenuKit.ui("Bound"), x + 10, y + h - 20, 0xFF8E8384);
        class_2561 boundText = MenuKit.mono(String.valueOf(bound));
        MenuKit.text(context, font, boundText, x + w - 10 - MenuKit.width(font, boundText), y + h - 20, 0xFFEDE6E6);
        MenuKit.text(context, font, MenuKit.ui("Free"), x + 10, y + h - 10, 0xFF8E8384);
        class_2561 freeText = MenuKit.mono(String.valueOf(freeCount));
        MenuKit.text(context, font, freeText, x + w - 10 - MenuKit.width(font, freeText), y + h - 10, FREE);
    }

    /** The free keyboard keys nearest to the selected key, closest first. */
    private List<String> nearestFree(Map<String, List<class_304>> map, int count) {
        // Returns an empty list when the selected key was not drawn this frame, e.g. an id set
        // through select() that is on no cap.
        float[] at = positions.get(selected);
        if (at == null) return List.of();
        List<String> candidates = new ArrayList<>();
        for (Map.Entry<String, float[]> entry : positions.entrySet()) {
            String id = entry.getKey();
            // Only keyboard keys qualify, so mouse buttons are never suggested; the selected key
            // is bound, so it never suggests itself.
            if (!map.containsKey(id) && !reserved(id) && id.startsWith("key.keyboard."))
                candidates.add(id);
        }
        // Keys are ranked by straight-line distance between cap centres; List.sort is stable, so
        // equal distances keep drawing order.
        candidates.sort(Comparator.comparingDouble(id -> {
            float[] p = positions.get(id);
            return Math.hypot(p[0] - at[0], p[1] - at[1]);
        }));
        // Returns fewer than count keys when fewer are free, or none at all.
        return candidates.subList(0, Math.min(count, candidates.size()));
    }

    /** What the view needs from the screen hosting it. */
    @Environment(EnvType.CLIENT)
    interface Host {
        /**
         * Called from a bound action's Change button to start capturing a new key for it.
         */
        void listen(class_304 binding);

        /**
         * Receives one-line confirmations after an unbind or a move.
         */
        void status(String message);

        /**
         * Read every render and trimmed and lowercased before use.
         */
        String query();
    }

    /**
     * Sets the side panel's key from outside; the id is not checked against the drawn caps.
     */
    void select(String keyId) {
        selected = keyId;
    }
}
