package net.bravovan.velo.preview.tweaks;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Per-mount render alpha duck used by Rideable Opacity. */
@Environment(EnvType.CLIENT)
public interface MountAlpha {
    /**
     * Alpha for this mount in the range the module allows, with 1 meaning fully opaque.
     */
    float velo$mountAlpha();

    /**
     * Callers are expected to store the value from RideableOpacityModule.alphaFor for the entity
     * being rendered.
     */
    void velo$setMountAlpha(float alpha);
}
