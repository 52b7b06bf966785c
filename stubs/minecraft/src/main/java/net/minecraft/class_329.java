// Stand-in for the host game's net.minecraft.class_329: only what the client code names; no game logic.
package net.minecraft;

public class class_329 {
    /** renderHealthValue: the health last drawn (stored). */
    private int field_2042;
    /** The boss bar overlay: stored. */
    public final class_337 bossBarHud = new class_337();

    /** getBossBarHud() */
    public class_337 method_1740() { return bossBarHud; }

    /** The chat HUD: stored. */
    public final class_338 chatHud = new class_338();

    /** getChatHud() */
    public class_338 method_1743() { return chatHud; }
}
