// Stand-in for the host game's net.minecraft.class_2568 (HoverEvent): only the type; no game logic.
package net.minecraft;

public class class_2568 {
}
