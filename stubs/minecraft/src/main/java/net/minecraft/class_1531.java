// Stand-in for the host game's net.minecraft.class_1531 (ArmorStandEntity): only what the client code names; no game logic.
package net.minecraft;

public class class_1531 extends class_1309 {
}
