// Stand-in for the host game's net.minecraft.class_10182 (PlayerPosition): the stored fields.
package net.minecraft;

public record class_10182(class_243 comp_3148, class_243 comp_3149, float comp_3150, float comp_3151) {
}
