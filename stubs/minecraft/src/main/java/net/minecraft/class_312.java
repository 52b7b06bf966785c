// Stand-in for the host game's net.minecraft.class_312 (Mouse): stored cursor position; a wheel turn goes to the
// open screen, else to the game (on the stand-in only counted: there is no hotbar logic).
package net.minecraft;

public class class_312 {
    private final class_310 client;
    /** x / y (scaled GUI coordinates on the stand-in) */
    public double field_1795;
    public double field_1794;
    /** Wheel turns the game took while no screen was open (the real game scrolls the hotbar). */
    public double scrolledInGame;

    public class_312(class_310 client) { this.client = client; }

    /** getX() / getY() */
    public double method_1603() { return field_1795; }
    public double method_1604() { return field_1794; }

    /** onMouseScroll(window, horizontal, vertical) */
    public void method_1598(long window, double horizontal, double vertical) {
        // The window argument is ignored; the game drops scrolls from any other window.
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25401(field_1795, field_1794, horizontal, vertical);
        else scrolledInGame += vertical;
    }

    /** Whether the cursor is locked to the game (grabbed). */
    public boolean cursorLocked;

    /** lockCursor() */
    public void method_1612() { cursorLocked = true; }
}
