package net.bravovan.velo.dev.tweaks;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Recolours the enchanted glint on items and armor to a solid color or a rainbow.
 *
 * Approach: rather than touching render pipelines, the glint textures themselves are swapped
 * for a copy tinted to the chosen color, so recolouring the texture recolours the glint.
 *
 * Cosmetic only — it changes how the glint looks on your own screen, never who can see what.
 */
@Environment(EnvType.CLIENT)
public final class GlintColorizerModule extends AbstractModule implements Configurable {

    private static final class_2960 ITEM_GLINT =
            class_2960.method_60655("minecraft", "textures/misc/enchanted_glint_item.png");
    private static final class_2960 ARMOR_GLINT =
            class_2960.method_60655("minecraft", "textures/misc/enchanted_glint_armor.png");
    private static final List<String> MODES = List.of("Color", "Rainbow");

    private String mode = "Color";
    private int itemColor = 0xFF49C6FF;
    private boolean armorSameColor = true;
    private int armorColor = 0xFFFF5FD2;         // default armor colour; only used when not following the item
    private double rainbowSpeed = 1.0;
    private double strength = 1.0;               // scales glint intensity: >1 brighter, <1 subtler

    private final Tinted item = new Tinted(ITEM_GLINT);
    private final Tinted armor = new Tinted(ARMOR_GLINT);
    private String painted = "";
    private int tick;

    public GlintColorizerModule() {
        super("glint-colorizer", "Glint Colorizer",
                "Gives the enchantment glint on your items and armor any color you like - or a rainbow.",
                ModuleCategory.RENDERING, SafetyTag.COSMETIC_ONLY, false);
        ClientTickEvents.END_CLIENT_TICK.register(c -> update());
    }

