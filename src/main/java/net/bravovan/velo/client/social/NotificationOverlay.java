package net.bravovan.velo.client.social;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Toasts in the top-right corner: friend and party news, clip saves, backups. Up to four show at
 * once, newest on top; each disappears after its time. A toast may be clicked (onClick) and may
 * carry two buttons (accept / decline, labelled with {@link Toast#labels}). May be called from
 * any thread.
 */
@Environment(EnvType.CLIENT)
public final class NotificationOverlay {
    private NotificationOverlay() {}

    /**
     * Sizes are in GUI pixels. A toast is 180 by 34, or 34 + 14 + 4 = 52 tall with buttons. Toasts
     * sit 4 apart and 4 from the screen edges.
     */
    private static final int MAX = 4, WIDTH = 180, HEIGHT = 34, BUTTONS = 14, GAP = 4;
    /**
     * Guarded by synchronizing on the list itself. Index 0 is the newest toast.
     */
    private static final List<Shown> SHOWN = new ArrayList<>();

    /** One notification; headUuid/name are the player it is about (both may be null). */
    @Environment(EnvType.CLIENT)
    public static final class Toast {
        final String headUuid, name, title, text;
        final long ms;
        final Runnable onClick, accept, decline;
        String acceptLabel = "Accept", declineLabel = "Decline";

        public Toast(String headUuid, String name, String title, String text, long ms,
                     Runnable onClick, Runnable accept, Runnable decline) {
            this.headUuid = headUuid;
            this.name = name;
            this.title = title;
            this.text = text;
            this.ms = ms;
            this.onClick = onClick;
            this.accept = accept;
            this.decline = decline;
        }

        /** Names the two buttons. */
        public Toast labels(String accept, String decline) {
            this.acceptLabel = accept;
            this.declineLabel = decline;
            return this;
        }
    }

    /**
     * until is the wall-clock millisecond after which the toast is dropped.
     */
    private record Shown(String key, Toast toast, long until) {}

    public static void show(Toast toast) {
        replaceKeyed(null, toast);
    }

    /** Shows a toast in place of the one shown under the same key (a null key never replaces). */
    public static void replaceKeyed(String key, Toast toast) {
        synchronized (SHOWN) {
            if (key != null) SHOWN.removeIf(s -> key.equals(s.key));
            // The newest toast goes first. Beyond MAX, the oldest ones are dropped at once rather
            // than when they expire.
            SHOWN.add(0, new Shown(key, toast, System.currentTimeMillis() + toast.ms));
            while (SHOWN.size() > MAX) SHOWN.remove(SHOWN.size() - 1);
        }
    }

    private static List<Shown> live() {
        long now = System.currentTimeMillis();
        synchronized (SHOWN) {
            // Expired toasts are removed only here, when drawing or handling a click. The copy
            // lets callers iterate without holding the lock.
            SHOWN.removeIf(s -> s.until < now);
            return List.copyOf(SHOWN);
        }
    }

    private static int height(Toast t) {
        return HEIGHT + (t.accept != null || t.decline != null ? BUTTONS + GAP : 0);
    }

    /** Draws the live toasts at the right edge of a screen {@code width} wide. */
    public static void render(class_332 ctx, int width) {
        class_327 font = class_310.method_1551().field_1772;
        int y = GAP;
        // On a screen 400 wide, the column starts at x = 400 - 180 - 4 = 216.
        int x = width - WIDTH - GAP;
        for (Shown s : live()) {
            Toast t = s.toast;
            int h = height(t);
            ctx.method_25294(x, y, x + WIDTH, y + h, 0xE0131318);
            ctx.method_25303(font, t.title == null ? "" : t.title, x + 6, y + 6, 0xFFFFFFFF);
            if (t.text != null) ctx.method_25303(font, t.text, x + 6, y + 19, 0xFFB3A8A9);
            if (t.accept != null || t.decline != null) {
                int by = y + HEIGHT;
                // Accept fills the left half and decline the right half, with a 4 pixel gap at the
                // middle (x+88 to x+92).
                ctx.method_25294(x + 6, by, x + WIDTH / 2 - 2, by + BUTTONS, 0xFF2E7D4F);
                ctx.method_25303(font, t.acceptLabel, x + 10, by + 3, 0xFFFFFFFF);
                ctx.method_25294(x + WIDTH / 2 + 2, by, x + WIDTH - 6, by + BUTTONS, 0xFF5A2A2E);
                ctx.method_25303(font, t.declineLabel, x + WIDTH / 2 + 6, by + 3, 0xFFFFFFFF);
            }
            y += h + GAP;
        }
    }

    /** A click at (mx, my) on a screen {@code width} wide; true when a toast took it. */
    public static boolean mouseClicked(double mx, double my, int width) {
        int y = GAP;
        int x = width - WIDTH - GAP;
        for (Shown s : live()) {
            Toast t = s.toast;
            int h = height(t);
            // The hit test repeats the layout of render, so the two must change together.
            if (mx >= x && mx < x + WIDTH && my >= y && my < y + h) {
                Runnable action = t.onClick;
                // A click in the button row picks accept or decline by which half it falls in.
                // Above the row, onClick runs. A null action still dismisses the toast.
                if (my >= y + HEIGHT) action = mx < x + WIDTH / 2.0 ? t.accept : t.decline;
                synchronized (SHOWN) {
                    SHOWN.remove(s);
                }
                // The action runs after removal and outside the lock.
                if (action != null) action.run();
                return true;
            }
            y += h + GAP;
        }
        return false;
    }
}
