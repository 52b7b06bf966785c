/*
 * Picks how the module hub previews a module and draws HUD and crosshair samples into a preview
 * box. kind() tests its rules in a fixed order, so an earlier match wins: scenes for HUD modules,
 * then HUD, the crosshair ids, other scenes, the world-look set and finally the category. drawHud
 * and drawCrosshair each pair HudSample.begin with end around a helper. Each helper clips to the
 * box, pushes a matrix and undoes its render state in a finally block. backdrop paints a plain
 * sky-over-ground fill behind previews.
 */
package net.bravovan.velo.client.gui.window;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.modules.qol.AttackIndicatorModule;
import net.bravovan.velo.client.modules.qol.CustomCrosshairModule;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;

// Preview drawing for the module hub: picks a preview kind per module and
// draws HUD and crosshair samples

@Environment(EnvType.CLIENT)
public final class ModulePreview {

    @Environment(EnvType.CLIENT)
    public enum Kind { NONE, HUD, CROSSHAIR, PLAYER, WORLD, SCENE }

    private ModulePreview() {
    }

    /**
     * Order decides ties: "attack-indicator" is also in WORLD_LOOKS, but the crosshair check
     * returns first, so it is never a WORLD preview. A HudModule with a scene gets SCENE rather
     * than drawing itself.
     */
    public static Kind kind(net.bravovan.velo.module.Module module) {
        // HUD modules with a scene get the scene; other HUD modules draw
        // themselves
        if (ModuleScenes.has(module) && module instanceof HudModule) {
            return Kind.SCENE;
        }
        if (module instanceof HudModule) {
            return Kind.HUD;
        }
        if (module.id().equals("custom-crosshair")
                || module.id().equals("attack-indicator")) {
            return Kind.CROSSHAIR;
        }
        if (ModuleScenes.has(module)) {
            return Kind.SCENE;
        }
        // These change how the world renders, so they preview on the world
        // when one is loaded
        if (WORLD_LOOKS.contains(module.id())) {
            // Without a loaded dimension there is no world to draw on, so the preview falls back
            // to NONE.
            return ClientCompat.dimensionId() != null ? Kind.WORLD : Kind.NONE;
        }
        ModuleCategory category = module.category();
        if (category == ModuleCategory.COSMETICS) {
            return Kind.PLAYER;
        }
        // Rendering and HUD modules that reach here are not HudModules and have no scene, so they
        // also preview on the world.
        if (category == ModuleCategory.RENDERING
                || category == ModuleCategory.HUD) {
            return ClientCompat.dimensionId() != null ? Kind.WORLD : Kind.NONE;
        }
        return Kind.NONE;
    }

    public static void backdrop(class_332 context,
                                int x, int y, int w, int h) {
        // The horizon sits at 58% of the height. With y=0 and h=100 it is at 58, and the sky
        // gradient is 62 tall, so its rounded bottom hides under the ground.
        int horizon = y + h * 58 / 100;
        VeloDraw.fillRoundedGradient(context, x, y, w, horizon - y + 4, 8,
                0xFF5B7FA8, 0xFF8FB0CF);
        context.method_25294(x, horizon, x + w, y + h - 8, 0xFF4F6B3A);
        // The rounded strip starts 12 above the bottom while the flat ground stops 8 above it. The
        // 4-pixel overlap joins them and keeps the lower corners rounded.
        VeloDraw.fillRoundedGradient(context, x, y + h - 12, w, 12, 8,
                0xFF46612F, 0xFF3C522C);
        context.method_25294(x, horizon, x + w, horizon + 1, 0xFF5E7D45);
    }

    // Runs a HudModule's render scaled and centered inside the preview box,
    // clipped to it, between HudSample begin and end

    public static void drawHud(class_332 context, HudModule hud,
                               int x, int y, int w, int h, float delta) {
        // begin runs before the try, so end runs only if begin returned, and end runs even when
        // drawing throws.
        HudSample.begin();
        try {
            drawHudSampled(context, hud, x, y, w, h, delta);
        } finally {
            HudSample.end();
        }
    }

