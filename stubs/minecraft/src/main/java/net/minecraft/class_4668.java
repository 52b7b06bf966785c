// Stand-in for the host game's net.minecraft.class_4668: only what the client code names; no game logic.
package net.minecraft;

public class class_4668 {
    public static class class_4677 {
    }
}
