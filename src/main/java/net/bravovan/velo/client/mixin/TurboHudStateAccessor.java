/*
 * Gives code outside class_332 read and write access to its field_59826 through an interface cast.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11246;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_332.class)
public interface TurboHudStateAccessor {
    @Accessor("field_59826")
    class_11246 velo$state();

    @Mutable
    @Accessor("field_59826")
    void velo$setState(class_11246 state);
}
