// Stand-in for the host game's net.minecraft.class_525: a screen only, drawing nothing of its own.
package net.minecraft;

public class class_525 extends class_437 {
    public class_525() { super(class_2561.method_43473()); }

    /** show(client, onClosed): opens the create-world screen. */
    public static void method_31130(class_310 client, Runnable onClosed) { client.method_1507(new class_525()); }
}
