// Stand-in for the host game's net.minecraft.class_1294 (StatusEffects): the effects the client code names.
package net.minecraft;

public class class_1294 {
    /** FIRE_RESISTANCE, BLINDNESS, NIGHT_VISION */
    public static final class_6880<class_1291> field_5918 = new class_6880<>(new class_1291());
    public static final class_6880<class_1291> field_5919 = new class_6880<>(new class_1291());
    public static final class_6880<class_1291> field_5925 = new class_6880<>(new class_1291());
}
