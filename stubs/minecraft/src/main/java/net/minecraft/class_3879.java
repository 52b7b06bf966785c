// Stand-in for the host game's net.minecraft.class_3879: only what the client code names; no game logic.
package net.minecraft;

public class class_3879 {
    /** The model's root part. */
    protected final class_630 root;

    public class_3879(class_630 root) { this.root = root; }

    /** getRootPart() */
    public class_630 method_63512() { return root; }

    /** How often render(matrices, vertices, light, overlay) was called (the stand-in draws nothing). */
    public int renders;

    /** render(matrices, vertices, light, overlay) */
    public void method_60879(class_4587 matrices, class_4588 vertices, int light, int overlay) { renders++; }
}
