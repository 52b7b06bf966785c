/*
 * Replaces the first name draw in the tab list with a version that can put a badge before the
 * name. TabNames.rowFor gives a row for the text, and TabNames.draw draws within a width budget
 * from TabNames.room. When a badge is shown, the name moves right by the badge shift and its
 * budget shrinks by the same amount.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Adds Velo badges to players in the tab list. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_355.class)
public abstract class PlayerListHudMixin {

    /**
     * ordinal = 0 redirects only the first matching draw call in method_1919.
     */
    @Redirect(method = "method_1919",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_27535(Lnet/minecraft/class_327;"
                            + "Lnet/minecraft/class_2561;III)V",
                    ordinal = 0))
    private void velo$drawNameWithBadge(net.minecraft.class_332 context,
                                        net.minecraft.class_327 textRenderer,
                                        net.minecraft.class_2561 text, int x, int y, int color) {
        // Color passes through BetterTabListModule first, so every branch draws with the adjusted
        // color.
        color = net.bravovan.velo.dev.tweaks.BetterTabListModule.fadeText(color);
        // Row layout: [0] text to draw, [1] whether a badge shows, [2] badge kind.
        final Object[] row = net.bravovan.velo.client.gui.TabNames.rowFor(text);
        final int room = net.bravovan.velo.client.gui.TabNames.room(x);
        // No row: draw the original text unchanged within the budget.
        if (row == null) {
            net.bravovan.velo.client.gui.TabNames.draw(context, textRenderer, text, x, y, color, room);
            return;
        }
        // From here the row's text replaces the incoming one.
        text = (net.minecraft.class_2561) row[0];
        if (!(boolean) row[1]) {
            // no badge: name only
            net.bravovan.velo.client.gui.TabNames.draw(context, textRenderer, text, x, y, color, room);
            return;
        }
        // badge first, name shifted beside it
        final int kind = (int) row[2];
        // Shift depends on the badge kind, so it is looked up per row.
        final int shift = net.bravovan.velo.client.gui.TabNames.badgeShift(kind);
        // Centres a 6-pixel badge in the font height: with field_2000 = 9, (9 - 6) / 2 = 1, so the
        // badge sits 1 pixel down.
        final int badgeY = y + (textRenderer.field_2000 - 6) / 2;
        net.bravovan.velo.client.gui.VeloBadge.draw(context, x, badgeY, kind);
        // room - shift keeps the right edge where it was: room 100 and shift 10 leave 90 for the
        // name.
        net.bravovan.velo.client.gui.TabNames.draw(
                context, textRenderer, text, x + shift, y, color, room - shift);
    }
}
