// Stand-in for the host game's net.minecraft.class_3532: only what the client code names; no game logic.
package net.minecraft;

public class class_3532 {
    /** lerp(delta, start, end) */
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }

    /** lerpAngleDegrees(delta, start, end): the short way round */
    public static float method_17821(float delta, float start, float end) {
        float d = (end - start) % 360F;
        if (d >= 180F) d -= 360F;
        if (d < -180F) d += 360F;
        return start + delta * d;
    }

    /** fractionalPart(value) */
    public static double method_15385(double value) { return value - Math.floor(value); }
}
