/*
 * Hides distant decorative entities by post-processing the result of the entity renderer's
 * visibility check. Only entities already judged visible, and only while RenderCullingModule has
 * an active setting, are sorted into one of four kinds by entity type. Any other type keeps the
 * vanilla answer. The kind and the squared camera distance then go to
 * RenderCullingModule.cullEntity.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_4604;
import net.minecraft.class_897;
import net.bravovan.velo.client.modules.performance.RenderCullingModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Distance-hides decorative entities (armour stands, frames, dropped items and
 * experience orbs) by modifying the renderer's visibility result; the distance
 * rules live in {@link RenderCullingModule#cullEntity}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class RenderCullingEntityMixin {
    @ModifyReturnValue(method = "method_3933", at = @At("RETURN"), require = 0)
    private boolean velo$cullFarDecorations(boolean visible, class_1297 entity,
                                            class_4604 frustum, double cameraX,
                                            double cameraY, double cameraZ) {
        // An invisible entity is never made visible, and a null active setting turns off all
        // culling.
        if (!visible || RenderCullingModule.active() == null) {
            return visible;
        }
        var type = entity.method_5864();
        RenderCullingModule.EntityKind kind;
        if (type == class_1299.field_6131) {
            // stands passing both checks are never culled.
            if (entity.method_16914() && entity.method_5807()) {
                // Returning true matches visible here, since visible was true on reaching this
                // point.
                return true;
            }
            kind = RenderCullingModule.EntityKind.ARMOR_STAND;
        } else if (type == class_1299.field_6043 || type == class_1299.field_28401 || type == class_1299.field_6120) {
            kind = RenderCullingModule.EntityKind.FRAME;
        } else if (type == class_1299.field_6052) {
            kind = RenderCullingModule.EntityKind.ITEM;
        } else if (type == class_1299.field_6044) {
            kind = RenderCullingModule.EntityKind.XP;
        } else {
            return visible;
        }
        // The distance runs from the entity position to the camera coordinates given to the check;
        // for example, dx=3, dy=4, dz=0 gives 25.
        double dx = entity.method_23317() - cameraX;
        double dy = entity.method_23318() - cameraY;
        double dz = entity.method_23321() - cameraZ;
        // The result is negated because cullEntity answers whether to hide, while this method
        // returns whether to draw.
        return !RenderCullingModule.cullEntity(kind, dx * dx + dy * dy + dz * dz);
    }
}
