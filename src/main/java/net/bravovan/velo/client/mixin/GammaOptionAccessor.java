/*
 * Generates a setter that writes an OptionInstance's private value field directly, taking an
 * untyped Object argument.
 */
package net.bravovan.velo.client.mixin;

import net.minecraft.client.OptionInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OptionInstance.class)
public interface GammaOptionAccessor {

    @Accessor("value")
    void velo$setRawValue(Object value);
}
