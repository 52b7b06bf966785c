// Stand-in for the host game's net.minecraft.class_4604 (Frustum).
package net.minecraft;

public class class_4604 {
    /** What isVisible answers: stored, set by the launcher or a test. */
    public boolean visible = true;

    /** isVisible(box) */
    public boolean method_23093(class_238 box) { return visible; }
}
