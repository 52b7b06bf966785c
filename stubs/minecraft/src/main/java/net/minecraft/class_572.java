// Stand-in for the host game's net.minecraft.class_572: only what the client code names; no game logic.
package net.minecraft;

public class class_572<T> extends class_3879 {
    /** head, body, rightArm, leftArm, rightLeg, leftLeg */
    public final class_630 field_3398, field_3391, field_3401, field_27433, field_3392, field_3397;

    public class_572(class_630 root) {
        super(root);
        field_3398 = root.method_32086("head");
        field_3391 = root.method_32086("body");
        field_3401 = root.method_32086("right_arm");
        field_27433 = root.method_32086("left_arm");
        field_3392 = root.method_32086("right_leg");
        field_3397 = root.method_32086("left_leg");
    }
}
