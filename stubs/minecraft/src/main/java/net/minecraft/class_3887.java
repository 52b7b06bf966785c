// Stand-in for the host game's net.minecraft.class_3887: only what the client code names; no game logic.
package net.minecraft;

public abstract class class_3887<T, U> {
    private final class_3883<T, U> context;

    public class_3887(class_3883<T, U> context) { this.context = context; }

    /** getContextModel() */
    public U method_17165() { return context.method_4038(); }

    /** render(matrices, queue, light, state, limbAngle, limbDistance) */
    public abstract void method_4199(class_4587 matrices, class_11659 queue, int light, T state, float limbAngle, float limbDistance);
}
