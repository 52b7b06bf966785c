/*
 * Turns a server-sent JSON menu into a client window and reports what the player does with it over
 * BridgeNet. open sizes the window from the summed item heights and puts it on screen. The
 * constructor seeds the values map from every toggle, slider and input item. layoutContent then
 * builds the widgets and queues draw callbacks, and the render method runs those callbacks each
 * frame after storing that frame's draw context in currentContext. Each button or entry click
 * sends all current values in a menu_action message, and closing sends menu_closed unless open or
 * closeFromServer set closedByServer first.
 */
package net.bravovan.velo.dev.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloSlider;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloToggle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.dev.storage.StorageMc;

@Environment(EnvType.CLIENT)
final class BridgeMenuScreen extends VeloWindow {

    /**
     * Height of button, toggle and slider rows, and of any item type rowHeight does not list.
     */
    private static final int ROW = 24;

    private final JsonObject menu;
    /**
     * Menu id echoed in every outgoing message; it falls back to "menu" when the JSON has no
     * primitive id.
     */
    private final String id;
    /** Live values of the value-carrying items, sent back on every action. */
    private final Map<String, String> values = new LinkedHashMap<>();

    private final Map<String, class_342> fields = new LinkedHashMap<>();
    /** Draw callbacks for text, dividers and entry rows, run each frame. */
    private final List<Runnable> draws = new ArrayList<>();
    /**
     * Set before this window is replaced or closed at the server's request, so the onClosed hook
     * stays silent in those cases.
     */
    private boolean closedByServer;
    /**
     * Only meaningful while render runs; the queued draw callbacks read it, so they must not run
     * before render assigns it.
     */
    private class_332 currentContext;

    private BridgeMenuScreen(JsonObject menu, int width, int height) {
        super(class_2561.method_43470(plain(str(menu, "title", "Menu"))), width, height);
        this.menu = menu;
        this.id = str(menu, "id", "menu");
        for (JsonElement e : items(menu)) {
            JsonObject o = e.getAsJsonObject();
            String type = str(o, "type", "");
            if (type.equals("toggle") || type.equals("slider") || type.equals("input")) {
                // Items without an id all share the "" key, and a repeated id keeps a single slot,
                // so such items read and overwrite the same value. A missing value starts as the
                // empty string.
                values.put(str(o, "id", ""), o.has("value") ? o.get("value").getAsString() : "");
            }
        }
        onClosed(() -> {
            if (!closedByServer) {
                JsonObject m = new JsonObject();
                m.addProperty("t", "menu_closed");
                m.addProperty("menu", id);
                BridgeNet.send(m.toString());
            }
        });
    }

    static void open(JsonObject m) {
        // The requested width is clamped to 240..480 and defaults to 320, so 600 becomes 480 and
        // 100 becomes 240; the 32 px taken off gives the width the items are measured in.
        int width = Math.max(240, Math.min(480, m.has("width") ? m.get("width").getAsInt() : 320));
        int inner = width - 32;
        int h = 0;
        for (JsonElement e : items(m)) h += rowHeight(e.getAsJsonObject(), inner);
        boolean sub = m.has("subtitle") && !str(m, "subtitle", "").isBlank();
        int screenH = class_310.method_1551().method_22683().method_4502();
        // 46 px of header, 16 more for a non-blank subtitle, 14 more, the items, then 12 of
        // padding, capped at 24 px under the screen height: two buttons with a subtitle give
        // 46+16+14+48+12 = 136.
        int height = Math.min(screenH - 24, 46 + (sub ? 16 : 0) + 14 + h + 12);
        // The old window must not report "closed" to the server just because
        // a replacement one takes its place on screen.
        if (ClientCompat.currentScreen() instanceof BridgeMenuScreen old) old.closedByServer = true;
        class_310.method_1551().method_1507(new BridgeMenuScreen(m, width, height));
    }

    static void closeFromServer(String id) {
        if (ClientCompat.currentScreen() instanceof BridgeMenuScreen s
                && (id == null || id.isEmpty() || id.equals(s.id))) {
            s.closedByServer = true;
            class_310.method_1551().method_1507(null);
        }
    }

