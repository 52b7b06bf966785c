// Stand-in for the host game's net.minecraft.class_630: only what the client code names; no game logic.
package net.minecraft;

public class class_630 {
    public static class class_593 {
    }
    public static class class_618 {
    }
    public static class class_628 {
    }
}
