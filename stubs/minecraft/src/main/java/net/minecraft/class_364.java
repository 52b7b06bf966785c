// Stand-in for the host game's net.minecraft.class_364 (Element): the input handlers a screen hands on; all
// default to "not handled".
package net.minecraft;

public interface class_364 {
    /** mouseClicked(Click, doubled) */
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }
    /** mouseReleased(Click) */
    default boolean method_25406(class_11909 click) { return false; }
    /** mouseDragged(Click, deltaX, deltaY) */
    default boolean method_25403(class_11909 click, double dx, double dy) { return false; }
    /** mouseScrolled(x, y, horizontal, vertical) */
    default boolean method_25401(double x, double y, double horizontal, double vertical) { return false; }
    /** keyPressed(KeyInput) */
    default boolean method_25404(class_11908 input) { return false; }
    /** keyReleased(KeyInput) */
    default boolean method_16803(class_11908 input) { return false; }
    /** charTyped(CharInput) */
    default boolean method_25400(class_11905 input) { return false; }
    /** isMouseOver(x, y) */
    default boolean method_25405(double x, double y) { return false; }
    /** setFocused(boolean) */
    void method_25365(boolean focused);
    /** isFocused() */
    boolean method_25370();
}
