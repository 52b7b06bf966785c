/*
 * Shows how far the player has mined the current block in two places: a percent text, bar and/or
 * ring drawn after the vanilla crosshair, and replacement destroy-stage textures on the block.
 * Both read the live break state through minedBlock. The HUD element eases the value through the
 * shown field on each frame. An end-of-tick handler bakes 64×64 images in paintStage and binds
 * them under the vanilla destroy-stage ids. The painted settings key decides when they are rebaked
 * or handed back.
 */
package net.bravovan.velo.dev.tweaks;

import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.dev.mixin.BreakProgressAccessor;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Mining progress, two places at once: a number, bar and/or ring near the
 * crosshair, and replacement destroy-stage textures on the block itself.
 */
@Environment(EnvType.CLIENT)
public final class BlockBreakProgressModule extends AbstractModule implements Configurable {

    /**
     * drawHud matches these by substring, with startsWith("Ring") and contains("Percent"/"Bar"),
     * so combined entries turn on several parts at once.
     */
    private static final List<String> STYLES = List.of(
            "Percent", "Bar", "Percent + Bar", "Ring", "Ring + Percent", "None");
    /**
     * paintStage switches on these names, and "Grow From Center" falls to its default branch.
     * "Vanilla Cracks" makes updateTextures hand the ids back instead of painting.
     */
    private static final List<String> BLOCK_STYLES = List.of(
            "Grow From Center", "Fill Up", "Frame", "Dissolve", "Shade", "Vanilla Cracks");
    private static final List<String> COLOR_MODES = List.of("One Color", "Red To Green");

    /**
     * The textures array holds twice this many entries: indexes 0-9 map to destroy_stage_N and
     * 10-19 to destroy_oit_stage_N.
     */
    private static final int STAGES = 10;
    private static final int SIZE = 64;

    private String style = "Percent + Bar";
    private String blockStyle = "Grow From Center";
    private String colorMode = "One Color";
    /** Crosshair indicator colour (white by default). */
    private int color = 0xFFFFFFFF;
    private int blockColor = 0xFFFFFFFF;
    private boolean shadow = true;
    private int offset = 12;
    private int barWidth = 30;
    private double ringRadius = 9;

    /**
     * The smoothed progress actually drawn, reset to 0 whenever nothing is being mined so the next
     * break starts from empty.
     */
    private float shown;

    /** Our own 20 dynamic textures (destroy stages 0-9 + their OIT twins). */
    private final class_1043[] textures = new class_1043[STAGES * 2];
    /**
     * The settings key the installed textures were baked with. It is empty when none of our
     * textures are bound.
     */
    private String painted = "";