    /** Re-tints the glint textures whenever the settings change (or every other tick, for the rainbow). */
    private void update() {
        class_310 mc = class_310.method_1551();
        // Both the texture manager and the resource manager are needed; before they exist there is
        // no glint to read or replace, so the tick does nothing.
        if (mc.method_1531() == null || mc.method_1478() == null) return; // no textures to splice before the pack loads
        if (!isEnabled()) {
            // Turning the module off hands both textures back once; the empty painted string marks
            // that nothing of ours is installed, so later off-ticks skip this.
            if (!painted.isEmpty()) { item.restore(); armor.restore(); painted = ""; }
            return;
        }
        tick++;
        boolean rainbow = mode.equals("Rainbow");
        // Every colour setting is folded into one key, so any change re-paints; rainbowSpeed is
        // left out because the rainbow re-paints every other tick regardless.
        String settings = mode + itemColor + armorSameColor + armorColor + strength;
        boolean lost = !item.installed() || !armor.installed(); // a reload or rejoin resets our textures to vanilla
        // Solid colour paints once per settings change, plus again after a reload drops our
        // textures.
        if (!rainbow && settings.equals(painted) && !lost) return;
        // The rainbow re-paints only on even ticks, halving the per-pixel upload work.
        if (rainbow && !lost && settings.equals(painted) && (tick % 2) != 0) return;
        // Hue cycles through 0..1: at speed 1.0 that is 0.12 per second, about 8.3 seconds per
        // full turn. The modulo on the clock keeps the double small before scaling.
        float hue = rainbow
                ? (float) ((System.currentTimeMillis() % 100000L) / 1000.0 * 0.12 * rainbowSpeed % 1.0) : 0f;
        // the armor glint's rainbow runs a little ahead of the item's in hue
        item.paint(rainbow, itemColor, hue, (float) strength);
        // Hue may exceed 1 here; hsv wraps it back into range.
        armor.paint(rainbow, armorSameColor ? itemColor : armorColor, hue + 0.08f, (float) strength);
        painted = settings;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Mode", MODES, () -> mode, v -> mode = v),
                new ConfigField.ColorField("Glint Color", () -> itemColor, v -> itemColor = v, false),
                new ConfigField.ToggleField("Armor Uses The Same Color",
                        () -> armorSameColor, v -> armorSameColor = v),
                new ConfigField.ColorField("Armor Glint Color", () -> armorColor, v -> armorColor = v, false),
                new ConfigField.SliderField("Rainbow Speed", 0.2, 4.0, () -> rainbowSpeed,
                        v -> rainbowSpeed = Math.round(v * 10) / 10.0, v -> String.format("%.1fx", v)),
                new ConfigField.SliderField("Strength", 0.3, 2.0, () -> strength,
                        v -> strength = Math.round(v * 10) / 10.0, v -> Math.round(v * 100) + "%"));
    }

    /** One glint texture plus the recipe (source swirl + live tint) to keep re-painting it. */
    @Environment(EnvType.CLIENT)
    private static final class Tinted {
        private final class_2960 id;
        private int[] source;
        private int width, height;
        private class_1043 texture;
        private class_1011 image;

        Tinted(class_2960 id) { this.id = id; }

        /** True while OUR texture still holds the glint (a rejoin or reload swaps in the vanilla one). */
        boolean installed() {
            // Compares by identity against what the texture manager holds now, so a replacement
            // vanilla texture counts as not installed.
            return texture != null
                    && class_310.method_1551().method_1531().method_4619(id) == texture;
        }

        /** Recolours the swirl to the chosen colour/hue and re-uploads it. */
        void paint(boolean rainbow, int color, float hue, float strength) {
            try {
                // Dropping the stale reference first forces a fresh read of the source swirl, so
                // the colours follow the active resource pack.
                if (!installed()) { texture = null; if (!load()) return; } // vanilla returned or load missed
                float baseR = ((color >> 16) & 0xFF) / 255f;
                float baseG = ((color >> 8) & 0xFF) / 255f;
                float baseB = (color & 0xFF) / 255f;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int argb = source[y * width + x];
                        int a = (argb >> 24) & 0xFF;
                        // Weighted greyscale of the original pixel; its brightness shapes the
                        // swirl and the chosen colour supplies the hue.
                        float lum = ((argb >> 16) & 0xFF) * 0.3f + ((argb >> 8) & 0xFF) * 0.59f + (argb & 0xFF) * 0.11f;
                        // The 1.6 boost makes a mid-grey source pixel (lum 128) come out near 0.8
                        // at strength 1; the clamp stops channels from passing 255 at higher
                        // strengths.
                        lum = Math.min(1f, (lum / 255f) * 1.6f * strength); // strength scales the glow brightness
                        float r = baseR, g = baseG, b = baseB;
                        if (rainbow) {
                            // Hue also shifts with x by up to half a turn across the width, so a
                            // single frame shows a band of the spectrum and not one flat colour.
                            int rgb = hsv(hue + (x / (float) width) * 0.5f, 0.75f); // swirl + spectrum
                            r = ((rgb >> 16) & 0xFF) / 255f;
                            g = ((rgb >> 8) & 0xFF) / 255f;
                            b = (rgb & 0xFF) / 255f;
                        }
                        // Alpha is copied unchanged from the source, so the swirl's transparency
                        // pattern is kept exactly.
                        int out = (a << 24)
                                | (Math.round(r * lum * 255) << 16)
                                | (Math.round(g * lum * 255) << 8)
                                | Math.round(b * lum * 255);
                        image.method_61941(x, y, out);
                    }
                }
                // Re-uploads the edited image to the GPU; without this the pixel writes would
                // never show.
                texture.method_4524();
            } catch (Exception | LinkageError ignored) {
                /* recolouring is cosmetic - a bad frame keeps the previous paint, never crashes */ }
        }

        private static int hsv(float hue, float sat) {
            // Keeps only the fractional part, so negative or above-1 hues wrap; 1.08 becomes 0.08.
            float h = hue - (float) Math.floor(hue);
            // Picks one of six hue sectors, where f is the position inside it; case 5 falls to the
            // default.
            int i = (int) (h * 6);
            float f = h * 6 - i;
            float p = 1 - sat, q = 1 - sat * f, t = 1 - sat * (1 - f);
            float r, g, b;
            switch (i) {
                case 0 -> { r = 1; g = t; b = p; }
                case 1 -> { r = q; g = 1; b = p; }
                case 2 -> { r = p; g = 1; b = t; }
                case 3 -> { r = p; g = q; b = 1; }
                case 4 -> { r = t; g = p; b = 1; }
                default -> { r = 1; g = p; b = q; }
            }
            return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
        }

        /** Reads the glint swirl and uploads our recoloured copy over the vanilla texture. */
        private boolean load() throws Exception {
            class_310 mc = class_310.method_1551();
            Optional<class_3298> res = mc.method_1478().method_14486(id);
            if (res.isEmpty()) return false;
            class_1011 original;
            try (InputStream in = res.get().method_14482()) {
                original = class_1011.method_4309(in);
            }
            width = original.method_4307();
            height = original.method_4323();
            // The untouched source is kept apart from the image, because the image is overwritten
            // on every paint and each repaint must start from the original.
            source = new int[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) source[y * width + x] = original.method_61940(x, y);
            // The decoded image becomes the texture's pixel buffer, so paint writes straight into
            // what gets uploaded.
            image = original; // reuse as our working buffer
            texture = new class_1043(() -> "velo glint", image);
            mc.method_1531().method_4616(id, texture);
            return true;
        }

        /** Hands the glint back to vanilla by dropping our override. */
        void restore() {
            if (texture != null) {
                try {
                    // The override is removed only while it is still ours, so a texture that a
                    // reload has already replaced is left alone.
                    if (installed()) class_310.method_1551().method_1531().method_4615(id);
                } catch (Exception ignored) { }
                // Cleared even if removal threw, so the next paint reloads from scratch.
                texture = null;
                image = null;
            }
        }
    }
}
