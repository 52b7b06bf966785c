// Stand-in for the host game's net.minecraft.class_433 (GameMenuScreen, the pause menu): only what the client code names.
package net.minecraft;

public class class_433 extends class_437 {
    /** Whether the menu buttons are shown (false for the F3+Esc pause without menu). */
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43471("menu.game"));
        this.showMenu = showMenu;
    }

    /** shouldShowMenu() */
    public boolean method_47620() { return showMenu; }

    /** isShowingMenu(): the pause menu shows its buttons. */
    public boolean method_53558() { return showMenu; }

    /** init(): the game's own buttons are not stood in for; mods add theirs here. */
    @Override
    protected void method_25426() {}

    /** render(): draws the children (the stand-in has no panorama or logo). */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
