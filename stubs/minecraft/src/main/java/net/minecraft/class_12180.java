// Stand-in for the host game's net.minecraft.class_12180: only what the client code names; no game logic.
package net.minecraft;

public class class_12180 {
    /** Boxes asked for, with their style (the stand-in draws nothing). */
    public static final java.util.List<Object[]> BOXES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** box(box, style) */
    public static void method_75541(class_238 box, class_12179 style) { BOXES.add(new Object[] {box, style}); }

    /** Lines asked for: from, to, colour, width (the stand-in draws nothing). */
    public static final java.util.List<Object[]> LINES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** line(from, to, color, width) */
    public static void method_75546(class_243 from, class_243 to, int color, float width) { LINES.add(new Object[] {from, to, color, width}); }
}
