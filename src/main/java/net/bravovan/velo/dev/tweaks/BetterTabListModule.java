package net.bravovan.velo.dev.tweaks;

import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.bravovan.velo.client.gui.window.ModuleScenes;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.util.OwnPing;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** The tab list: heads everywhere, optional colored ping number, taller columns. */
@Environment(EnvType.CLIENT)
public final class BetterTabListModule extends AbstractModule implements Configurable {

    private static final List<String> PING_STYLES = List.of("Number", "Number + Bars", "Bars");
    /** Widest ping text ("999ms") - the layout reserves room for it instead of the bars. */
    private static final String WIDEST = "999ms";

    private static BetterTabListModule instance;
    private String pingStyle = "Number";
    private boolean coloredPing = true;
    private boolean showMs = true;
    private boolean alwaysHeads = true;
    private double rows = 20.0;
    /** Whether the list rolls down from the top when opened. */
    private boolean openAnimation = true;
    /** Open animation progress, 0 - 1. */
    private static float open;
    private static boolean held;
    private static long heldSeen;
    private static long lastFrame;
    private static boolean pushed;
    /** Current fade applied to the list's colors. */
    private static float alpha = 1f;
    private static long hiddenCheckedAt;
    private static boolean serverHidesPings;

    public BetterTabListModule() {
        super("better-tab-list", "Better Tab List",
                "Ping as a colored number, player heads on every server and more rows in the tab list.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    private static BetterTabListModule on() {
        BetterTabListModule m = instance;
        return m != null && m.isEnabled() ? m : null;
    }

    /** Replacement width for the ping column. */
    public static int pingColumn(int vanilla) {
        BetterTabListModule m = on();
        if (m == null || m.pingStyle.equals("Bars"))
            return vanilla;
        int text = class_310.method_1551().field_1772.method_1727(m.showMs ? WIDEST : "999");
        // "Number" replaces the column with the text width plus 3; "Number + Bars" adds the text
        // width plus 2 to the vanilla width that holds the bars.
        return m.pingStyle.equals("Number") ? text + 3 : vanilla + text + 2;
    }

    /** Replacement row count for one column. */
    public static int rows(int vanilla) {
        BetterTabListModule m = on();
        return m == null ? vanilla : (int) m.rows;
    }

    // -- open animation --

    /** Keeps the list open while the close animation is still running. */
    public static boolean holdOpen(boolean down) {
        held = down;
        heldSeen = System.nanoTime();
        BetterTabListModule m = on();
        if (m == null || !m.openAnimation)
            return down;
        // While the close animation is still above 0.001 the list keeps rendering even though the
        // key is released.
        return down || open > 0.001f;
    }

    /** Roll the list down from the top: a vertical scale around a pivot near the screen top. */
    public static void beginOpen(class_332 context, int screenWidth) {
        BetterTabListModule m = on();
        long now = System.nanoTime();
        // Treats the key as held if the hold callback has not run for over 100ms, so a list drawn
        // without that callback stays open instead of animating closed.
        boolean down = now - heldSeen > 100_000_000 || held;
        // After a gap over 150ms (the list was not drawn) the animation restarts from closed, so
        // reopening always rolls in from the top.
        if (now - lastFrame > 150_000_000)
            open = 0;
        // The frame step is capped at 50ms so one slow frame cannot jump most of the way through
        // the 0.18s open or 0.15s close.
        float dt = Math.min(0.05f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        pushed = false;
        alpha = 1f;
        if (m == null || !m.openAnimation) {
            open = down ? 1f : 0f;
            return;
        }
        open = down ? Math.min(1f, open + dt / 0.18f) : Math.max(0f, open - dt / 0.15f);
        if (open >= 1f)
            return;
        // Cubic ease-out: at open = 0.5 the scale is 1 - 0.125 = 0.875.
        float e = 1f - (1f - open) * (1f - open) * (1f - open);
        // Fade runs slightly ahead of the scale and is fully opaque before the end.
        alpha = Math.min(1f, e * 1.3f);
        float pivotY = 10f;
        ModuleScenes.push(context);
        // Scale vertically around the pivot.
        ModuleScenes.move(context, 0f, pivotY);
        // Clamped above zero so a fully closed list never gets a degenerate zero scale.
        ModuleScenes.scale(context, 1f, Math.max(0.001f, e));
        ModuleScenes.move(context, 0f, -pivotY);
        // Set only after the push, so endOpen pops exactly when beginOpen pushed and never
        // unbalances the stack.
        pushed = true;
    }

    public static void endOpen(class_332 context) {
        alpha = 1f;
        if (!pushed) return;
        pushed = false;
        ModuleScenes.pop(context);
    }

    /** Scale an ARGB color's alpha by the fade. */
    public static int fade(int argb) {
        if (alpha >= 1f) return argb;
        // Example: alpha 0xFF at fade 0.5 becomes round(127.5) = 128.
        int a = Math.round((argb >>> 24) * alpha);
        return (argb & 0x00FFFFFF) | (a << 24);
    }

    /** Like fade, but treats a zero alpha as opaque and never drops below 5. */
    public static int fadeText(int argb) {
        if (alpha >= 1f) return argb;
        int a = argb >>> 24;
        // Text colors given without alpha bits count as opaque; the floor of 5 keeps the text from
        // ending up with zero alpha during the fade.
        if (a == 0) a = 255;
        a = Math.max(5, Math.round(a * alpha));
        return (argb & 0x00FFFFFF) | (a << 24);
    }

    /** Render the head column on every server. */
    public static boolean heads(boolean vanilla) {
        BetterTabListModule m = on();
        return vanilla || (m != null && m.alwaysHeads);
    }

    /**
     * Your own entry shows your measured ping when there is one. If every entry reports at most
     * 1ms while your measured ping is higher (and not in singleplayer), the server is taken to
     * hide pings and everyone shows unknown (-1). Rechecked at most once a second.
     */
    public static int shownLatency(UUID id, int server) {
        int own = OwnPing.ms();
        class_310 client = class_310.method_1551();
        UUID me = client.field_1724 == null ? null : client.field_1724.method_5667();
        // Own entry is answered before the throttled check, so it shows the measured ping even
        // when others are hidden.
        if (own >= 0 && id != null && id.equals(me))
            return own;
        long now = System.currentTimeMillis();
        if (now - hiddenCheckedAt > 1000L) {
            hiddenCheckedAt = now;
            boolean allTiny = true;
            int count = 0;
            class_634 handler = client.method_1562();
            if (handler != null) {
                for (class_640 entry : handler.method_2880()) {
                    count++;
                    allTiny &= entry.method_2959() <= 1;
                }
            }
            // Needs more than one entry and own ping above 8ms, so a single local player or a
            // genuinely fast link is not mistaken for hidden pings.
            serverHidesPings = count > 1 && allTiny && own > 8 && !ClientCompat.isSingleplayer();
        }
        return serverHidesPings ? -1 : server;
    }

    /** Draw the colored number and suppress the bars; false keeps vanilla bars. */
    public static boolean drawPing(class_332 context, int slotWidth, int x, int y, int latency) {
        BetterTabListModule m = on();
        if (m == null || m.pingStyle.equals("Bars"))
            return false;
        boolean bars = m.pingStyle.equals("Number + Bars");
        // Shown value is capped at 9999; negative latency means unknown and prints "?".
        String label = latency < 0 ? "?" : Math.min(latency, 9999) + (m.showMs ? "ms" : "");
        int color = !m.coloredPing ? 0xFFE8E8F0
                : latency < 0    ? 0xFFA0A0A8
                : latency < 60   ? 0xFF55FF7A
                : latency < 120  ? 0xFFB6FF55
                : latency < 200  ? 0xFFFFE155
                : latency < 350  ? 0xFFFFA040
                                 : 0xFFFF5555;
        class_327 renderer = class_310.method_1551().field_1772;
        // Right-aligned in the slot, leaving room for the bars when they follow.
        int right = x + slotWidth - 1 - (bars ? 12 : 0);
        context.method_25303(renderer, label, right - renderer.method_1727(label), y, color);
        // True tells the caller to skip vanilla bars; in "Number + Bars" they are still drawn.
        return !bars;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Open Animation (slides down from the top)", () -> openAnimation, value -> openAnimation = value),
                new ConfigField.ChoiceField("Ping", PING_STYLES, () -> pingStyle, value -> pingStyle = value),
                new ConfigField.ToggleField("Color The Ping (green = good, red = bad)", () -> coloredPing, value -> coloredPing = value),
                new ConfigField.ToggleField("Show \"ms\"", () -> showMs, value -> showMs = value),
                new ConfigField.ToggleField("Player Heads On Every Server", () -> alwaysHeads, value -> alwaysHeads = value),
                new ConfigField.SliderField("Rows Per Column", 20.0, 40.0, () -> rows, value -> rows = Math.round(value),
                        value -> String.valueOf((int) Math.round(value))));
    }
}