    private static JsonArray items(JsonObject m) {
        return m.has("items") && m.get("items").isJsonArray() ? m.getAsJsonArray("items") : new JsonArray();
    }

    /** Pixel height of one item inside {@code inner} width. */
    private static int rowHeight(JsonObject o, int inner) {
        return switch (str(o, "type", "")) {
            // The wrapped line count times 11 px, plus 6: three wrapped lines take 39 px.
            case "text" -> VeloUi.wrap(plain(str(o, "text", "")), inner).size() * 11 + 6;
            case "divider" -> 12;
            case "entry" -> 34;
            case "input" -> 11 + 18 + 5;
            default -> ROW;
        };
    }

    @Override
    protected void layoutContent() {
        method_37067();
        // Clearing before rebuilding keeps a repeated layout from drawing every row twice.
        draws.clear();
        fields.clear();
        int x = contentX();
        int w = contentWidth();
        // Items start 14 px down, plus another 14 when a subtitle is present, which render draws
        // at contentY + 14.
        int y = contentY() + 14 + (str(menu, "subtitle", "").isBlank() ? 0 : 14);
        int bottom = contentBottom();
        for (JsonElement e : items(menu)) {
            JsonObject o = e.getAsJsonObject();
            int h = rowHeight(o, w);
            // The first item that would end more than 4 px past the bottom stops the loop, so that
            // item and every item after it are left out.
            if (y + h > bottom + 4) break;
            String type = str(o, "type", "button");
            String itemId = str(o, "id", "");
            String label = plain(str(o, "label", ""));
            int top = y;
            switch (type) {
                case "text" -> {
                    List<String> lines = VeloUi.wrap(plain(str(o, "text", "")), w);
                    // The callback captures top, x and the wrapped lines at layout time, so each
                    // frame redraws them in place without wrapping again.
                    draws.add(() -> {
                        int ly = top;
                        for (String line : lines) {
                            drawText(line, x, ly, VeloStyle.text());
                            ly += 11;
                        }
                    });
                }
                case "divider" -> draws.add(() -> currentContext.method_25294(x, top + 5, x + w, top + 6,
                        VeloStyle.border()));
                case "entry" -> {
                    String detail = plain(str(o, "detail", ""));
                    String icon = str(o, "icon", null);
                    // The button has an empty label and only catches the click; the draw callback
                    // below paints the label, detail, icon and arrow over it.
                    method_37063(new VeloButton(x, top, w, 30, class_2561.method_43470(""),
                            b -> click(itemId)));
                    draws.add(() -> {
                        int tx = x + 8;
                        if (icon != null && !icon.isBlank()) {
                            // When StorageMc cannot turn the icon string into a stack, it throws
                            // and the row is drawn without an icon, with the text starting at x +
                            // 8 instead of x + 30.
                            try {
                                StorageMc.drawItem(currentContext, StorageMc.stack(icon, 1),
                                        tx, top + 7, "");
                                tx += 22;
                            } catch (RuntimeException ignored) {
                            }
                        }
                        // The text width leaves 20 px for the arrow: with w = 288 and an icon, the
                        // label gets 288 - 30 - 20 = 238 px.
                        drawText(VeloUi.trim(label, w - (tx - x) - 20), tx,
                                top + (detail.isEmpty() ? 11 : 5), VeloStyle.text());
                        if (!detail.isEmpty())
                            drawText(VeloUi.trim(detail, w - (tx - x) - 20), tx, top + 17,
                                    VeloStyle.textMuted());
                        drawText("›", x + w - 12, top + 11, VeloStyle.textMuted());
                    });
                }
                case "input" -> {
                    draws.add(() -> drawText(label, x, top, VeloStyle.textMuted()));
                    class_342 f = new class_342(field_22793, x, top + 11, w, 18,
                            class_2561.method_43470(label));
                    f.method_1880(128);
                    // The field starts from the stored value, so a rebuilt layout keeps the text
                    // already typed.
                    f.method_1852(values.getOrDefault(itemId, ""));
                    String ph = str(o, "placeholder", "");
                    if (!ph.isEmpty()) f.method_47404(VeloUi.placeholder(ph));
                    // Each edit is written back into values, which click later sends.
                    f.method_1863(v -> values.put(itemId, v));
                    fields.put(itemId, f);
                    method_37063(f);
                }
                // The toggle is on only when the stored string is exactly "true"; anything else,
                // including "" from a missing value, shows as off. Flipping it stores "true" or
                // "false".
                case "toggle" -> method_37063(new VeloToggle(x, top + 2, w, class_2561.method_43470(label),
                        () -> "true".equals(values.get(itemId)),
                        v -> values.put(itemId, String.valueOf(v))));
                case "slider" -> {
                    double min = num(o, "min", 0), max = num(o, "max", 10);
                    // The 0.0001 floor keeps a zero or negative step from dividing by zero in the
                    // snap below.
                    double step = Math.max(0.0001, num(o, "step", 1));
                    method_37063(new VeloSlider(x, top + 2, w, 20, label, min, max,
                            () -> num(values.get(itemId), min),
                            v -> values.put(itemId, fmt(v)),
                            v -> Math.round(v / step) * step,
                            v -> label + ": " + fmt(v)));
                }
                default -> {
                    VeloButton b = new VeloButton(x, top + 1, w, 20, class_2561.method_43470(label),
                            btn -> click(itemId));
                    if ("primary".equals(str(o, "style", ""))) b.primary();
                    method_37063(b);
                }
            }
            y += h;
        }
    }

