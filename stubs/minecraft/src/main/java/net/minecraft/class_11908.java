// Stand-in for the host game's net.minecraft.class_11908 (a key input: key code, scan code, modifiers).
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
