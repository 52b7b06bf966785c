/*
 * Declares the client's feature modules as nested LegacyModule subclasses, each overriding some of
 * the tick, frame, render and onToggle hooks. Every render returns a {width, height} pair for the
 * area it drew, and TextModule routes single-line readouts through text() and the shared line()
 * helper. Several modules store a game option when they take effect and put it back on release or
 * when switched off, using -1 or a flag to mean nothing is stored. Zoom publishes its state
 * through a static flag that the static fov() reads while scanning Modules.all().
 */
package net.bravovan.legacy.feature;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_23708450;
import net.minecraft.unmapped.C_29058632;

/**
 * The legacy modules and HUD readouts.
 */
final class LegacyFeatures {
    /**
     * ARGB colours; the 0x90 alpha of PANEL makes the backdrop translucent.
     */
    static final int TEXT = 0xFFFFFFFF;
    static final int MUTED = 0xFFB4B4C0;
    static final int PANEL = 0x90101014;

    private LegacyFeatures() {}

    /** Draw one line of HUD text, optionally inside a padded panel; returns the drawn width. */
    static int line(Minecraft mc, String text, int x, int y, int color, boolean background) {
        // With a background the panel spans the text width plus 3 pixels of padding on each side
        // and 13 pixels in height, and the text is inset by 3. For text 40 wide that gives a 46×13
        // panel and a return of 46; without a background the return is just 40.
        C_23014920 tr = mc.f_21497584;
        int w = tr.m_09235706(text);
        if (background) {
            C_29058632.m_57734177(x, y, x + w + 6, y + 13, PANEL);
            tr.m_27673420(text, x + 3, y + 3, color);
            return w + 6;
        }
        tr.m_27673420(text, x, y, color);
        return w;
    }

    /** A HUD module that draws a single line of text, optionally on a panel. */
    abstract static class TextModule extends LegacyModule {
        /**
         * This value decides both whether line() draws a panel and which height render() reports.
         */
        final Setting.Toggle background = add(new Setting.Toggle("Background", true));

        TextModule(String id, String name, String description, float hx, float hy) {
            super(id, name, "HUD", description, true, false, hx, hy);
        }

        /** The line to draw, or null to draw nothing. */
        abstract String text(Minecraft mc, boolean preview);

        @Override
        public int[] render(Minecraft mc, int x, int y, boolean preview) {
            String t = text(mc, preview);
            // A null text yields a zero-size box, so nothing is drawn and no space is claimed.
            if (t == null) return new int[]{0, 0};
            int w = line(mc, t, x, y, TEXT, background.value);
            // The height is 13 to match line()'s panel or 9 for bare text.
            return new int[]{w, background.value ? 13 : 9};
        }
    }

    // --- 1. Toggle Sprint --------------------------------------------------

    /** Keeps the sprint key held down. */
    static final class ToggleSprint extends LegacyModule {
        private final Setting.Toggle showText = add(new Setting.Toggle("Show On HUD", true));

        ToggleSprint() {
            super("toggle-sprint", "Toggle Sprint",
                    "PvP", "Always sprint while you walk forward - no holding Ctrl.",
                    true, true, 0.005f, 0.94f);
        }

        @Override
        public void tick(Minecraft mc) {
            // Hold the sprint key while in game with no screen open.
            if (mc.f_28396371 == null || mc.f_70816363 != null) return;
            // The key is set pressed again on every tick while the checks pass, so the held state
            // is kept up rather than set once.
            C_23708450.m_57566831(mc.f_58088711.f_50204069.m_31350030(), true);
        }

        @Override protected void onToggle(boolean on) {
            // Releasing the key on disable stops it from staying held once tick no longer presses
            // it.
            if (!on) C_23708450.m_57566831(Minecraft.m_20213497().f_58088711.f_50204069.m_31350030(), false);
        }

        @Override
        public int[] render(Minecraft mc, int x, int y, boolean preview) {
            if (!showText.value) return new int[]{0, 0};
            // This readout is drawn muted and without a panel, and reports a height of 9.
            int w = line(mc, "[Sprinting (Toggled)]", x, y, MUTED, false);
            return new int[]{w, 9};
        }
    }

