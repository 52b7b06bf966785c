// Stand-in for the host game's net.minecraft.class_746: only what the client code names; no game logic.
package net.minecraft;

public class class_746 extends class_742 {
}
