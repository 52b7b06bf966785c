// Stand-in for the host game's net.minecraft.class_10124 (ConsumableComponent): consume time (seconds) and effects.
package net.minecraft;

public record class_10124(float comp_3085, java.util.List<class_10134> comp_3089) {
}
