package net.bravovan.legacy.mixin;

import java.nio.FloatBuffer;

import net.minecraft.unmapped.C_41707395;
import net.bravovan.legacy.feature.PvpFeatures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * The hurt flash takes Hit Color's colour and strength: the first four puts into the brightness
 * buffer (red, green, blue, strength of a hurt entity) are redirected while the module is on.
 * The renderer's 1.8.9 names (C_41707395, m_18243650) appear nowhere else in the tree: they are the stand-in's,
 * unchecked against the game's mappings, and require = 0 skips the hook where they miss.
 */
@Mixin(C_41707395.class)
public abstract class LivingRendererHitColorMixin {

    @Redirect(method = "m_18243650",
              at = @At(value = "INVOKE", target = "Ljava/nio/FloatBuffer;put(F)Ljava/nio/FloatBuffer;"),
              slice = @Slice(to = @At(value = "INVOKE", target = "Ljava/nio/FloatBuffer;put(F)Ljava/nio/FloatBuffer;", ordinal = 3)),
              require = 0)
    private FloatBuffer velo$flash(FloatBuffer buffer, float value) {
        // The buffer was rewound first, so its position is the component being put.
        float[] color = PvpFeatures.HitColor.color();
        return buffer.put(color == null ? value : color[buffer.position()]);
    }
}
