package net.bravovan.velo.client.modules.rendering;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Containers pop out, slide or zoom in when opened and ease back when closed,
 * the open/close scale driven by the opening style and duration; moved items
 * fly between slots. Pure visual easing; the inventory is never touched.
 */
@Environment(EnvType.CLIENT)
public final class ContainerAnimationsModule extends AbstractModule implements Configurable {
    private static ContainerAnimationsModule instance;

    private String style = "Pop"; // Pop | Slide | Drop | Zoom
    private int durationMs = 180;
    private boolean openAnimation = true;
    private boolean closeAnimation = true;
    private boolean itemMovement = true;
    private int flightMs = 200;
    private int arc = 10;
    private boolean hideUntilLanded = true;

    public ContainerAnimationsModule() {
        super("container-animations",
                "Container Animations",
                "Containers pop, slide or zoom in when opened and ease out when"
                        + " closed, and items fly to where they land - shift-clicks,"
                        + " hotbar keys and Mouse Tweaks too.",
                ModuleCategory.RENDERING, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    public static boolean active() {
        return instance != null && instance.isEnabled();
    }

    public static boolean closeAnimation() {
        return active() && instance.closeAnimation;
    }

    public static boolean itemMovement() {
        return active() && instance.itemMovement;
    }

    public static long flightMillis() {
        return Math.max(60, instance == null ? 200 : instance.flightMs);
    }

    public static int arc() {
        return instance == null ? 10 : instance.arc;
    }

    /** The opening-style frame transform for the current screen, as {scale, offsetX, offsetY}. */
    public static float[] frame(Object current) {
        // The animation state is static and keyed by screen identity, so a new screen object
        // resets the timers and any flights.
        long now = System.nanoTime();
        if (current != screen) {
            screen = current;
            openedAt = now;
            closingAt = 0;
            frameAt = 0;
            FLIGHTS.clear();
            tracked = false;
        }
        // Memoize per ~2 ms so repeated reads within one frame get the same values.
        if (now - frameAt < 2_000_000L) return FRAME;
        frameAt = now;
        // Durations are in milliseconds, converted here to nanoseconds. The minimum of 1 ms avoids
        // dividing by zero.
        float duration = Math.max(1, instance.durationMs) * 1_000_000f;
        // Open easing grows 0 -> 1; while closing it eases back 1 -> 0,
        // clamped at 0 once the close finishes.
        float p = instance.openAnimation ? Math.min(1f, (now - openedAt) / duration) : 1f;
        boolean closing = closingAt != 0;
        // Closing runs at 80% of the open duration. closeDue uses the same factor: 180 ms gives a
        // 144 ms close.
        if (closing) p = Math.max(0f, 1f - (now - closingAt) / (duration * 0.8f));
        // backOut overshoots past 1 around the middle of the opening. As a result, Pop briefly
        // scales above 1 and Slide/Drop briefly offset the other way.
        float eased = closing ? (p * p * (3f - 2f * p))
                : (instance.style.equals("Zoom") ? cubicOut(p) : backOut(p));

        float scale = 1f;
        float dy = 0f;
        switch (instance.style) {
            case "Slide" -> dy = (1f - eased) * 28f;
            case "Drop" -> dy = -(1f - eased) * 28f;
            case "Zoom" -> scale = 0.6f + 0.4f * eased;
            // Any style that is not named, including "Pop", scales from 0.86 up to 1.
            default -> scale = 0.86f + 0.14f * eased;
        }
        FRAME[0] = scale;
        FRAME[1] = 0f;
        FRAME[2] = dy;
        return FRAME;
    }

    /** True while a frame is mid open/close animation. */
    public static boolean animating(float[] frame) {
        // The comparison is exact. The eased value settles at exactly 1 once p is clamped to 1, so
        // this check ends.
        return frame[0] != 1f || frame[1] != 0f || frame[2] != 0f;
    }

    private static float backOut(float t) {
        final float c1 = 1.70158f;
        final float c3 = c1 + 1f;
        return 1f + c3 * (float) Math.pow(t - 1f, 3) + c1 * (float) Math.pow(t - 1f, 2);
    }

    private static float cubicOut(float t) {
        return 1f - (float) Math.pow(1f - t, 3);
    }

    /** Begins the close animation; returns false if a close was already started this screen. */
    public static boolean beginClose(Object current) {
        if (current != screen || closingAt != 0) return false;
        closingAt = System.nanoTime();
        return true;
    }

    /** True once a started close animation finishes, meaning the screen should be removed. */
    public static boolean closeDue(Object current) {
        return current == screen
                && closingAt != 0
                && System.nanoTime() - closingAt > Math.max(1, instance.durationMs) * 800_000L;
    }

    /** True while a close animation is playing. */
    public static boolean closing(Object current) {
        return current == screen && closingAt != 0;
    }

    // ===== Item flight (shift-click / number key / Mouse Tweaks) =====

    /** Accepts a stack pushed into the window. */
    @Environment(EnvType.CLIENT)
    public interface Window {
        boolean velo$push(Object stack);
    }

    /** Abstract view of an open container's slots, so this class names no item types. */
    @Environment(EnvType.CLIENT)
    public interface SlotView {
        int size();

        /** Whether changes in this slot are followed. */
        boolean tracked(int index);

        /** The slot's stack item, null when the slot is empty. */
        Object item(int index);

        int count(int index);

        /** A fresh copy of the slot's stack, for the flight ghost. */
        Object copy(int index);

        /** Whether {@code stack} matches the slot's stack. */
        boolean sameStack(Object stack, int index);

        /** {@code stack} with its count set, for the part that will arrive. */
        Object withCount(Object stack, int count);

        /** GUI-space coordinates of the slot's top-left, screen-offset applied. */
        int x(int index);

        int y(int index);
    }

    /** One in-flight item: animates {@code stack} from one slot to another. */
    @Environment(EnvType.CLIENT)
    public record Flight(Object stack, int fromX, int fromY, int toX, int toY, int toSlot, boolean hide, long start) {}

    public static final List<Flight> FLIGHTS = new ArrayList<>();
    private static Object[] lastItems = new Object[0];
    private static int[] lastCounts = new int[0];
    private static Object[] lastStacks = new Object[0];
    private static boolean tracked;

    /**
     * Diffs every container slot against the last seen frame; slots that lost
     * an item are paired with slots that gained a matching stack and a flight
     * is spawned. Any move method works.
     */
    public static void track(SlotView slots, long now) {
        int n = slots.size();
        // The first call, or any call after a slot count change, only records a baseline. No
        // flights are spawned from it.
        if (!tracked || lastItems.length != n) {
            lastItems = new Object[n];
            lastCounts = new int[n];
            lastStacks = new Object[n];
            for (int i = 0; i < n; i++) remember(slots, i);
            tracked = true;
            return;
        }
        List<int[]> lost = null;
        List<int[]> gained = null;
        for (int i = 0; i < n; i++) {
            if (!slots.tracked(i)) continue;
            Object item = slots.item(i);
            int count = slots.count(i);
            // Items are compared by identity, since item(i) returns the shared item object.
            if (item == lastItems[i] && count == lastCounts[i]) continue;
            // Same item, different count = part of a stack moved; only the
            // delta flies. Different item = whole slot changed.
            boolean sameItem = item == lastItems[i];
            if (lastItems[i] != null && (!sameItem || count < lastCounts[i])) {
                lost = lost == null ? new ArrayList<>() : lost;
                // A lost entry is {slot, amount still available to send}. If an item was replaced,
                // the entire old count counts as lost.
                lost.add(new int[]{i, sameItem ? (lastCounts[i] - count) : lastCounts[i]});
            }
            if (item != null && (!sameItem || count > lastCounts[i])) {
                gained = gained == null ? new ArrayList<>() : gained;
                // A gained entry is {slot, amount arrived, 1 if the slot held a different item}.
                // Only such slots may be hidden until the flight lands.
                gained.add(new int[]{i, sameItem ? (count - lastCounts[i]) : count, sameItem ? 0 : 1});
            }
            // A slot that just lost something keeps its old stack copy until pairing. This is
            // needed because sameStack compares against lastStacks.
            if (lost == null || lost.get(lost.size() - 1)[0] != i) remember(slots, i);
        }
        // The cap of 128 bounds the flight list when many slots change at once. Any change beyond
        // the cap is only re-baselined.
        if (lost != null && gained != null && FLIGHTS.size() < 128) {
            for (int[] g : gained) {
                for (int[] l : lost) {
                    if (l[1] <= 0) continue;
                    if (!slots.sameStack(lastStacks[l[0]], g[0])) continue;
                    // The ghost carries only the moved part.
                    Object stack = slots.withCount(slots.copy(g[0]), g[1]);
                    FLIGHTS.add(new Flight(stack, slots.x(l[0]), slots.y(l[0]),
                            slots.x(g[0]), slots.y(g[0]), g[0], g[2] == 1 && instance.hideUntilLanded, now));
                    // One source can feed several gains. It stops once its remaining amount
                    // reaches 0 or less.
                    l[1] -= g[1];
                    break;
                }
            }
        }
        // The slots that lost something are re-baselined after pairing.
        if (lost != null) {
            for (int[] l : lost) remember(slots, l[0]);
        }
    }

    private static void remember(SlotView slots, int i) {
        Object item = slots.item(i);
        lastItems[i] = item;
        lastCounts[i] = slots.count(i);
        lastStacks[i] = item == null ? null : slots.copy(i);
    }

    /** True while an in-flight item is still hiding this slot's real content. */
    public static boolean hiddenUntilLanded(int index) {
        if (FLIGHTS.isEmpty()) return false;
        for (Flight f : FLIGHTS) if (f.toSlot() == index && f.hide()) return true;
        return false;
    }

    /** The flight's current ghost position, or null once it has landed. */
    public static int[] flightPosition(Flight f, long now) {
        // flightMillis has a minimum of 60 ms, which keeps length positive.
        long length = flightMillis() * 1_000_000L;
        long e = now - f.start();
        if (e > length) return null;
        float t = (float) e / length;
        // This is cubic in-out easing. For example, t = 0.25 gives k = 0.0625, and t = 0.5 gives k
        // = 0.5.
        float k = t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
        int x = Math.round(f.fromX() + (f.toX() - f.fromX()) * k);
        // A sine arc: 0 at the ends, full arc height at the middle.
        int y = Math.round(f.fromY() + (f.toY() - f.fromY()) * k
                - (float) Math.sin(Math.PI * k) * arc());
        return new int[]{x, y};
    }

    /** The screen the open/close animation state belongs to. */
    private static Object screen;
    private static long openedAt;
    /** 0 while open; the nanotime of the close request while closing. */
    private static long closingAt;
    private static long frameAt;

    /** Reused frame output { scale, offsetX, offsetY } - read immediately, never held. */
    private static final float[] FRAME = {1f, 0f, 0f};

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Opening style", List.of("Pop", "Slide", "Drop", "Zoom"),
                        () -> style, v -> style = v),
                new ConfigField.ToggleField("Animate opening", () -> openAnimation, v -> openAnimation = v),
                new ConfigField.ToggleField("Animate closing", () -> closeAnimation, v -> closeAnimation = v),
                new ConfigField.SliderField("Open / close speed", 60, 500,
                        () -> durationMs, v -> durationMs = (int) v, v -> ((int) v) + " ms"),
                new ConfigField.ToggleField("Items fly when moved", () -> itemMovement, v -> itemMovement = v),
                new ConfigField.SliderField("Item flight speed", 60, 500,
                        () -> flightMs, v -> flightMs = (int) v, v -> ((int) v) + " ms"),
                new ConfigField.SliderField("Flight arc", 0, 24,
                        () -> arc, v -> arc = (int) v, v -> ((int) v) + " px"),
                new ConfigField.ToggleField("Show item only when it lands", () -> hideUntilLanded, v -> hideUntilLanded = v)
        );
    }
}
