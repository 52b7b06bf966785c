// Stand-in for the host game's net.minecraft.class_3989: only what the client code names; no game logic.
package net.minecraft;

public class class_3989 extends class_3988 {
}
