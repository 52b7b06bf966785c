// Stand-in for the host game's net.minecraft.class_10134 (ConsumeEffect): something consuming an item does.
package net.minecraft;

public interface class_10134 {
}
