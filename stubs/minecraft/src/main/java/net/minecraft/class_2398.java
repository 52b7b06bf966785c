// Stand-in for the host game's net.minecraft.class_2398 (ParticleTypes): the particle kinds the client code names.
package net.minecraft;

public class class_2398 {
    /** HEART, FLAME, ENCHANT, SOUL, TOTEM_OF_UNDYING, ELECTRIC_SPARK, NOTE, CLOUD, CRIT */
    public static final class_2400 field_11201 = new class_2400();
    public static final class_2400 field_11240 = new class_2400();
    public static final class_2400 field_11208 = new class_2400();
    public static final class_2400 field_22246 = new class_2400();
    public static final class_2400 field_11220 = new class_2400();
    public static final class_2400 field_29644 = new class_2400();
    public static final class_2400 field_11224 = new class_2400();
    public static final class_2400 field_11204 = new class_2400();
    public static final class_2400 field_11205 = new class_2400();
    /** BLOCK */
    public static final class_2396<class_2388> field_11217 = new class_2396<>();
}
