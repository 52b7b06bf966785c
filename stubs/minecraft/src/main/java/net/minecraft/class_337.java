// Stand-in for the host game's net.minecraft.class_337: only what the client code names; no game logic.
package net.minecraft;

public class class_337 {
    /** render(DrawContext): the stand-in holds no boss bars, so nothing is drawn. */
    public void method_1796(class_332 context) {}

    /** The live boss bars by id: stored, set by the launcher or a test. */
    private final java.util.Map<java.util.UUID, class_1259> field_2060 = new java.util.LinkedHashMap<>();
}