    // --- 2. Fullbright -----------------------------------------------------

    /** Maxes out gamma while on; restores the earlier value when turned off. */
    static final class Fullbright extends LegacyModule {
        /**
         * -1 means no gamma has been stored yet.
         */
        private float before = -1f;

        Fullbright() {
            super("fullbright", "Fullbright",
                    "Utility", "See in caves and at night without torches.",
                    false, false, 0f, 0f);
        }

        @Override
        protected void onToggle(boolean on) {
            Minecraft mc = Minecraft.m_20213497();
            if (on) {
                // Remember a sane gamma - not one an earlier "on" has already
                // forced to 100, or OFF could never restore day vision.
                if (mc.f_58088711.f_38408446 <= 1.0f) before = mc.f_58088711.f_38408446;
                mc.f_58088711.f_38408446 = 100f;
            } else {
                // If no gamma was ever stored, OFF falls back to 1.
                mc.f_58088711.f_38408446 = before >= 0 ? before : 1f;
            }
        }

        /**
         * Gamma is rewritten to 100 on every tick, so any other change to it is overwritten while
         * the module is on.
         */
        @Override public void tick(Minecraft mc) { mc.f_58088711.f_38408446 = 100f; }
    }

    // --- 3. Zoom -----------------------------------------------------------

    /** OptiFine-style zoom: hold C to narrow the FOV and (optionally) force a
     *  smooth camera. The key is polled through LWJGL (Keyboard.isKeyDown)
     *  and only counts while no screen is open. */
    static final class Zoom extends LegacyModule {
        final Setting.Slider factor = add(new Setting.Slider("Zoom Amount", 2, 10, 0.5, 4, "x"));
        final Setting.Toggle smooth = add(new Setting.Toggle("Smooth Camera", true));
        /**
         * Static so the static fov() can read it; fov() still requires an enabled Zoom instance as
         * well.
         */
        static boolean zooming;
        private boolean smoothBefore;

        Zoom() {
            super("zoom", "Zoom",
                    "Utility", "Hold C to zoom in, like OptiFine.",
                    false, true, 0f, 0f);
        }

        @Override
        public void frame(Minecraft mc) {
            // The work is edge-triggered: nothing happens unless the key state differs from
            // zooming. The smooth-camera field is stored on press and restored on release, and
            // only while the Smooth Camera toggle is on.
            boolean down = mc.f_70816363 == null
                    && org.lwjgl.input.Keyboard.isKeyDown(org.lwjgl.input.Keyboard.KEY_C);
            if (down == zooming) return;
            zooming = down;
            if (smooth.value) {
                if (down) { smoothBefore = mc.f_58088711.f_49392766; mc.f_58088711.f_49392766 = true; }
                else mc.f_58088711.f_49392766 = smoothBefore;
            }
        }

        @Override protected void onToggle(boolean on) {
            // Switching off mid-zoom clears the flag so fov() stops dividing, and restores the
            // stored camera setting.
            if (!on && zooming) {
                zooming = false;
                Minecraft.m_20213497().f_58088711.f_49392766 = smoothBefore;
            }
        }

        /** Divides the FOV by the zoom factor while an enabled Zoom is zooming. */
        static float fov(float fov) {
            // The first enabled Zoom found wins. For example, fov 70 with a factor of 4 returns
            // 17.5.
            for (LegacyModule m : Modules.all())
                if (m instanceof Zoom z && z.enabled && zooming)
                    return (float) (fov / z.factor.value);
            return fov;
        }
    }

    // --- 4. FPS ------------------------------------------------------------

    static final class FpsDisplay extends TextModule {
        /**
         * Unlike the other TextModules shown here, FPS and CPS start out enabled.
         */
        FpsDisplay() { super("fps", "FPS", "Your frames per second.", 0.005f, 0.01f); enabled = true;}
        @Override String text(Minecraft mc, boolean preview) {
            return Minecraft.m_10005242() + " FPS";
        }
    }

    // --- 5. CPS ------------------------------------------------------------

