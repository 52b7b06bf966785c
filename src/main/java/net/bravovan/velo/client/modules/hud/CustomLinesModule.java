/*
 * Shows up to eight user-typed text lines on the HUD, with {name} placeholders filled from live
 * client state and '&' colour codes. rebuild() turns the non-blank lines into text components and
 * records the widest one, at most once per 100 ms. width(), height() and render each call rebuild
 * first and then lay the cached list out from the same data. Editing a line through the config
 * fields resets builtAt, so the next call rebuilds at once.
 */
package net.bravovan.velo.client.modules.hud;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.bravovan.velo.client.gui.title.MenuInfo;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.util.OwnPing;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Custom Lines. Type what you want on the HUD, with live placeholders instead
 * of fixed numbers:
 *
 * <p>{fps} {ping} {cps} {player} {server} {x} {y} {z} {facing} {health}
 * {time} {date} &amp;c for colour (&amp;b &amp;7 &amp;f and so on).</p>
 *
 * <p>Eight lines stacked under each other, individually collapsible: a line is
 * simply hidden while its text is empty.</p>
 */
@Environment(EnvType.CLIENT)
public final class CustomLinesModule extends AbstractModule implements HudModule, Configurable {

    private static final int LINES = 8;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private static final List<String> ALIGN = List.of("Auto", "Left", "Center", "Right");

    private final HudPosition position = new HudPosition(0.010f, 0.40f);
    /**
     * Lines are edited in place by index; null or blank entries are skipped when building, so the
     * shown lines close up with no gaps.
     */
    private final String[] lines = new String[LINES];
    private String align = "Auto";
    private boolean showBackground = false;
    private boolean shadow = true;

    /** Render cache: parsed lines, rebuilt at most every 100 ms or after an edit. */
    private List<class_2561> built = List.of();
    /**
     * Zero means "stale": the next rebuild() call always re-parses, because now - 0 is well over
     * 100.
     */
    private long builtAt;
    private int builtWidth;

    public CustomLinesModule() {
        super("custom-text", "Custom Text",
                "Your own text on the HUD with live placeholders like {fps}, {ping}, {server} and {x} {y} {z}.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
        lines[0] = "&b{player} &7on &f{server}";
        lines[1] = "&7{fps} FPS &8| &7{ping} ms";
        for (int i = 2; i < LINES; i++) {
            lines[i] = "";
        }
    }

    @Override
    public HudPosition position() {
        return position;
    }

    /** Re-parses the lines at most ~10 times a second. */
    private void rebuild() {
        long now = System.currentTimeMillis();
        // Throttles the work. width(), height() and render each call rebuild within a frame, and
        // only the first call in a 100 ms window does the work.
        if (now - builtAt < 100) {
            return;
        }
        builtAt = now;
        List<class_2561> out = new ArrayList<>();
        int w = 0;
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            String filled = fill(line);
            // The '&' to '§' swap runs after placeholders are filled, so an '&' inside a
            // substituted value such as a server address is converted too.
            class_2561 t = class_2561.method_43470(filled.replace('&', '§'));
            out.add(t);
            // The widest line sets builtWidth, which width() and the alignment in render use.
            w = Math.max(w, HudLook.measure(t));
        }
        built = out;
        builtWidth = w;
    }

