package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only views into the block-breaking state {@code ClientPlayerInteractionManager}
 *  keeps. No logic of its own. */
@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public interface BreakProgressAccessor {
    /**
     * Kept as a pure accessor; any derived progress logic lives in the callers.
     */
    @Accessor("field_3715") float velo$progress();

    @Accessor("field_3714") class_2338 velo$pos();

    /**
     * Read together with position and progress to tell whether breaking is underway.
     */
    @Accessor("field_3717") boolean velo$breaking();
}
