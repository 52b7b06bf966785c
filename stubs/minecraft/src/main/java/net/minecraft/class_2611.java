// Stand-in for the host game's net.minecraft.class_2611: only what the client code names; no game logic.
package net.minecraft;

public class class_2611 extends class_2586 {
}
