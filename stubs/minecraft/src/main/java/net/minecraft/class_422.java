// Stand-in for the host game's net.minecraft.class_422: a screen only, drawing nothing of its own.
package net.minecraft;

public class class_422 extends class_437 {
    public class_422() { super(class_2561.method_43473()); }
}