    public BlockBreakProgressModule() {
        super("block-break-progress", "Block Break Progress",
                "Shows how far you've mined a block - at the crosshair and on the block itself.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
        // Drawn right after the vanilla crosshair in the hud layer.
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR,
                class_2960.method_60655("velo-client", "dev_break_progress"),
                (ctx, tick) -> drawHud(ctx));
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) c -> updateTextures());
    }

    /** The block currently being broken (and the crack amount), or null when
     *  idle. Reads the client break state directly so the clear is instant. */
    private static class_2338 minedBlock(float[] outProgress) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1761 == null || mc.field_1724 == null) return null;
        BreakProgressAccessor acc = (BreakProgressAccessor) (Object) mc.field_1761;
        if (!acc.velo$breaking() || acc.velo$pos() == null) return null;
        // Clamped into 0..1, so a reading of 1.3 shows as 100% and a full stage.
        outProgress[0] = Math.max(0, Math.min(1, acc.velo$progress()));
        return acc.velo$pos();
    }

    /**
     * With "One Color" the configured colour's own alpha is dropped for the given one. Red To
     * Green has fixed blue 0x40: progress 0.25 gives red 0xFF and green round(127.5)=128, while
     * 0.75 gives red 128 and green 0xFF.
     */
    private int colorAt(float progress, int alpha) {
        int rgb;
        if (colorMode.equals("One Color")) {
            rgb = color & 0xFFFFFF;
        } else {
            int r = progress < 0.5f ? 0xFF : Math.round(0xFF * (1 - (progress - 0.5f) * 2));
            int g = progress < 0.5f ? Math.round(0xFF * progress * 2) : 0xFF;
            rgb = (r << 16) | (g << 8) | 0x40;
        }
        return (alpha << 24) | rgb;
    }

    private void drawHud(class_332 ctx) {
        float[] p = new float[1];
        if (!isEnabled() || style.equals("None") || minedBlock(p) == null) {
            shown = 0f;
            return;
        }
        // Mild smoothing so coarse progress updates glide, but it snaps down
        // whenever the real value drops below the shown one.
        shown += (p[0] - shown) * 0.5f;
        // Example: shown 0.4 with real 0.8 moves to 0.6; with real 0.2 it first becomes 0.3, then
        // snaps to 0.2.
        if (p[0] < shown) shown = p[0];
        float progress = shown;

        class_310 mc = class_310.method_1551();
        int cx = ctx.method_51421() / 2;
        int cy = ctx.method_51443() / 2;
        int fg = colorAt(progress, 255);
        class_327 font = mc.field_1772;
        // Rounded to a whole percent, e.g. 0.456 gives "46%".
        String text = Math.round(progress * 100) + "%";

        boolean ring = style.startsWith("Ring");
        if (ring) {
            float r = (float) ringRadius;
            // A faint full circle first, then the coloured arc on top. Its sweep is 360 ×
            // progress, so 0.25 covers 90 degrees.
            VeloDraw.strokeArc(ctx, cx, cy, r, 2f, 0, 360, 0x50000000);
            VeloDraw.strokeArc(ctx, cx, cy, r, 2f, 0, 360 * progress, fg);
        }
        // Ring styles place the text below the ring rather than at the configured distance: radius
        // 9 puts it at cy + 12.
        int y = cy + (ring ? (int) Math.ceil(ringRadius) + 3 : offset);

        if (style.contains("Percent")) {
            int x = cx - font.method_1727(text) / 2;
            if (shadow) ctx.method_25303(font, text, x, y, fg);
            else ctx.method_51433(font, text, x, y, fg, false);
            // Moves the bar one text row under the percent when both are shown.
            y += 10;
        }
        if (style.contains("Bar")) {
            int x = cx - barWidth / 2;
            VeloDraw.fillRounded(ctx, x, y, barWidth, 3, 1, 0x80000000);
            // Example: width 30 at progress 0.5 fills 15 px. Zero skips the fill so only the dark
            // track shows.
            int filled = Math.round(barWidth * progress);
            if (filled > 0) VeloDraw.fillRounded(ctx, x, y, filled, 3, 1, fg);
        }
    }

    // ---- Block break texture ----

    private static class_2960 stageId(int index) {
        // Index 12, for instance, names destroy_oit_stage_2.
        String name = index < STAGES ? "destroy_stage_" + index
                : "destroy_oit_stage_" + (index - STAGES);
        return class_2960.method_60655("minecraft", "textures/block/" + name + ".png");
    }

    /**
     * True only while the texture manager still returns this exact object for the id. If the id is
     * bound to another texture, this turns false.
     */
    private boolean installed(int index) {
        return textures[index] != null
                && class_310.method_1551().method_1531().method_4619(stageId(index)) == textures[index];
    }

    private void updateTextures() {
        class_310 mc = class_310.method_1551();
        // Does nothing until both the texture manager and the resource manager exist.
        if (mc.method_1531() == null || mc.method_1478() == null) return;
        boolean custom = isEnabled() && !blockStyle.equals("Vanilla Cracks");
        // The key joins the style and the colour's int value. A style or colour change therefore
        // no longer matches painted and forces a rebake.
        String settings = custom ? blockStyle + blockColor : "";

        if (!custom) {
            // Return every id to vanilla.
            if (!painted.isEmpty()) {
                for (int i = 0; i < textures.length; i++) {
                    // Releases the id only where our own texture is still bound, leaving any
                    // texture that replaced it alone.
                    if (installed(i)) mc.method_1531().method_4615(stageId(i));
                    textures[i] = null;
                }
                painted = "";
            }
            return;
        }
        // Index 0 stands in for the whole set. If its id was rebound, all stages are rebaked even
        // with unchanged settings.
        if (settings.equals(painted) && installed(0)) return;
        try {
            for (int i = 0; i < textures.length; i++) {
                // OIT stages are only replaced when the resource exists.
                if (i >= STAGES && mc.method_1478().method_14486(stageId(i)).isEmpty()) continue;
                class_1011 img = new class_1011(SIZE, SIZE, true);
                // Stage i is painted at (i mod 10 + 1) / 10, so stage 0 shows 0.1, stage 9 shows
                // 1.0 and OIT index 13 shows 0.4.
                paintStage(img, ((i % STAGES) + 1) / (float) STAGES);
                class_1043 tex = new class_1043(() -> "velo break stage", img);
                mc.method_1531().method_4616(stageId(i), tex);
                textures[i] = tex;
            }
            // Recorded only after the full loop. If painting throws, painted keeps its old value
            // and a later tick tries again.
            painted = settings;
        } catch (Exception | LinkageError e) {
            // Never let the cosmetic break textures get in the game's way.
        }
    }

    /**
     * Bake one stage in the break-texture colour. Alpha decides what renders
     * at all: 0 lets the block's real texture show through, 255 is opaque.
     */
    private void paintStage(class_1011 img, float progress) {
        int r = blockColor >> 16 & 255, g = blockColor >> 8 & 255, b = blockColor & 255;
        // Each channel is scaled to 50/255 of the chosen colour, so white gives 50 (0x32) per
        // channel for the fill. The rim below uses 30.
        int lit = 0xFF000000 | (r * 50 / 255) << 16 | (g * 50 / 255) << 8 | (b * 50 / 255);   // fill
        int rim = 0xFF000000 | (r * 30 / 255) << 16 | (g * 30 / 255) << 8 | (b * 30 / 255);   // the edge line
        // The same seed for every stage gives pixel n the same random number in each stage. A
        // pixel filled at a lower progress therefore stays filled at higher ones.
        Random rand = new Random(1337L);                    // deterministic dissolve
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Samples the pixel centre in 0..1 texture space.
                float u = (x + 0.5f) / SIZE, v = (y + 0.5f) / SIZE;
                float edge = Math.min(Math.min(u, 1 - u), Math.min(v, 1 - v)); // 0 = border
                // Square distance from the middle: 0 at the centre and 0.5 on the border. The edge
                // value above runs the other way.
                float center = Math.max(Math.abs(u - 0.5f), Math.abs(v - 0.5f));
                int col = 0;
                // 1.5 pixels of 64. The branches widen it by 1.5 to 2.25 pixels.
                float w = 0.0234375f;   // the edge-line width, in uv
                switch (blockStyle) {
                    case "Fill Up" -> {
                        float top = 1 - progress;
                        // Progress 0.3 puts top at 0.7. Rows from v 0.7 down are coloured, and
                        // those within about 0.035 of the top form the rim.
                        if (v >= top) col = v < top + w * 1.5f ? rim : lit;
                    }
                    case "Frame" -> {
                        // Grows a band inward from the border: progress 1 gives 0.5, which reaches
                        // the centre.
                        float sz = progress * 0.5f;
                        if (edge <= sz) col = edge > sz - w * 1.5f ? rim : lit;
                    }
                    case "Dissolve" -> col = rand.nextFloat() < progress ? lit : 0;
                    case "Shade" -> {
                        // Every pixel is opaque. k runs from 0 (plain grey 128) to 1 (the lit
                        // colour), is scaled by progress and is strongest at the centre.
                        float k = progress * (1 - center);
                        int nr = Math.round(128 + (r * 50 / 255f - 128) * k);
                        int ng = Math.round(128 + (g * 50 / 255f - 128) * k);
                        int nb = Math.round(128 + (b * 50 / 255f - 128) * k);
                        col = 0xFF000000 | nr << 16 | ng << 8 | nb;
                    }
                    default -> {        // Grow From Center
                        // A square grows outward from the middle and fills the whole tile at
                        // progress 1.
                        float sz = progress * 0.5f;
                        if (center <= sz) col = center > sz - w * 1.5f ? rim : lit;
                    }
                }
                img.method_61941(x, y, col);
            }
        }
    }

    @Override
    public List<ConfigField> configFields() {
        // The three pixel sliders round to whole values. Ring Size is stored as a rounded double,
        // since ringRadius is a double.
        return List.of(
                new ConfigField.HeaderField("At The Crosshair"),
                new ConfigField.ChoiceField("Style", STYLES, () -> style, v -> style = v),
                new ConfigField.ChoiceField("Color", COLOR_MODES, () -> colorMode, v -> colorMode = v),
                new ConfigField.ColorField("Custom Color", () -> color, v -> color = v, false),
                new ConfigField.ToggleField("Text Shadow", () -> shadow, v -> shadow = v),
                new ConfigField.SliderField("Distance Below Crosshair", 4, 40,
                        () -> offset, v -> offset = (int) Math.round(v), v -> (int) Math.round(v) + "px"),
                new ConfigField.SliderField("Bar Width", 12, 80,
                        () -> barWidth, v -> barWidth = (int) Math.round(v), v -> (int) Math.round(v) + "px"),
                new ConfigField.SliderField("Ring Size", 5, 20,
                        () -> ringRadius, v -> ringRadius = Math.round(v), v -> (int) Math.round(v) + "px"),
                new ConfigField.HeaderField("On The Block"),
                new ConfigField.ChoiceField("Break Texture", BLOCK_STYLES, () -> blockStyle, v -> blockStyle = v),
                new ConfigField.ColorField("Break Texture Color", () -> blockColor, v -> blockColor = v, false));
    }
}
