package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Pulls the fog of water, lava and powder snow back to the end distance that
 * {@code ClearLiquidsModule} asks for, keeping the fog start close behind it.
 */
@Environment(EnvType.CLIENT)
@Mixin({
        net.minecraft.class_11403.class, // Underwater
        net.minecraft.class_11401.class, // InLava
        net.minecraft.class_11402.class  // InSnow
})
public abstract class ClearLiquidsFogMixin {

    // Runs at TAIL, so the end distance vanilla just computed is already in data. With require =
    // 0, a failed match leaves vanilla fog in place instead of failing the mixin.
    @Inject(method = "method_42591", at = @At("TAIL"), require = 0)
    private void velo$clear(net.minecraft.class_7285 data, net.minecraft.class_4184 camera,
                            net.minecraft.class_638 world, float viewDistance, net.minecraft.class_9779 tick,
                            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Any target that is neither class_11403 nor class_11401 is treated as "snow".
        String medium = (Object) this instanceof net.minecraft.class_11403 ? "water"
                : (Object) this instanceof net.minecraft.class_11401 ? "lava" : "snow";
        // Based on the end distance vanilla just computed for this medium.
        float end = net.bravovan.velo.client.modules.rendering.ClearLiquidsModule
                .end(medium, data.field_60584, viewDistance);
        // A NaN end means the module wants no change, so vanilla fog is left as computed.
        if (Float.isNaN(end)) return;

        // The fog start stays at no less than 60% of the new end.
        float FLOOR = 0.6f;
        // The start is only ever raised, never lowered. For example, an end of 20 lifts a start of
        // 5 to 12.
        data.field_60582 = Math.max(data.field_60582, end * FLOOR);
        data.field_60584 = end;
    }
}
