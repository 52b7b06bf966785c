package net.bravovan.legacy.feature;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;

/** The 1.8.9 modules that are really about fighting — freelook and 1.7 hit feel. */
public final class PvpFeatures {
    private PvpFeatures() {}

    /**
     * Freelook — hold Left Alt to look around your player without turning the body.
     *
     * <p>While active, the camera is put into third person and the raw mouse
     * movement is meant to be fed into a free angle ({@link #turn}) instead of the
     * player's own look; {@link #yaw}/{@link #pitch} hold that angle.</p>
     */
    public static final class Freelook extends LegacyModule {
        /**
         * The latest constructed instance; the static turn reads its invert toggle.
         */
        static Freelook instance;
        final Setting.Toggle toggleMode = add(new Setting.Toggle("Toggle Instead Of Hold", false));
        final Setting.Toggle invert = add(new Setting.Toggle("Invert Up/Down", false));

        /** True while the free look is on. */
        public static boolean active;
        /** The free-look camera's absolute angles (degrees), valid while {@link #active}. */
        public static float yaw, pitch;
        private int perspectiveBefore;
        private boolean keyWas;

        Freelook() { super("freelook", "Freelook", "PvP",
                "Hold Left Alt to look around your player without turning.", false, false, 0, 0);
            instance = this; }

        @Override
        public void tick(Minecraft mc) {
            // Only counts the key when no screen is open and a player exists, so typing in chat
            // never triggers it.
            boolean down = mc.f_70816363 == null && mc.f_28396371 != null
                    && Keyboard.isKeyDown(Keyboard.KEY_LMENU);
            // In toggle mode only the press edge (down now, up last tick) flips the state; holding
            // does nothing more.
            boolean want = toggleMode.value ? (active ^ (down && !keyWas)) : down;
            // Must be updated every tick, even with no change, or a held key would register as new
            // presses.
            keyWas = down;
            if (want != active) set(mc, want);
        }

        private void set(Minecraft mc, boolean on) {
            // The old perspective is saved only when turning on, so turning off restores the view
            // the player had.
            if (on && mc.f_28396371 != null) {
                yaw = mc.f_28396371.f_80130373;
                pitch = mc.f_28396371.f_03549461;
                perspectiveBefore = mc.f_58088711.f_33865429;
                mc.f_58088711.f_33865429 = 1;   // back view — the point of free look
                active = true;
            } else if (!on && active) {
                active = false;
                mc.f_58088711.f_33865429 = perspectiveBefore;
            }
        }

        /**
         * Switching the module off mid-look restores the camera, because tick stops once it is
         * disabled.
         */
        @Override protected void onToggle(boolean on) { if (!on) set(Minecraft.m_20213497(), false); }

        /** Feed the raw mouse into the free camera instead of the player's real look. */
        public static void turn(float dx, float dy) {
            // Mouse deltas are scaled by 0.15 degrees per unit; yaw is left unbounded.
            yaw += dx * 0.15f;
            pitch += (instance != null && instance.invert.value ? dy : -dy) * 0.15f;
            // Pitch is clamped to straight up or down, -90 to 90 degrees.
            pitch = Math.max(-90f, Math.min(90f, pitch));
        }
    }

    /**
     * Hit Color — lets the player pick the colour and strength of the flash shown
     * when something is hit; exposed through {@link #color()}.
     */
    public static final class HitColor extends LegacyModule {
        static HitColor instance;
        /**
         * Defaults give a red flash at 30% strength.
         */
        final Setting.Slider red = add(new Setting.Slider("Red", 0, 255, 1, 255, ""));
        final Setting.Slider green = add(new Setting.Slider("Green", 0, 255, 1, 0, ""));
        final Setting.Slider blue = add(new Setting.Slider("Blue", 0, 255, 1, 0, ""));
        final Setting.Slider strength = add(new Setting.Slider("Strength", 0, 100, 5, 30, "%"));
        /** Also tint worn armour on a hit. */
        final Setting.Toggle armor = add(new Setting.Toggle("Color Armor Too (1.7)", true));

        HitColor() { super("hit-color", "Hit Color", "PvP",
                "Pick the colour and strength of the flash when something is hit.", false, false, 0, 0);
            instance = this; }

        /** {r,g,b,a} 0..1 for the flash, or null when it is off. */
        public static float[] color() {
            HitColor m = instance;
            if (m == null || !m.enabled) return null;
            // Example: red 255 and strength 30 give {1, 0, 0, 0.3}.
            return new float[] { (float) m.red.value / 255f, (float) m.green.value / 255f,
                    (float) m.blue.value / 255f, (float) m.strength.value / 100f };
        }

        /** Whether worn armour should get the hit-colour dip too — the tint's own armour
         *  flag, or 1.7 Animations' (one "armour takes a hit" effect, two ways on). */
        public static boolean tintArmor() {
            HitColor m = instance;
            // True if either the enabled Hit Color armour toggle or the 1.7 Animations armour
            // toggle asks for it.
            return m != null && m.enabled && m.armor.value
                    || PvpFeatures.OldAnimations.on(PvpFeatures.OldAnimations.instance == null ? null
                            : PvpFeatures.OldAnimations.instance.armor);
        }
    }

    /**
     * 1.7 Animations — swinging while blocking (block-hitting) and armour flashing
     * red on hits, as in 1.7.
     */
    public static final class OldAnimations extends LegacyModule {
        static OldAnimations instance;
        final Setting.Toggle blockHit = add(new Setting.Toggle("Block-Hitting", true));
        final Setting.Toggle armor = add(new Setting.Toggle("Red Armor On Hit", true));
        public static float tickDelta;

        OldAnimations() { super("old-animations", "1.7 Animations", "PvP",
                "The 1.7 feel: swing while blocking (block-hitting) and armour flashing red on hits.", false, false,
                0, 0);
            instance = this; }

        /** True when the module is on AND the given toggle is set. */
        static boolean on(Setting.Toggle t) {
            // Null-safe, so callers may pass the setting of an instance that may not exist.
            return instance != null && instance.enabled && t != null && t.value;
        }

        /** Whether a click should swing without cancelling the held block (1.7 feel). */
        public static boolean blockHit() { return on(instance == null ? null : instance.blockHit); }

        /** With block-hitting on and no screen open: while the player's m_91163182()
         *  count is positive and the settings key binding is held, restart the arm
         *  swing whenever it is idle or past its early frames. */
        @Override
        public void tick(Minecraft mc) {
            if (!blockHit.value || mc.f_28396371 == null || mc.f_70816363 != null) return;
            if (mc.f_28396371.m_91163182() > 0 && mc.f_58088711.f_16700522.m_70603120()) {
                // The swing is restarted only when idle or at counter 3 or more, so the first
                // frames of a running swing are not cut.
                if (!mc.f_28396371.f_02492148 || mc.f_28396371.f_06061990 >= 3 || mc.f_28396371.f_06061990 < 0) {
                    // The counter is reset to -1, so the next increment starts the swing from 0.
                    mc.f_28396371.f_06061990 = -1;
                    mc.f_28396371.f_02492148 = true;
                }
            }
        }
    }
}
