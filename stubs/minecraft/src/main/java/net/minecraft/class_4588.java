// Stand-in for the host game's net.minecraft.class_4588 (VertexConsumer): only what the client code names; no game logic.
package net.minecraft;

import org.joml.Matrix3x2f;

public interface class_4588 {
    /** vertex(Matrix3x2f pose, x, y) */
    class_4588 method_70815(Matrix3x2f pose, float x, float y);
    /** color(argb) */
    class_4588 method_39415(int argb);

    /** vertex(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ) */
    void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz);

    /** vertex(pose, x, y, z): passed on as one plain vertex */
    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        // Drops the pose, unlike Minecraft, which transforms the point by it first.
        method_23919(x, y, z, 0, 0F, 0F, 0, 0, 0F, 0F, 0F);
        return this;
    }

    /** normal(pose, x, y, z): kept nowhere (no renderer) */
    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) { return this; }
}
