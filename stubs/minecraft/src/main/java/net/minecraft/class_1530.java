// Stand-in for the host game's net.minecraft.class_1530: only what the client code names; no game logic.
package net.minecraft;

public class class_1530 extends class_1297 {
}
