package net.bravovan.velo.client.hud;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.modules.qol.CustomCrosshairModule;
import net.bravovan.velo.client.modules.qol.SmallCapsModule;
import net.bravovan.velo.client.redstone.RmHud;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * Draws every enabled {@link HudModule} at its {@link HudPosition} each frame, and answers which
 * vanilla HUD pieces a Velo module replaces (VanillaHudGateMixin asks).
 */
@Environment(EnvType.CLIENT)
public final class HudManager {

    private HudManager() {}

    /** Joins the HUD drawing to the game's HUD, after the vanilla elements. */
    public static void register() {
        HudElementRegistry.addLast(class_2960.method_60655("velo-client", "hud"),
                (context, tickCounter) -> render(context, tickCounter));
    }

    static void render(class_332 context, class_9779 tickCounter) {
        int width = context.method_51421();
        int height = context.method_51443();
        // Read once, so every element in this frame draws with the same partial tick.
        float tickDelta = tickCounter.method_60637(false);
        // Fetched once per frame; an element in this list is skipped here even when enabled.
        List<HudModule> redstonePanels = RmHud.allPanels();
        for (Module module : ModuleRegistry.all()) {
            // Redstone Mode draws its own panels, in its own style (RmHud.render).
            if (module instanceof HudModule hud && hud.isEnabled() && !redstonePanels.contains(hud)) {
                // Small caps apply to every element but the scoreboard, as in the menu's previews.
                SmallCapsModule.setHudRenderActive(!hud.id().equals("scoreboard-hud"));
                // The try is per element, so a failure in one still lets the elements after it
                // draw.
                try {
                    renderScaled(context, hud, width, height, tickDelta);
                } catch (RuntimeException e) {
                    // One broken element must not take the rest of the HUD with it.
                    BravoVan.LOGGER.debug("HUD module {} failed to draw", hud.id(), e);
                } finally {
                    // Reset in finally, so small caps can't leak into text drawn after this
                    // element, even when it threw.
                    SmallCapsModule.setHudRenderActive(false);
                }
            }
        }
    }

    /**
     * Draws one element at its place on a width x height screen, scaled around its own top-left
     * corner by its position's scale.
     */
    public static void renderScaled(class_332 context, HudModule hud, int width, int height, float tickDelta) {
        HudPosition position = hud.position();
        float scale = position.scale();
        // The fraction spreads over the room the scaled element leaves. A 400-wide screen with a
        // 100-wide element at scale 2 leaves 200, so 0.5 gives x = 100. An element wider than the
        // screen stays at 0 rather than going negative.
        int x = Math.round(position.xFraction() * Math.max(0.0F, width - hud.width() * scale));
        int y = Math.round(position.yFraction() * Math.max(0.0F, height - hud.height() * scale));
        // Translate, scale, translate back: this scales around (x, y), so the top-left corner
        // stays put while the element grows right and down. The element is still handed its
        // unscaled x and y.
        context.method_51448().pushMatrix();
        try {
            context.method_51448().translate(x, y);
            context.method_51448().scale(scale, scale);
            context.method_51448().translate(-x, -y);
            hud.render(context, x, y, tickDelta);
        } finally {
            // Popped in finally, so an element that throws (caught in render) leaves the matrix
            // stack balanced.
            context.method_51448().popMatrix();
        }
    }

    /** The Potion Timers module replaces the vanilla effect icons. */
    public static boolean hidesVanillaEffects() {
        return enabled("potion-timers");
    }

    /** The Scoreboard module replaces the vanilla sidebar. */
    public static boolean hidesVanillaScoreboard() {
        return enabled("scoreboard-hud");
    }

    /** The Boss Bar module replaces the vanilla boss bars. */
    public static boolean hidesVanillaBossBar() {
        return enabled("boss-bar");
    }

    /**
     * Draws the equipped custom crosshair when the Custom Crosshair module is on; true means it
     * was drawn and the vanilla one is skipped.
     */
    public static boolean drawCustomCrosshair(class_332 context) {
        if (!enabled("custom-crosshair")) return false;
        // With no client or no targeted entity, the hit frame is off.
        class_310 client = class_310.method_1551();
        // The hit frame shows while the crosshair is on an entity.
        return CustomCrosshairModule.renderIfEquipped(context, context.method_51421(), context.method_51443(),
                client != null && client.field_1692 != null);
    }

    /**
     * An id with no registered module counts as off.
     */
    private static boolean enabled(String id) {
        return ModuleRegistry.get(id).map(Module::isEnabled).orElse(false);
    }
}