    /** Click counts over the last second, taken from press transitions on both buttons. */
    static final class CpsDisplay extends TextModule {
        /**
         * Each deque holds the times of presses from the last second, oldest first.
         */
        private final java.util.ArrayDeque<Long> left = new java.util.ArrayDeque<>();
        private final java.util.ArrayDeque<Long> right = new java.util.ArrayDeque<>();
        private boolean wasLeft, wasRight;

        CpsDisplay() { super("cps", "CPS", "Clicks per second (left | right).", 0.005f, 0.05f); enabled = true;}

        @Override
        public void frame(Minecraft mc) {
            long now = System.currentTimeMillis();
            boolean l = org.lwjgl.input.Mouse.isButtonDown(0) && mc.f_70816363 == null;
            boolean r = org.lwjgl.input.Mouse.isButtonDown(1) && mc.f_70816363 == null;
            // Only a transition from up to down adds an entry, so holding a button counts as one
            // click.
            if (l && !wasLeft) left.add(now);
            if (r && !wasRight) right.add(now);
            wasLeft = l; wasRight = r;
            while (!left.isEmpty() && now - left.peekFirst() > 1000) left.pollFirst();
            while (!right.isEmpty() && now - right.peekFirst() > 1000) right.pollFirst();
        }

        @Override String text(Minecraft mc, boolean preview) {
            // In preview with no left clicks recorded the left count shows the sample 9 while the
            // right count stays real, giving "9 | 0 CPS".
            return (preview && left.isEmpty() ? 9 : left.size()) + " | " + right.size() + " CPS";
        }
    }

    // --- 6. Keystrokes -----------------------------------------------------

    static final class Keystrokes extends LegacyModule {
        Keystrokes() {
            super("keystrokes", "Keystrokes",
                    "HUD", "W A S D, mouse buttons and space on screen.",
                    true, true, 0.005f, 0.12f);
        }

        /**
         * The label is centred using its measured width and a height of 8. For w = h = 22 and a
         * label 6 wide, it lands at x+8, y+7; a pressed key gets the fill and dark text, and the
         * last argument is !down.
         */
        private static void key(Minecraft mc, String label, int x, int y, int w, int h, boolean down) {
            C_29058632.m_57734177(x, y, x + w, y + h, down ? 0xC0FFFFFF : PANEL);
            C_23014920 tr = mc.f_21497584;
            tr.m_11445413(label, x + (w - tr.m_09235706(label)) / 2,
                    y + (h - 8) / 2, down ? 0xFF101014 : TEXT, !down);
        }

        @Override
        public int[] render(Minecraft mc, int x, int y, boolean preview) {
            // The layout is three 22-pixel columns with 2-pixel gaps, so the grid is 70 wide: W
            // sits above S, A and D flank S, and a mouse row and a bar follow.
            int s = 22, g = 2;
            key(mc, "W", x + s + g, y, s, s, mc.f_58088711.f_15607202.m_70603120());
            key(mc, "A", x, y + s + g, s, s, mc.f_58088711.f_20678369.m_70603120());
            key(mc, "S", x + s + g, y + s + g, s, s, mc.f_58088711.f_46759128.m_70603120());
            key(mc, "D", x + 2 * (s + g), y + s + g, s, s, mc.f_58088711.f_25268871.m_70603120());
            // half = (66 + 4 − 2) / 2 = 34, so LMB is 34 wide and RMB starts at x+36 and is 70 −
            // 34 − 2 = 34 wide, filling the row exactly.
            int half = (3 * s + 2 * g - g) / 2;
            key(mc, "LMB", x, y + 2 * (s + g), half, s - 4, mc.f_58088711.f_16700522.m_70603120());
            key(mc, "RMB", x + half + g, y + 2 * (s + g), 3 * s + 2 * g - half - g, s - 4,
                    mc.f_58088711.f_49149367.m_70603120());
            // The bar runs from y+68 to y+74 across the full 70-pixel width, directly below the
            // 18-tall mouse row.
            C_29058632.m_57734177(x, y + 3 * (s + g) - 4, x + 3 * s + 2 * g, y + 3 * (s + g) + 6 - 4,
                    mc.f_58088711.f_94470987.m_70603120() ? 0xC0FFFFFF : PANEL);
            // The 74-pixel height equals the bar's bottom edge: 3·(22+2)+2.
            return new int[]{3 * s + 2 * g, 3 * (s + g) + 2};
        }
    }

