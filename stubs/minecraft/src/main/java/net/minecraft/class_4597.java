// Stand-in for the host game's net.minecraft.class_4597: only what the client code names; no game logic.
package net.minecraft;

public class class_4597 {
    /** The layers getBuffer was asked for, in order (the stand-in draws nothing). */
    public final java.util.List<class_1921> layers = new java.util.ArrayList<>();

    /** getBuffer(layer): a vertex consumer that keeps nothing. */
    public class_4588 getBuffer(class_1921 layer) {
        layers.add(layer);
        // Discards every vertex, unlike Minecraft, which buffers them for drawing.
        return new class_4588() {
            @Override public class_4588 method_70815(org.joml.Matrix3x2f pose, float x, float y) { return this; }
            @Override public class_4588 method_39415(int argb) { return this; }
            @Override public void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                    float nx, float ny, float nz) {}
        };
    }
    public static class class_4598 {
    }
}
