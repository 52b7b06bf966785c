/*
 * Adds a float alpha slot to the mixed-in class; code treating it as MountAlpha stores a value
 * with the setter and reads it back later.
 */
package net.bravovan.velo.preview.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.bravovan.velo.preview.tweaks.MountAlpha;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries Rideable Opacity's per-entity alpha through the mount renderer state. */
@Environment(EnvType.CLIENT)
@Mixin(class_10042.class)
public abstract class RideableAlphaStateMixin implements MountAlpha {
    /**
     * Defaults to 1, so a state never set stays fully opaque.
     */
    @Unique
    private float velo$alpha = 1F;

    @Override
    public float velo$mountAlpha() {
        return this.velo$alpha;
    }

    @Override
    public void velo$setMountAlpha(float alpha) {
        this.velo$alpha = alpha;
    }
}
