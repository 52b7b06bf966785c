/*
 * Exposes the texture held in class_4608's field_21013 through a generated getter, so code can
 * reach it without reflection.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the texture behind the vanilla overlay texture. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_4608.class)
public interface OverlayTextureAccessor {

    /**
     * Mixin generates this getter from the field name given, so the name must match the field in
     * class_4608.
     */
    @Accessor("field_21013")
    net.minecraft.class_1043 velo$texture();
}
