package net.bravovan.velo.client.pvp;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import net.bravovan.velo.client.modules.pvp.ItemPositionModule;
import net.bravovan.velo.client.modules.pvp.OldAnimationsModule;

/**
 * Held-item pose transforms for Old Animations and Item Position, applied to the item matrix
 * stack of the hand being rendered.
 */
@Environment(EnvType.CLIENT)
public final class OldAnimTransforms {

    /** Item stack of the hand being rendered. */
    public static Object currentStack;

    /** Whether the hand being rendered is the main hand. */
    public static boolean currentIsMainHand;

    /** Static utility holder. */
    private OldAnimTransforms() {
    }

    /**
     * Applies the old item pose and the Item Position transform after the equip transform.
     *
     * @param pose     the held-item matrix stack
     * @param rightArm true when the item is drawn on the right arm
     */
    public static void afterEquip(Object pose, boolean rightArm) {
        // Horizontal offsets and rotations are mirrored for the left arm.
        float s = rightArm ? 1f : -1f;
        // A null pose means the old pose is off for this stack, and nothing is applied.
        float[] old = OldAnimationsModule.oldItemPose(currentStack);
        if (old != null) {
            class_4587 m = (class_4587) pose;
            translate(m, old[0] * s, old[1], old[2]);
            rotateY(m, old[3] * s);
        }
        // Item Position is applied after the old pose: offset, rotations, then scale.
        float[] tf = net.bravovan.velo.client.modules.pvp.ItemPositionModule.transform(currentIsMainHand, currentStack);
        if (tf != null) {
            class_4587 m = (class_4587) pose;
            // The array layout is offset x, y, z at 0 to 2, scale at 3, and rotations x, y, z at 4
            // to 6. Only x offset and the y and z rotations flip for the left arm.
            translate(m, tf[0] * s, tf[1], tf[2]);
            // Zero rotations and a scale of 1 are skipped, since applying them would change
            // nothing.
            if (tf[4] != 0f) rotateX(m, tf[4]);
            if (tf[5] != 0f) rotateY(m, tf[5] * s);
            if (tf[6] != 0f) rotateZ(m, tf[6] * s);
            // Scale comes last, so it does not scale the offsets applied before it.
            if (tf[3] != 1f) scale(m, tf[3]);
        }
    }

    /**
     * Applies the old sword-blocking pose to the main hand while sword blocking is active.
     *
     * @param pose     the held-item matrix stack
     * @param rightArm true when the item is drawn on the right arm
     */
    public static void afterSwing(Object pose, boolean rightArm) {
        // Only the main hand gets the blocking pose, and only while sword blocking is active.
        if (!currentIsMainHand || !OldAnimationsModule.swordBlocking()) return;
        float s = rightArm ? 1f : -1f;
        class_4587 m = (class_4587) pose;
        // The fixed offsets and angles place the blocking pose; x, y and z are mirrored for the
        // left arm.
        translate(m, -0.14142136f * s, 0.08f, 0.14142136f);
        rotateX(m, -102.25f);
        rotateY(m, 13.365f * s);
        rotateZ(m, 78.05f * s);
    }

    /**
     * Translates the matrix stack, passed as {@link Object}.
     */
    private static void translate(Object matrixStack, float x, float y, float z) {
        ((class_4587) matrixStack).method_46416(x, y, z);
    }

    /**
     * Uniform scale, twin of {@link #translate}.
     */
    private static void scale(Object matrixStack, float s) {
        ((class_4587) matrixStack).method_22905(s, s, s);
    }

    /**
     * Pitch rotation, twin of {@link #translate}.
     */
    private static void rotateX(Object matrixStack, float deg) {
        ((class_4587) matrixStack).method_22907(net.minecraft.class_7833.field_40714.rotationDegrees(deg));
    }

    /**
     * Yaw rotation, twin of {@link #translate}.
     */
    private static void rotateY(Object matrixStack, float deg) {
        ((class_4587) matrixStack).method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(deg));
    }

    /**
     * Roll rotation, twin of {@link #translate}.
     */
    private static void rotateZ(Object matrixStack, float deg) {
        ((class_4587) matrixStack).method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(deg));
    }
}
