// Stand-in for the host game's net.minecraft.class_1656 (PlayerAbilities): stored flags only; no game logic.
package net.minecraft;

public class class_1656 {
    /** flying */
    public boolean field_7479;

    /** Fly speed: stored. */
    public float flySpeed = 0.05F;
    /** setFlySpeed(speed) */
    public void method_7248(float speed) { flySpeed = speed; }
}
