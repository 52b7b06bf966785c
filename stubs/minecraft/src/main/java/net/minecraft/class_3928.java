// Stand-in for the host game's net.minecraft.class_3928 (LevelLoadingScreen): the screen only, drawing nothing of its own.
package net.minecraft;

public class class_3928 extends class_437 {
    public class_3928() { super(class_2561.method_43473()); }
}
