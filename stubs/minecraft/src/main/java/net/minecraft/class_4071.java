// Stand-in for the host game's net.minecraft.class_4071 (Overlay): a full-screen overlay such as the reload screen.
package net.minecraft;

public abstract class class_4071 {
}
