// Stand-in for the host game's net.minecraft.class_433 (GameMenuScreen, the pause menu): the game's menu buttons
// (Back to Game, Statistics, Options..., Disconnect) and what the client code names.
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

    /** init(): the game's own buttons when the menu shows (Advancements, the feedback and LAN rows are not stood in for). */
    @Override
    protected void method_25426() {
        if (!showMenu) return;
        int x = field_22789 / 2 - 102, y = field_22790 / 4 + 8;
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.returnToGame"),
                b -> field_22787.method_1507(null)).method_46434(x, y, 204, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.stats"),
                b -> field_22787.method_1507(new class_447(this, field_22787.field_1724.method_3143()))).method_46434(x + 106, y + 24, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.options"),
                b -> field_22787.method_1507(new class_429(this, field_22787.field_1690))).method_46434(x, y + 48, 98, 20).method_46431());
        // Always ends on the title screen; the game returns to the multiplayer list after leaving
        // a server.
        method_37063(class_4185.method_46430(class_2561.method_43471(field_22787.method_1542() ? "menu.returnToMenu" : "menu.disconnect"),
                b -> field_22787.method_76795(new class_442(), false)).method_46434(x, y + 96, 204, 20).method_46431());
    }

    /** render(): draws the children (the stand-in has no panorama or logo). */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
