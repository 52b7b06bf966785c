// Stand-in for the host game's net.minecraft.class_2716: only what the client code names; no game logic.
package net.minecraft;

public class class_2716 {
}
