// Stand-in for the host game's net.minecraft.class_4068 (Drawable).
package net.minecraft;

@FunctionalInterface
public interface class_4068 {
    /** render(DrawContext, mouseX, mouseY, delta) */
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
