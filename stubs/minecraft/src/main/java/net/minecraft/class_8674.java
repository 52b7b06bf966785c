// Stand-in for the host game's net.minecraft.class_8674: only what the client code names; no game logic.
package net.minecraft;

public class class_8674 implements class_2547 {
}
