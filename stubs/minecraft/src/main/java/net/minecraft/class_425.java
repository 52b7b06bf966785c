// Stand-in for the host game's net.minecraft.class_425: only what the client code names; no game logic.
package net.minecraft;

public class class_425 extends class_4071 {
}
