// Stand-in for the host game's net.minecraft.class_329: only what the client code names; no game logic.
package net.minecraft;

public class class_329 {
    /** The boss bar overlay: stored. */
    public final class_337 bossBarHud = new class_337();

    /** getBossBarHud() */
    public class_337 method_1740() { return bossBarHud; }
}
