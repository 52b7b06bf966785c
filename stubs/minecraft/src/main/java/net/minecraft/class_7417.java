// Stand-in for the host game's net.minecraft.class_7417 (TextContent): what a text is made of.
package net.minecraft;

public interface class_7417 {
}
