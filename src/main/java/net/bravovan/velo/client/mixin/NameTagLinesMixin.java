/*
 * After the tag render call on class_897 returns, the hook keeps only class_10055 states, reports
 * both tag texts to ServerHealth, then asks NameTagLines for extra lines and queues each through
 * method_73482 at a growing upward offset, passing the state's other fields along.
 */
package net.bravovan.velo.client.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_897;
import net.bravovan.velo.client.pvp.NameTagLines;
import net.bravovan.velo.client.pvp.ServerHealth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds extra lines above player name tags and feeds the rendered tag texts
 * to {@link ServerHealth}. The injection is {@code require = 0}, so a missing
 * target only disables the feature.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class NameTagLinesMixin {

    @Inject(method = "method_3936(Lnet/minecraft/class_10017;Lnet/minecraft/class_4587;"
            + "Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V", at = @At("RETURN"), require = 0)
    private void velo$extraLines(class_10017 renderState, class_4587 matrices,
                                 class_11659 queue, class_12075 camera,
                                 CallbackInfo ci) {
        // Returns early for other state types, when field_53333 is set, or when field_53332
        // exceeds 4096.0; exactly 4096.0 still passes.
        if (!(renderState instanceof class_10055 state)
                || state.field_53333 || state.field_53332 > 4096.0) return;
        // This flag feeds both the ServerHealth call and the base row count below.
        boolean vanillaTag = state.field_53337 != null;
        ServerHealth.observe(state.field_53528,
                vanillaTag ? state.field_53337.getString() : null,
                state.field_53525 == null ? null : state.field_53525.getString());
        List<Object> lines = NameTagLines.lines(state.field_53528,
                state.field_53525 != null);
        if (lines.isEmpty()) return;
        class_243 anchor = state.field_53338 != null ? state.field_53338
                : new class_243(0, state.field_53330, 0);
        // lines stack upward, starting above the rows already drawn
        int base = (vanillaTag ? 1 : NameTagLines.extraLines())
                + (state.field_53525 != null ? 1 : 0);
        for (int i = 0; i < lines.size(); i++) {
            queue.method_73482(matrices, anchor, -Math.round(
                            (base + i) * 10.35f),
                    (class_2561) lines.get(i),
                    !state.field_53334,
                    state.field_61820, state.field_53332, camera);
        }
    }
}
