package net.bravovan.velo.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.bravovan.velo.client.gui.VeloFonts;
import net.bravovan.velo.client.gui.widget.VeloStyle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inside the menu scope, draws text fields with the Velo input-field style
 * instead of the vanilla sprite and centres their text vertically. Outside
 * the scope the fields render as vanilla does.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_342.class)
public abstract class MenuInputFieldMixin {

    /**
     * Replaces the background sprite with the styled field while the menu
     * scope is active; otherwise draws the original sprite.
     */
    @Redirect(method = "method_48579",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_52706("
                            + "Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;"
                            + "IIII)V"))
    private void velo$menuField(class_332 context, RenderPipeline pipeline, class_2960 sprite,
                                int x, int y, int width, int height) {
        // The cast through Object lets the mixin call methods of the widget base class on itself.
        class_339 self = (class_339) (Object) this;
        // The scope is checked at draw time, so the same field draws styled in a Velo menu and
        // vanilla elsewhere.
        if (VeloFonts.menuScope()) {
            VeloStyle.drawInputField(context, x, y, width, height, self.method_25370(),
                    self.method_49606());
        } else {
            // Outside the scope the original call is replayed with unchanged arguments, keeping
            // vanilla output.
            context.method_52706(pipeline, sprite, x, y, width, height);
        }
    }

    /** Whether the current render pushed the centring matrix, so the return
     *  pops exactly what the head pushed. */
    @Unique
    private boolean velo$centered;

    /**
     * Shifts the field's contents down so the 8px text line sits in the
     * vertical middle of fields taller than 9px.
     */
    @Inject(method = "method_48579", at = @At("HEAD"))
    private void velo$centerStart(class_332 context, int mouseX, int mouseY, float delta,
                                  CallbackInfo ci) {
        // The flag is per instance, so two fields rendering in turn do not share push state.
        class_342 self = (class_342) (Object) this;
        // Only fields in the menu scope, failing method_1851 and taller than 9px are shifted; all
        // others keep their vanilla layout.
        velo$centered = VeloFonts.menuScope() && !self.method_1851()
                && self.method_25364() > 9;
        if (velo$centered) {
            context.method_51448().pushMatrix();
            // Example: a 20px field shifts by (20 - 8) / 2 = 6px.
            context.method_51448().translate(0.0f,
                    (self.method_25364() - 8) / 2.0f);
        }
    }

    /** Pops the centring matrix if the head pushed it. */
    @Inject(method = "method_48579", at = @At("RETURN"))
    private void velo$centerEnd(class_332 context, int mouseX, int mouseY, float delta,
                                CallbackInfo ci) {
        // A push must be matched by exactly one pop; an exception between head and return would
        // leave the flag set and the stack unbalanced.
        if (velo$centered) {
            context.method_51448().popMatrix();
            velo$centered = false;
        }
    }

}
