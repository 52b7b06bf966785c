// Stand-in for the host game's net.minecraft.class_2556 (MessageType): its parameters are handed to chat listeners.
package net.minecraft;

public class class_2556 {
    public static class class_7602 {
    }
}
