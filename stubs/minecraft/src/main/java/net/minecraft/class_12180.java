// Stand-in for the host game's net.minecraft.class_12180: only what the client code names; no game logic.
package net.minecraft;

public class class_12180 {
    /** Boxes asked for, with their style (the stand-in draws nothing). */
    public static final java.util.List<Object[]> BOXES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** box(box, style) */
    public static void method_75541(class_238 box, class_12179 style) { BOXES.add(new Object[] {box, style}); }
}
