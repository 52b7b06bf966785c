// Stand-in for the host game's net.minecraft.class_7471 (SignedMessage): handed to chat listeners.
package net.minecraft;

public class class_7471 {
}
