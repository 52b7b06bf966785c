// Stand-in for the host game's net.minecraft.class_2806: only what the client code names; no game logic.
package net.minecraft;

public class class_2806 {
    /** FULL */
    public static final class_2806 field_12803 = new class_2806();
}
