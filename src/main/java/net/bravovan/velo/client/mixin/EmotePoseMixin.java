package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.emotes.BendyLimbs;
import net.bravovan.velo.client.emotes.Emotes;
import net.bravovan.velo.client.gui.widget.MenuAvatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Poses the player body + limbs for emotes. Runs at the tail of the player model's
 * {@code setAngles}, so it lands after the vanilla walk/idle pose.
 * Gated (only touches anything while an emote plays), keyed by UUID so multiple
 * players animate. {@code setAngles} only receives the render-state, so the world
 * entity is looked up by id and the UUID read off it.
 *
 * <p>The first 36 floats of the pose are the six parts' positions and rotations;
 * the rest is read by {@link BendyLimbs}.
 */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_591.class)
public abstract class EmotePoseMixin {

    /**
     * 36 floats for the six parts at six values each, then 21 for BendyLimbs.
     */
    @org.spongepowered.asm.mixin.Unique
    private static final float[] POSE = new float[57];

    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("TAIL"), require = 0)
    private void velo$emote(net.minecraft.class_10055 state,
                            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Undo last frame's limb bending before anything else, so the early
        // returns below leave no bend behind.
        BendyLimbs.reset((net.minecraft.class_572<?>) (Object) this);
        if (!Emotes.any()) return;
        // Clear the last entry so a previous frame's value can't carry over.
        POSE[POSE.length - 1] = 0f;
        // The menu avatar has no world entity; it shows the preview emote.
        float w;
        // The avatar is recognised by its entity id, before any world lookup.
        if (MenuAvatar.is(state.field_53528)) {
            w = Emotes.samplePreview(POSE);
        } else {
            net.minecraft.class_638 world = net.minecraft.class_310.method_1551().field_1687;
            // No world, or an id that isn't a player: the vanilla pose stays. The bend was already
            // reset above.
            if (world == null || !(world.method_8469(state.field_53528)
                    instanceof net.minecraft.class_1657 player)) return;
            w = Emotes.sample(player.method_5667(), POSE);
        }
        // Zero or negative weight leaves the vanilla pose, apart from the bend reset.
        if (w <= 0f) return;
        net.minecraft.class_572<?> model = (net.minecraft.class_572<?>) (Object) this;
        // Bent limbs (elbow/knee) first, then the six main parts.
        if (BendyLimbs.prepare(POSE)) BendyLimbs.apply(model, POSE, w);
        net.minecraft.class_630[] parts = {
            model.field_3398, model.field_3391, model.field_3401,
            model.field_27433, model.field_3392, model.field_3397};
        for (int i = 0; i < 6; i++) {
            net.minecraft.class_630 p = parts[i];
            // Part i's six values start at i * 6, matching the 36-float layout.
            int o = i * 6;
            // With w = 1, the part takes the emote's value exactly.
            p.field_3657 += (POSE[o]     - p.field_3657) * w;
            p.field_3656 += (POSE[o + 1] - p.field_3656) * w;
            p.field_3655 += (POSE[o + 2] - p.field_3655) * w;
            p.field_3654 = Emotes.blendAngle(p.field_3654, POSE[o + 3], w);
            p.field_3675 = Emotes.blendAngle(p.field_3675, POSE[o + 4], w);
            p.field_3674 = Emotes.blendAngle(p.field_3674, POSE[o + 5], w);
        }
    }
}
