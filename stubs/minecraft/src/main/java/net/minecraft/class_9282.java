// Stand-in for the host game's net.minecraft.class_9282 (DyedColorComponent): the stored colour.
package net.minecraft;

public record class_9282(int comp_2384) {
}
