/*
 * Recolors the hurt flash per target class by painting colored rows into an overlay texture and
 * telling render code which row and armor tint to use. Color and strength edits mark the module
 * dirty, and tickAll turns them into ARGB and paints them, clearing dirty only once painting
 * succeeds. Render-side callers use the static rowFor, armorTint, multiply and withRow helpers,
 * which read the last constructed instance; rowFor and armorTint return -1 when the vanilla path
 * should be kept. Disabling restores the texture only if this module painted it.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.pvp.HitColorTexture;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Recolors the hurt flash for chosen target classes and optionally tints armor
 * and trims too.
 */
@Environment(EnvType.CLIENT)
public final class HitColorModule extends AbstractModule implements Configurable {

    /**
     * These indices address enabled, colors, strength and ROWS alike.
     */
    public static final int SELF = 0;
    public static final int PLAYER = 1;
    public static final int HOSTILE = 2;
    public static final int PASSIVE = 3;
    // Overlay texture row per category: self, player, hostile, passive.
    private static final int[] ROWS = {0, 1, 2, 4};

    /**
     * Set by the constructor so the static helpers can reach the settings; a later construction
     * replaces it.
     */
    private static HitColorModule instance;

    /** Per class: enabled / color (0xRRGGBB) / strength (percent). */
    private final boolean[] enabled = {true, true, true, true};
    private final int[] colors = {0xFF0000, 0xFF2A2A, 0xFF0000, 0xFF0000};
    private final double[] strength = {30, 40, 30, 30};
    private boolean tintArmor = true;

    /**
     * Starts true so the first tick after enabling paints; cleared only by a successful paint.
     */
    private boolean dirty = true;
    /**
     * Records whether the texture holds our rows, so disabling restores only what was painted.
     */
    private boolean painted;

    public HitColorModule() {
        super("hit-color", "Hit Color",
                "Pick the hurt flash color and strength for players, mobs and yourself - "
                        + "and tint armor and trims too.",
                ModuleCategory.PVP, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    @Override
    public void onEnable() { dirty = true; }

    @Override
    public void onDisable() {
        // If restore fails, painted stays true and the next disable tries again.
        if (painted && HitColorTexture.restore()) painted = false;
    }

    /** Repaints the overlay rows when the settings changed. */
    public static void tickAll() {
        HitColorModule m = instance;
        if (m == null || !m.isEnabled() || !m.dirty) return;
        int[] argb = new int[4];
        for (int i = 0; i < 4; i++) {
            // Strength is a percent mapped onto alpha: 30 gives round(76.5) = 77, or 0x4D.
            int alpha = (int) Math.round(m.strength[i] / 100.0 * 255.0);
            argb[i] = (alpha << 24) | (m.colors[i] & 0xFFFFFF);
        }
        // Values are passed in category order, so argb[i] lands in row ROWS[i]; if paint fails,
        // dirty stays set and the next tick retries.
        if (HitColorTexture.paint(new int[] {ROWS[0], ROWS[1], ROWS[2], ROWS[3]}, argb)) {
            m.dirty = false;
            m.painted = true;
        }
    }

    /** The recolored overlay row for a class, or -1 to use the untouched path. */
    public static int rowFor(int category) {
        HitColorModule m = instance;
        // No instance, module off, a negative category or that class's toggle being off each
        // yields -1.
        return (m == null || !m.isEnabled() || category < 0 || !m.enabled[category])
                ? -1 : ROWS[category];
    }

    /** Multiplier tint for armor/trim hurt flashes, or -1 for vanilla white. */
    public static int armorTint(int category) {
        HitColorModule m = instance;
        if (m == null || !m.isEnabled() || !m.tintArmor || category < 0 || !m.enabled[category]) return -1;
        // Blends the flash color into white by the boosted strength.
        double s = Math.min(1.0, m.strength[category] / 100.0 * 1.8);
        int c = m.colors[category];
        int r = (int) Math.round(255 * (1 - s) + ((c >> 16) & 0xFF) * s);
        int g = (int) Math.round(255 * (1 - s) + ((c >> 8) & 0xFF) * s);
        int b = (int) Math.round(255 * (1 - s) + (c & 0xFF) * s);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** argb * argb, byte-wise. */
    public static int multiply(int a, int b) {
        // Each channel is scaled by the other over 255, so 0xFF leaves a value unchanged and 0x80
        // roughly halves it, with integer truncation; >>> keeps alpha unsigned.
        int alpha = ((a >>> 24) * (b >>> 24)) / 255;
        int r = (((a >> 16) & 0xFF) * ((b >> 16) & 0xFF)) / 255;
        int g = (((a >> 8) & 0xFF) * ((b >> 8) & 0xFF)) / 255;
        int bl = ((a & 0xFF) * (b & 0xFF)) / 255;
        return (alpha << 24) | (r << 16) | (g << 8) | bl;
    }

    /** Swaps the hurt-flash row inside a packed overlay coordinate. */
    public static int withRow(int packedOverlay, int row) {
        // Keeps the low 16 bits and puts the row above them: 0x000A0003 with row 4 becomes
        // 0x00040003.
        return (packedOverlay & 0xFFFF) | (row << 16);
    }

    private void section(List<ConfigField> fields, String title, int category) {
        fields.add(new ConfigField.HeaderField(title));
        // The toggle needs no repaint because rowFor and armorTint read it directly.
        fields.add(new ConfigField.ToggleField("Custom Color", () -> enabled[category],
                v -> enabled[category] = v));
        // The color is stored without alpha and the getter adds full alpha back for the picker; a
        // change sets dirty so tickAll repaints.
        fields.add(new ConfigField.ColorField("Color", () -> 0xFF000000 | colors[category],
                v -> { colors[category] = v & 0xFFFFFF; dirty = true; }, false));
        // Strength rounds to whole percents from 5 to 90, and 30 is labeled as vanilla.
        fields.add(new ConfigField.SliderField("Strength", 5, 90, () -> strength[category],
                v -> { strength[category] = Math.round(v); dirty = true; },
                v -> Math.round(v) + "%" + (Math.round(v) == 30 ? " (vanilla)" : "")));
    }

    @Override
    public List<ConfigField> configFields() {
        List<ConfigField> fields = new ArrayList<>();
        section(fields, "Other Players", PLAYER);
        section(fields, "Hostile Mobs", HOSTILE);
        section(fields, "Passive Mobs", PASSIVE);
        section(fields, "Yourself (Third Person)", SELF);
        fields.add(new ConfigField.HeaderField("Armor"));
        fields.add(new ConfigField.ToggleField("Tint Armor & Trims Too", () -> tintArmor, v -> tintArmor = v));
        return fields;
    }
}