    private static String fill(String line) {
        if (line.indexOf('{') < 0) {
            return line; // no placeholders at all: skip the scanner
        }
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        StringBuilder sb = new StringBuilder(line.length() + 16);
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '{') {
                // A '{' with no later '}' falls through and is copied literally. Keys are
                // case-insensitive, so "{FPS}" works like "{fps}".
                int end = line.indexOf('}', i);
                if (end >= 0) {
                    String key = line.substring(i + 1, end).toLowerCase(java.util.Locale.ROOT);
                    String value = switch (key) {
                        case "fps" -> String.valueOf(client.method_47599());
                        case "ping" -> {
                            int ms = OwnPing.ms();
                            if (ms < 0) {
                                // Uses OwnPing first and falls back to MenuInfo when it reports a
                                // negative value; if both are negative, the placeholder shows "-".
                                ms = MenuInfo.ping();
                            }
                            yield ms < 0 ? "-" : String.valueOf(ms);
                        }
                        case "cps" -> String.valueOf(CpsTracker.leftCps());
                        case "player" -> selfName(client);
                        case "server" -> {
                            if (ClientCompat.isSingleplayer()) {
                                yield "Singleplayer";
                            }
                            String address = ClientCompat.currentServerAddress();
                            yield address == null ? "-" : address;
                        }
                        // Floor rather than a cast toward zero, so x = -0.5 shows -1, the block
                        // actually occupied.
                        case "x" -> player == null ? "-" : String.valueOf((int) Math.floor(player.method_23317()));
                        case "y" -> player == null ? "-" : String.valueOf((int) Math.floor(player.method_23318()));
                        case "z" -> player == null ? "-" : String.valueOf((int) Math.floor(player.method_23321()));
                        case "facing" -> player == null ? "-" : facing(player.method_36454());
                        case "health" -> player == null ? "-" : String.valueOf(Math.round(player.method_6032()));
                        case "time" -> LocalTime.now().format(TIME);
                        case "date" -> LocalDate.now().format(DATE);
                        default -> null;
                    };
                    if (value != null) {
                        sb.append(value);
                    } else {
                        // unknown placeholder: keep it as typed
                        sb.append(line, i, end + 1);
                    }
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String selfName(class_310 client) {
        return client.method_1548().method_1676();
    }

    private static String facing(float yaw) {
        // Normalises the angle into 0..360 so negative angles work: -90 becomes 270.
        float y = ((yaw % 360) + 360) % 360;
        String[] names = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        // Each name covers 45 degrees centred on its angle: 270/45 = 6 gives "E", and 350/45
        // rounds to 8, which % 8 wraps back to "S".
        return names[Math.round(y / 45f) % 8];
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        // The CPS tracker is registered on first render, so {cps} has data to report.
        CpsTracker.ensureRegistered();
        rebuild();
        if (built.isEmpty()) {
            return;
        }
        int w = width();
        if (showBackground) {
            VeloDraw.fillRounded(context, x, y, w, height(), 5, 0x90101014);
        }
        // In "Auto", the side follows the anchor's x fraction: beyond 0.66 means right-aligned,
        // beyond 0.34 means centred, otherwise left-aligned.
        String resolvedAlign = align.equals("Auto")
                ? (position.xFraction() > 0.66f ? "Right" : position.xFraction() > 0.34f ? "Center" : "Left")
                : align;
        for (int i = 0; i < built.size(); i++) {
            class_2561 t = built.get(i);
            int tw = HudLook.measure(t);
            int tx = switch (resolvedAlign) {
                // The 3 px insets match the +6 in width(); a 100 px box with a 40 px line puts it
                // at x+57 when right-aligned or x+30 when centred.
                case "Right" -> x + w - 3 - tw;
                case "Center" -> x + (w - tw) / 2;
                default -> x + 3;
            };
            // Each line takes a fixed 10 px row after a 3 px top inset, matching height().
            int ty = y + 3 + i * 10;
            if (shadow) {
                HudLook.draw(context, t, tx, ty, 0xFFFFFFFF);
            } else {
                MenuKit.text(context, class_310.method_1551().field_1772, t, tx, ty, 0xFFFFFFFF);
            }
        }
    }

    @Override
    public int width() {
        rebuild();
        // A 30 px minimum keeps the box grabbable even when every line is empty.
        return Math.max(30, builtWidth + 6);
    }

    @Override
    public int height() {
        rebuild();
        // Ten pixels per line plus 5 of padding, with one row reserved when nothing is shown: 2
        // lines give 25 px and 0 lines give 15.
        return Math.max(10, built.size() * 10) + 5;
    }

    @Override
    public List<ConfigField> configFields() {
        List<ConfigField> fields = new ArrayList<>();
        for (int i = 0; i < LINES; i++) {
            final int index = i;
            fields.add(new ConfigField.TextField("Line " + (i + 1), i == 0 ? "e.g. {fps} FPS | {ping} ms" : "(empty = hidden)",
                    () -> lines[index], v -> {
                        // Null is stored as "" so rebuild sees a hidden line. Resetting builtAt
                        // makes the edit show on the very next frame instead of after the throttle
                        // window.
                        lines[index] = v == null ? "" : v;
                        builtAt = 0;
                    }));
        }
        fields.add(new ConfigField.ChoiceField("Align", ALIGN, () -> align, v -> align = v));
        fields.add(new ConfigField.ToggleField("Shadow", () -> shadow, v -> shadow = v));
        fields.add(new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
        return fields;
    }
}
