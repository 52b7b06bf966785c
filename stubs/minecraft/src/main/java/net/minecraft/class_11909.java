// Stand-in for the host game's net.minecraft.class_11909 (a mouse click: position and button).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int method_74245) {
}
