package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.bravovan.velo.client.modules.performance.DisplayCulling;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Display entities (block/item/text displays) that are not affected by
 * vanilla culling get their visibility checked by {@link DisplayCulling}.
 * <p>
 * require = 0: if {@code shouldRender} is not matched, the vanilla
 * visibility rule stands.
 */
@Mixin(EntityRenderer.class)
public abstract class TurboEntityDisplayCullMixin {

    /**
     * Only narrows an already visible verdict; entities vanilla hides stay hidden.
     */
    @ModifyReturnValue(
            method = "shouldRender",
            at = @At("RETURN"),
            require = 0
    )
    private boolean velo$cullDisplays(boolean visible, Entity entity, Frustum frustum,
                                      double camX, double camY, double camZ, float partialTick) {
        // Display entities that still go through vanilla culling keep the vanilla answer
        // untouched.
        if (visible && entity instanceof Display display && !display.affectedByCulling()) {
            return DisplayCulling.visible(display, frustum);
        }
        return visible;
    }
}
