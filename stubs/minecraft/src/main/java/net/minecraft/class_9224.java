// Stand-in for the host game's net.minecraft.class_9224 (ResourcePackInfo): the pack's source.
package net.minecraft;

public record class_9224(class_5352 comp_2331) {
}