    private static void drawHudSampled(class_332 context, HudModule hud,
                                       int x, int y, int w, int h,
                                       float delta) {
        int hudWidth = hud.width();
        int hudHeight = hud.height();
        class_327 textRenderer = class_310.method_1551().field_1772;
        // A zero or negative size would break the scale division below, so a text line is drawn
        // instead.
        if (hudWidth <= 0 || hudHeight <= 0) {
            MenuKit.text(context, textRenderer,
                    MenuKit.ui("Shows when there is something to show"),
                    x + 10, y + h / 2 - 4, 0xFFEDE6E6);
            return;
        }
        // The scale fits the HUD inside a 12-pixel margin, capped at 1.5 and floored at 0.4. For a
        // 200x100 box and an 80x20 HUD, the fits are 2.2 and 3.8, so 2.2 is capped to 1.5. That
        // gives ox = x + 40.
        float scale = Math.min(1.5F, Math.min(
                (float) (w - 24) / hudWidth, (float) (h - 24) / hudHeight));
        scale = Math.max(0.4F, scale);
        float ox = x + (w - hudWidth * scale) / 2.0F;
        float oy = y + (h - hudHeight * scale) / 2.0F;
        context.method_44379(x, y, x + w, y + h);
        // Every HUD except "scoreboard-hud" is drawn with small caps switched on.
        boolean smallCaps = !hud.id().equals("scoreboard-hud");
        if (smallCaps) {
            // Match the live HUD's small-caps rendering
            net.bravovan.velo.client.modules.qol.SmallCapsModule.
                    setHudRenderActive(true);
        }
        net.bravovan.velo.client.gui.VeloFonts.beginHud();
        // The returned previous scale is restored in the finally block, so the live HUD keeps its
        // own value.
        float previousHudScale = net.bravovan.velo.client.gui.VeloFonts
                .setHudPoseScale(scale);
        context.method_51448().pushMatrix();
        try {
            context.method_51448().translate(ox, oy);
            context.method_51448().scale(scale, scale);
            // The HUD draws at its own origin; the translate and scale above place it in the box.
            hud.render(context, 0, 0, delta);
        } catch (RuntimeException ignored) {
        } finally {
            // A RuntimeException from render is dropped. This finally block then unwinds the
            // matrix, font, small-caps and clip state in reverse order.
            context.method_51448().popMatrix();
            net.bravovan.velo.client.gui.VeloFonts
                    .setHudPoseScale(previousHudScale);
            net.bravovan.velo.client.gui.VeloFonts.endHud();
            if (smallCaps) {
                net.bravovan.velo.client.modules.qol.SmallCapsModule
                        .setHudRenderActive(false);
            }
            context.method_44380();
        }
    }

    public static void drawCrosshair(class_332 context,
                                     int x, int y, int w, int h) {
        HudSample.begin();
        try {
            drawCrosshairSampled(context, x, y, w, h);
        } finally {
            HudSample.end();
        }
    }

    private static void drawCrosshairSampled(class_332 context,
                                             int x, int y, int w, int h) {
        // Crosshair code draws around the centre of the full context, so both sizes are needed to
        // map that centre into the box.
        int sw = context.method_51421();
        int sh = context.method_51443();
        context.method_44379(x, y, x + w, y + h);
        context.method_51448().pushMatrix();
        try {
            float cx = x + w / 2.0F;
            float cy = y + h / 2.0F;
            // These three steps send the context centre (sw/2, sh/2) to the box centre (cx, cy) at
            // double size.
            context.method_51448().translate(cx, cy);
            context.method_51448().scale(2.0F, 2.0F);
            context.method_51448().translate(-sw / 2.0F, -sh / 2.0F);
            // A missing "custom-crosshair" module counts as disabled.
            boolean custom = ModuleRegistry.get("custom-crosshair")
                    .map(net.bravovan.velo.module.Module::isEnabled).orElse(false);
            if (custom) {
                CustomCrosshairModule.renderIfEquipped(context, sw, sh, false);
            } else {
                // The fallback is a plus of two 9x1 bars crossing at the centre pixel. At the 2x
                // scale it appears 18 pixels across.
                context.method_25294(sw / 2 - 4, sh / 2, sw / 2 + 5, sh / 2 + 1,
                        0xFFFFFFFF);
                context.method_25294(sw / 2, sh / 2 - 4, sw / 2 + 1, sh / 2 + 5,
                        0xFFFFFFFF);
            }
            AttackIndicatorModule.renderUnderCrosshair(
                    context, sw, sh, 9);
        } catch (RuntimeException ignored) {
        } finally {
            context.method_51448().popMatrix();
            context.method_44380();
        }
    }

    // Looks that visibly change how the world renders. They preview on the
    // world when one is loaded
    private static final Set<String> WORLD_LOOKS =
            Set.of("attack-indicator", "hit-color",
                    "hit-particles", "low-fire", "item-position",
                    "old-animations", "fov", "free-look", "zoom",
                    "damage-numbers", "health-indicator",
                    "low-health-warning", "height-limit", "own-name-tag",
                    "nick-hider", "small-caps", "chunk-border-overlay",
                    "hitbox-visualizer", "light-level-overlay",
                    "world-border-visualizer", "spawn-radius",
                    "particle-debug-overlay", "motion-blur",
                    "particle-limiter", "enemy-effects", "enemy-hunger",
                    "phantom");
}
