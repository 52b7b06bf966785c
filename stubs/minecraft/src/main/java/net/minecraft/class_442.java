// Stand-in for the host game's net.minecraft.class_442 (TitleScreen): the screen only, drawing nothing of its own.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43471("narrator.screen.title")); }
}
