/*
 * Wraps the label render so a player whose label contains their profile name has the text drawn
 * with badge padding in front. The badge kind is stored in a field for the length of the wrapped
 * call. An injection inside that same call reads the field and paints the badge into the gap, and
 * the field is reset afterwards.
 */
package net.bravovan.legacy.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_40996800;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_53593123;
import net.bravovan.legacy.gui.Badge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Name-tag badges. The label render is wrapped so a badged player's name is drawn with
 * {@link net.bravovan.legacy.gui.Badge#padding} in front of it, and the badge is painted into
 * that gap from inside the same render call.
 */
@Mixin(C_53593123.class)
public abstract class EntityRendererMixin {

    /**
     * Non-zero only during a wrapped label render; it is the only channel from the wrapper to the
     * inner injection.
     */
    @Unique
    private int velo$kind;

    @Shadow public abstract C_23014920 m_43404092();

    @WrapMethod(method = "m_28017159(Lnet/minecraft/unmapped/C_42232651;Ljava/lang/String;DDDI)V")
    private void velo$pad(C_42232651 entity, String name, double dx, double dy, double dz, int distance,
                          Operation<Void> original) {
        int kind = 0;
        // Only player entities whose label contains their profile name get a kind; other labels
        // keep 0 and are passed on unchanged.
        if ((Object) entity instanceof C_40996800 player && name.contains(player.m_37763343().getName()))
            kind = Badge.kind(player.m_90846921(), player.m_37763343().getName());
        velo$kind = kind;
        try {
            // The inner injection receives the arguments given here, so its name is the padded
            // string and its width includes the gap.
            original.call(entity, kind == 0 ? name : Badge.padding(kind) + name, dx, dy, dz, distance);
        } finally {
            velo$kind = 0;            // other labels never carry the kind
        }
    }

    @Inject(method = "m_28017159(Lnet/minecraft/unmapped/C_42232651;Ljava/lang/String;DDDI)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_58735801()V"))
    private void velo$badge(C_42232651 entity, String name, double dx, double dy, double dz, int distance,
                            CallbackInfo ci) {
        if (velo$kind != 0) {
            // A label containing that string gets its badge 10 units higher.
            int y = name.contains("deadmau5") ? -10 : 0;
            // x is minus half the padded name's width, so with the text centered the badge lands
            // in the padding at its left end.
            Badge.draw(velo$kind, -m_43404092().m_09235706(name) / 2, y);
        }
    }
}
