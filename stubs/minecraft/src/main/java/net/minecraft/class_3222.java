// Stand-in for the host game's net.minecraft.class_3222: only what the client code names; no game logic.
package net.minecraft;

public class class_3222 extends class_1657 {
}
