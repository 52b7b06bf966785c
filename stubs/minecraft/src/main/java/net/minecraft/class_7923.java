// Stand-in for the host game's net.minecraft.class_7923: only what the client code names; no game logic.
package net.minecraft;

public class class_7923 {
}