    private void click(String itemId) {
        JsonObject m = new JsonObject();
        m.addProperty("t", "menu_action");
        m.addProperty("menu", id);
        m.addProperty("id", itemId);
        JsonObject v = new JsonObject();
        // Every value-carrying item goes out each time, as a string and in item order, not just
        // the one clicked; itemId is "" for an item without an id.
        values.forEach(v::addProperty);
        m.add("values", v);
        BridgeNet.send(m.toString());
    }

    private void drawText(String s, int x, int y, int color) {
        MenuKit.text(currentContext, field_22793, MenuKit.ui(s), x, y, color);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Assigned before the callbacks run below; otherwise the first frame would hand them a
        // null context.
        currentContext = context;
        int x = contentX();
        int y = contentY();
        // Source badge: which server this menu comes from.
        int accent = menu.has("color") ? VeloBridgeClient.color(str(menu, "color", "#5aa9ff"))
                : VeloBridgeClient.serverColor();
        class_2561 tag = MenuKit.small(("From " + VeloBridgeClient.server()).toUpperCase(Locale.ROOT));
        // OR-ing in 0xFF000000 forces full alpha whatever the color string gave.
        VeloDraw.fillRounded(context, x, y, 3, 8, 1, accent | 0xFF000000);
        MenuKit.text(context, field_22793, tag, x + 7, y, VeloStyle.textMuted());
        String sub = plain(str(menu, "subtitle", ""));
        if (!sub.isBlank()) drawText(VeloUi.trim(sub, contentWidth()), x, y + 14,
                VeloStyle.textMuted());
        for (Runnable r : draws) r.run();
    }

    private static String plain(String s) {
        // Drops & or § plus one formatting code character, so "&aHi§l!" becomes "Hi!"; null gives
        // "".
        return s == null ? "" : s.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
    }

    private static String fmt(double v) {
        // Whole numbers lose their decimals (5.0 gives "5"), and others round to two places (1.237
        // gives "1.24").
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
    }

    private static double num(JsonObject o, String k, double d) {
        try {
            // A value that is not a number, such as text, an array or an object, throws, and d is
            // returned.
            return o.has(k) ? o.get(k).getAsDouble() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    private static double num(String s, double d) {
        try {
            return s == null || s.isEmpty() ? d : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return d;
        }
    }

    private static String str(JsonObject o, String k, String d) {
        // Arrays, objects and JSON null are not primitives, so they also yield d.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
    }
}
