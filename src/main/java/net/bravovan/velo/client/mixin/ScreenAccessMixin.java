/*
 * Exposes the screen's list of drawable elements through a generated accessor, so other code can
 * read the list the screen holds.
 */
package net.bravovan.velo.client.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4068;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public interface ScreenAccessMixin {
    @Accessor("field_33816")
    List<class_4068> velo$drawables();
}
