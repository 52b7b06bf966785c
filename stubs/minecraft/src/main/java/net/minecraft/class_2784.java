// Stand-in for the host game's net.minecraft.class_2784 (WorldBorder): only what the client code names.
package net.minecraft;

public class class_2784 {
}
