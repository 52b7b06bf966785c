// Stand-in for the host game's net.minecraft.class_6595 (SaveVersion / data version): the stored number.
package net.minecraft;

public record class_6595(int comp_4038) {
}
