package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.emotes.Emotes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Poses biped models other than the player model itself (such as the armour
 * layers) to match a playing emote: head, body, both arms and both legs, blended
 * in at the end of {@code setAngles}. Keyed by the UUID of the player the
 * render state belongs to, exactly like the player-model mixin.
 */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_572.class)
public abstract class EmoteArmorPoseMixin {

    /**
     * Six parts times six values: three position values, then three rotation angles. Shared by all
     * instances and refilled by each sample call.
     */
    @org.spongepowered.asm.mixin.Unique private static final float[] POSE = new float[6 * 6];

    @Inject(method = "method_17087(Lnet/minecraft/class_10034;)V", at = @At("TAIL"), require = 0)
    private void velo$emoteArmor(net.minecraft.class_10034 state,
                                 org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (!Emotes.any()) return;
        // The player model itself is posed by EmotePoseMixin.
        if ((Object) this instanceof net.minecraft.class_591) return;
        // Only player render states carry the entity id used to find the player.
        if (!(state instanceof net.minecraft.class_10055 ps)) return;
        net.minecraft.class_638 world = net.minecraft.class_310.method_1551().field_1687;
        if (world == null || !(world.method_8469(ps.field_53528)
                instanceof net.minecraft.class_1657 player)) return;
        // The blend weight; zero or less means no emote, and the model is left as vanilla posed
        // it.
        float w = Emotes.sample(player.method_5667(), POSE);
        if (w <= 0f) return;
        net.minecraft.class_572<?> model = (net.minecraft.class_572<?>) (Object) this;
        // The order must match the part order of POSE.
        net.minecraft.class_630[] parts = {
            model.field_3398, model.field_3391, model.field_3401,
            model.field_27433, model.field_3392, model.field_3397};
        for (int i = 0; i < 6; i++) {
            net.minecraft.class_630 p = parts[i];
            // Part i's values start at i * 6. For example, part 2 reads 12 to 17.
            int o = i * 6;
            // A linear blend: current 0, target 10 and w 0.25 give 2.5.
            p.field_3657 += (POSE[o]     - p.field_3657) * w;
            p.field_3656 += (POSE[o + 1] - p.field_3656) * w;
            p.field_3655 += (POSE[o + 2] - p.field_3655) * w;
            // Angles go through blendAngle rather than the linear formula used for positions.
            p.field_3654 = Emotes.blendAngle(p.field_3654, POSE[o + 3], w);
            p.field_3675 = Emotes.blendAngle(p.field_3675, POSE[o + 4], w);
            p.field_3674 = Emotes.blendAngle(p.field_3674, POSE[o + 5], w);
        }
    }
}
