// Stand-in for the host game's net.minecraft.class_11555 (PackVersion): a pack format, major and minor.
package net.minecraft;

public record class_11555(int comp_4416, int comp_4417) {
}
