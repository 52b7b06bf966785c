// Stand-in for the host game's net.minecraft.class_4174 (FoodComponent): nutrition and saturation.
package net.minecraft;

public record class_4174(int comp_2491, float comp_2492) {
}
