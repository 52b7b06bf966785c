// Stand-in for the host game's net.minecraft.class_898: only what the client code names; no game logic.
package net.minecraft;

public class class_898 {
    /** Whether entities pass the frustum check: stored (the stand-in has no frustum). */
    public boolean inView = true;

    /** shouldRender(entity, frustum, x, y, z) */
    public boolean method_3950(class_1297 entity, class_4604 frustum, double x, double y, double z) { return inView; }
}
