// Stand-in for the host game's net.minecraft.class_11905 (a typed character: code point, modifiers).
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
}