    // --- 7. Coordinates ----------------------------------------------------

    static final class Coordinates extends TextModule {
        private final Setting.Toggle facing = add(new Setting.Toggle("Show Direction", true));

        Coordinates() { super("coordinates", "Coordinates", "Where you are (X Y Z) and which way you face.", 0.005f, 0.30f); }

        @Override String text(Minecraft mc, boolean preview) {
            // Without f_28396371, the preview shows sample text and live rendering draws nothing.
            if (mc.f_28396371 == null) return preview ? "XYZ 120 64 -340  N" : null;
            // Flooring before the int cast keeps negative positions on the correct block, so −0.5
            // shows −1 rather than 0.
            String t = "XYZ " + (int) Math.floor(mc.f_28396371.f_78826675) + " "
                    + (int) Math.floor(mc.f_28396371.f_31030949) + " "
                    + (int) Math.floor(mc.f_28396371.f_97691941);
            if (facing.value) {
                // Normalises into [0, 360) even for negative input; for example −90 becomes 270.
                float yaw = ((mc.f_28396371.f_80130373 % 360f) + 360f) % 360f;
                String[] names = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
                // Dividing by 45 rounds to one of eight sectors, and %8 folds 360 back onto index
                // 0. So 270 gives index 6 ("E") and 350 rounds to 8, which gives "S".
                t += "  " + names[Math.round(yaw / 45f) % 8];
            }
            return t;
        }
    }

    // --- 8. Ping -----------------------------------------------------------

    static final class PingDisplay extends TextModule {
        PingDisplay() { super("ping", "Ping", "Your connection's delay to the server.", 0.005f, 0.09f); }
        @Override String text(Minecraft mc, boolean preview) {
            // The preview sample is used only when there is no live data at all.
            if (mc.f_28396371 == null || mc.m_55181026() == null)
                return preview ? "42 ms" : null;
            net.minecraft.unmapped.C_97147141 info =
                    mc.m_55181026().m_00890679(mc.f_28396371.m_90846921());
            // A missing entry for m_90846921() draws nothing, even in preview.
            return info == null ? null : info.m_77971615() + " ms";
        }
    }

    // --- 9. Clock ----------------------------------------------------------

    static final class Clock extends TextModule {
        /**
         * HH gives a 24-hour clock in the JVM's default time zone.
         */
        private static final java.time.format.DateTimeFormatter FORMAT =
                java.time.format.DateTimeFormatter.ofPattern("HH:mm");
        Clock() { super("clock", "Clock", "The real time.", 0.94f, 0.94f); }
        @Override String text(Minecraft mc, boolean preview) {
            return java.time.LocalTime.now().format(FORMAT);
        }
    }

    // --- 10. Reach Display -------------------------------------------------

    /** Distance to the crosshair hit at the moment of the last left click.
     *  The mouse button transition is the trigger, the game's own crosshair
     *  hit supplies the point. Shown for four seconds. */
    static final class ReachDisplay extends TextModule {
        /**
         * -1 means no hit has been recorded yet.
         */
        private double last = -1;
        private long at;
        private boolean wasDown;

        ReachDisplay() { super("reach-display", "Reach Display",
                "How far away your last hit landed (blocks).", 0.005f, 0.34f); }

        @Override
        public void frame(Minecraft mc) {
            boolean down = org.lwjgl.input.Mouse.isButtonDown(0) && mc.f_70816363 == null;
            // A reading is taken only on the frame the button goes down, and only when every one
            // of the f_81460813 checks passes. Other clicks leave the previous reading in place.
            if (down && !wasDown && mc.f_28396371 != null && mc.f_81460813 != null
                    && mc.f_81460813.f_92820457 == net.minecraft.unmapped.C_24654288.C_25850426.f_19478796
                    && mc.f_81460813.f_94083482 != null) {
                // The value is the distance from m_53162711(1.0f) to the point f_94083482.
                last = mc.f_28396371.m_53162711(1.0f).m_74339345(mc.f_81460813.f_94083482);
                at = System.currentTimeMillis();
            }
            wasDown = down;
        }

