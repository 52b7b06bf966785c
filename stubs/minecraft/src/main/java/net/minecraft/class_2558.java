// Stand-in for the host game's net.minecraft.class_2558 (ClickEvent): only the type; no game logic.
package net.minecraft;

public class class_2558 {
}
