/*
 * Mixin generates the body of velo$seed, so casting a class_4543 to this interface reads its long
 * field_20641 directly.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4543;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the seed field ({@code class_4543.field_20641}). */
@Environment(EnvType.CLIENT)
@Mixin(class_4543.class)
public interface BiomeSeedAccessor {
    @Accessor("field_20641")
    long velo$seed();
}