        @Override String text(Minecraft mc, boolean preview) {
            // Readings expire 4000 ms after the click; after that the module shows the preview
            // sample or nothing.
            if (last < 0 || System.currentTimeMillis() - at > 4000)
                return preview ? "2.87 blocks" : null;
            // Locale.ROOT keeps the decimal point a '.' whatever the user's locale, so 2.871 shows
            // as "2.87 blocks".
            return String.format(java.util.Locale.ROOT, "%.2f blocks", last);
        }
    }

    // --- 11. Armor Status --------------------------------------------------

    static final class ArmorStatus extends LegacyModule {
        private final Setting.Toggle showDurability = add(new Setting.Toggle("Show Durability", true));

        ArmorStatus() {
            super("armor-status", "Armor Status", "HUD",
                    "Your armour and held item with durability.",
                    true, true, 0.005f, 0.42f);
        }

        @Override
        public int[] render(Minecraft mc, int x, int y, boolean preview) {
            // Without f_28396371 it reserves a 60 by 68 (4·17) box and draws nothing.
            if (mc.f_28396371 == null) return new int[]{60, 4 * 17};
            java.util.List<net.minecraft.unmapped.C_88708284> items = new java.util.ArrayList<>();
            // Empty slots are skipped, so later rows move up and leave no gaps.
            for (int i = 3; i >= 0; i--) { // helmet first
                net.minecraft.unmapped.C_88708284 s = mc.f_28396371.f_29439708.f_52412003[i];
                if (s != null) items.add(s);
            }
            net.minecraft.unmapped.C_88708284 held = mc.f_28396371.f_29439708.m_27760697();
            if (held != null) items.add(held);
            int w = 18;
            // These calls wrap the icon loop and are closed in reverse order after it; the
            // durability text is drawn after that closing.
            net.minecraft.unmapped.C_37925375.m_55305366();
            net.minecraft.unmapped.C_14999373.m_28358909();
            for (int i = 0; i < items.size(); i++) {
                net.minecraft.unmapped.C_88708284 s = items.get(i);
                int iy = y + i * 17;
                mc.m_84598725().m_28591838(s, x, iy);
                mc.m_84598725().m_69117106(mc.f_21497584, s, x, iy, null);
            }
            net.minecraft.unmapped.C_14999373.m_94129982();
            net.minecraft.unmapped.C_37925375.m_23590488();
            for (int i = 0; i < items.size(); i++) {
                net.minecraft.unmapped.C_88708284 s = items.get(i);
                // The m_74550539() > 0 guard keeps the ratio below from dividing by zero.
                if (showDurability.value && s.m_47232453() && s.m_74550539() > 0) {
                    // The remaining amount picks one of three colours by band. For example, 15
                    // left out of 100 gives f = 0.15, which is under 0.2 and uses the last colour.
                    int left = s.m_74550539() - s.m_30227787();
                    float f = (float) left / s.m_74550539();
                    int color = f > 0.5f ? 0xFF6FE39A : f > 0.2f ? 0xFFFFD56A : 0xFFFF6A6A;
                    String t = String.valueOf(left);
                    mc.f_21497584.m_27673420(t, x + 19, y + i * 17 + 5, color);
                    // The width grows to fit the text drawn at x+19, with the 18-pixel icon column
                    // as the minimum.
                    w = Math.max(w, 20 + mc.f_21497584.m_09235706(t));
                }
            }
            // The height is at least one 17-pixel row even with no items.
            return new int[]{w, Math.max(17, items.size() * 17)};
        }
    }

    // --- 12. Potion Status -------------------------------------------------

    static final class PotionStatus extends LegacyModule {
        PotionStatus() {
            super("potion-status", "Potion Status", "HUD",
                    "Active potion effects and how long they last.",
                    true, true, 0.005f, 0.60f);
        }

