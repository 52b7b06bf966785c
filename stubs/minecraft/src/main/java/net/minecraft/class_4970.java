// Stand-in for the host game's net.minecraft.class_4970: only what the client code names; no game logic.
package net.minecraft;

public class class_4970 {
    public static class class_4971 {
    }
}
