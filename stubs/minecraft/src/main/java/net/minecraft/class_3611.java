// Stand-in for the host game's net.minecraft.class_3611 (Fluid): only what the client code names.
package net.minecraft;

public class class_3611 {
}
