// Stand-in for the host game's net.minecraft.class_12179: only what the client code names; no game logic.
package net.minecraft;

/** DrawStyle: how a gizmo is drawn (fill colour, or stroke colour and width). */
public final class class_12179 {
    public final int fill, stroke;
    public final float width;

    private class_12179(int fill, int stroke, float width) {
        this.fill = fill;
        this.stroke = stroke;
        this.width = width;
    }

    /** filled(argb) */
    public static class_12179 method_75539(int argb) { return new class_12179(argb, 0, 0f); }

    /** stroked(argb, width) */
    public static class_12179 method_75536(int argb, float width) { return new class_12179(0, argb, width); }
}
