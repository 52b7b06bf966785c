// Stand-in for the host game's net.minecraft.class_442 (TitleScreen): the screen only, drawing nothing of its own.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43471("narrator.screen.title")); }

    /** init(): the game's own buttons are not stood in for; mods add theirs here. */
    @Override
    protected void method_25426() {}

    /** render(): draws the children (the stand-in has no panorama or logo). */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
