// Stand-in for the host game's net.minecraft.class_11719: only what the client code names; no game logic.
package net.minecraft;

public class class_11719 {
    public static class class_11721 {
    }
}
