package net.bravovan.legacy.mixin;

import java.nio.FloatBuffer;

import net.minecraft.unmapped.C_71252617;
import net.bravovan.legacy.feature.PvpFeatures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * The hurt flash takes Hit Color's colour and strength: the first four puts into the brightness
 * buffer (red, green, blue, strength of a hurt entity) are redirected while the module is on.
 */
@Mixin(C_71252617.class)
public abstract class LivingRendererHitColorMixin {

    @Redirect(method = "m_07703373(Lnet/minecraft/unmapped/C_74425583;FZ)Z",
              at = @At(value = "INVOKE", target = "Ljava/nio/FloatBuffer;put(F)Ljava/nio/FloatBuffer;"),
              slice = @Slice(to = @At(value = "INVOKE", target = "Ljava/nio/FloatBuffer;put(F)Ljava/nio/FloatBuffer;", ordinal = 3)),
              require = 0)
    private FloatBuffer velo$flash(FloatBuffer buffer, float value) {
        // The buffer was rewound first, so its position is the component being put.
        float[] color = PvpFeatures.HitColor.color();
        return buffer.put(color == null ? value : color[buffer.position()]);
    }
}