        @Override
        public int[] render(Minecraft mc, int x, int y, boolean preview) {
            java.util.List<String> lines = new java.util.ArrayList<>();
            if (mc.f_28396371 != null)
                for (net.minecraft.unmapped.C_30281404 e : mc.f_28396371.m_90679760()) {
                    // The effect's m_18765928() indexes a static array, and null slots are
                    // skipped.
                    net.minecraft.unmapped.C_26934808 type = net.minecraft.unmapped.C_26934808.f_21633586[e.m_18765928()];
                    if (type == null) continue;
                    String name = net.minecraft.unmapped.C_38554624.m_54126296(type.m_14916878());
                    // A nonzero m_93377630() is shown plus one, so 1 appears as " 2" and 0 adds
                    // nothing.
                    if (e.m_93377630() > 0) name += " " + (e.m_93377630() + 1);
                    lines.add(name + "  \u00a77" + net.minecraft.unmapped.C_26934808.m_87033912(e));
                }
            // Sample lines appear only in preview and only when there are no real effects.
            if (lines.isEmpty() && preview) {
                lines.add("Speed 2  \u00a771:30");
                lines.add("Strength  \u00a770:45");
            }
            int w = 0;
            for (int i = 0; i < lines.size(); i++)
                w = Math.max(w, line(mc, lines.get(i), x, y + i * 11, TEXT, false));
            // Lines are 11 pixels apart, and the box is at least 10 wide and 9 tall.
            return new int[]{Math.max(w, 10), Math.max(9, lines.size() * 11)};
        }
    }

    // --- Dynamic FPS -------------------------------------------------------

    /** Lowers the frame cap while the game is tabbed out and restores it on
     *  focus. */
    static final class DynamicFps extends LegacyModule {
        private final Setting.Slider unfocused = add(new Setting.Slider(
                "FPS When Tabbed Out", 5, 60, 5, 15, " fps"));
        /**
         * -1 means the cap has not been lowered, so there is nothing to restore.
         */
        private int before = -1;

        DynamicFps() {
            super("dynamic-fps", "Dynamic FPS", "Performance",
                    "Caps the frame rate while the game is in the background - "
                    + "cooler PC, more FPS for other apps.",
                    false, true, 0f, 0f);
        }

        @Override
        public void tick(Minecraft mc) {
            boolean background = !mc.f_92501186;
            // Storing only while before < 0 means the cap is saved once, on entering the
            // background, and is never overwritten with the lowered value. The slider value is
            // truncated to an int.
            if (background && before < 0) {
                before = mc.f_58088711.f_35709851;
                mc.f_58088711.f_35709851 = (int) unfocused.value;
            } else if (!background && before >= 0) {
                mc.f_58088711.f_35709851 = before;
                before = -1;
            }
        }

        @Override protected void onToggle(boolean on) {
            // Switching off while in the background restores the stored cap, because tick would
            // otherwise never see focus return.
            if (!on && before >= 0) {
                Minecraft.m_20213497().f_58088711.f_35709851 = before;
                before = -1;
            }
        }
    }

    // --- FPS Boost ---------------------------------------------------------

    /** Applies the video settings that buy the most FPS in PvP in one toggle:
     *  Fast graphics, no clouds, no entity shadows, VBOs on, smooth lighting
     *  at its cheapest. OFF restores nothing; the settings stay put. */
    static final class FpsBoost extends LegacyModule {
        FpsBoost() {
            super("fps-boost", "FPS Boost", "Performance",
                    "Turns on the video settings that cost the most FPS in PvP: "
                    + "fast graphics, no clouds, no entity shadows, VBOs on, "
                    + "smooth lighting low.",
                    false, false, 0f, 0f);
        }

        @Override protected void onToggle(boolean on) {
            // Turning the module off returns early and leaves every setting as it was.
            if (!on) return;
            Minecraft mc = Minecraft.m_20213497();
            mc.f_58088711.f_76039125 = false;     // fancyGraphics
            mc.f_58088711.f_03019041 = 0;    // clouds
            mc.f_58088711.f_53941007 = false; // entity shadows
            mc.f_58088711.f_95039331 = true;     // vbo
            mc.f_58088711.f_27112824 = 1;       // ambient occlusion: minimum
            mc.f_58088711.m_18664673();
            if (mc.f_48619021 != null) mc.f_48619021.m_12518137(); // re-bake static GL lists
        }
    }
}
