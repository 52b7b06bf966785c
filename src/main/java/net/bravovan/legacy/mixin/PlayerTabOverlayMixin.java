package net.bravovan.legacy.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.unmapped.C_16311865;
import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_30593188;
import net.minecraft.unmapped.C_73166169;
import net.minecraft.unmapped.C_97147141;
import net.bravovan.legacy.gui.Badge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tab list badges, on two hooks:
 *   - m_63541474: pads the returned player name with the badge gap and remembers the padded string.
 *   - m_35336664: after each name is drawn, paints the badge for a remembered padded name at its
 *     position.
 */
@Mixin(C_16311865.class)
public abstract class PlayerTabOverlayMixin {

    @Unique
    private final Map<String, Integer> velo$badged = new HashMap<>();

    @Inject(method = "m_35336664", at = @At("HEAD"))
    private void velo$begin(int width, C_73166169 scoreboard, C_30593188 objective, CallbackInfo ci) {
        // The map is cleared on each tab render, so entries live for one render only and stale
        // names are never matched.
        velo$badged.clear();
    }

    @Inject(method = "m_63541474", at = @At("RETURN"), cancellable = true)
    private void velo$pad(C_97147141 player, CallbackInfoReturnable<String> cir) {
        // The badge is looked up by the profile id and name, not by the displayed text.
        int kind = Badge.kind(player.m_15269411().getId(), player.m_15269411().getName());
        if (kind != 0) {
            String padded = Badge.padding(kind) + cir.getReturnValue();
            // The map is keyed by the exact padded string, so the draw hook matches only names
            // this hook produced. Two players with the same padded text share one entry.
            velo$badged.put(padded, kind);
            cir.setReturnValue(padded);
        }
    }

    @WrapOperation(method = "m_35336664",
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_23014920;m_27673420(Ljava/lang/String;FFI)I"))
    private int velo$badge(C_23014920 textRenderer, String text, float x, float y, int color,
                           Operation<Integer> original) {
        // The original draw runs first, so the badge is painted over the gap that was already
        // drawn.
        int result = original.call(textRenderer, text, x, y, color);
        String key = text.startsWith("§o") ? text.substring(2) : text;    // strip a leading italic §o before the lookup
        Integer kind = velo$badged.get(key);
        if (kind != null) Badge.draw(kind, (int) x, (int) y);
        return result;
    }
}
