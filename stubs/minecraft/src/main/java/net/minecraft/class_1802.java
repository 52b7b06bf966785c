// Stand-in for the host game's net.minecraft.class_1802: only what the client code names; no game logic.
package net.minecraft;

public class class_1802 {

    /** ELYTRA */
    public static final class_1792 field_8833 = new class_1792();
    /** TOTEM_OF_UNDYING, SHIELD, FISHING_ROD, BOW, CROSSBOW, SPLASH_POTION, POTION, LINGERING_POTION */
    public static final class_1792 field_8288 = new class_1792();
    public static final class_1792 field_8255 = new class_1792();
    public static final class_1792 field_8378 = new class_1792();
    public static final class_1792 field_8102 = new class_1792();
    public static final class_1792 field_8399 = new class_1792();
    public static final class_1792 field_8436 = new class_1792();
    public static final class_1792 field_8574 = new class_1792();
    public static final class_1792 field_8150 = new class_1792();

    /** AIR, WATER_BUCKET, LAVA_BUCKET */
    public static final class_1792 field_8162 = new class_1792();
    public static final class_1792 field_8705 = new class_1792();
    public static final class_1792 field_8187 = new class_1792();
}
