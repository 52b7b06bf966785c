// Stand-in for the host game's net.minecraft.class_310 (the game client): only what the client code names; no game logic.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public class_310() { instance = this; }

    public static class_310 method_1551() { return instance; }
}
