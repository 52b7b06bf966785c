// Stand-in for the host game's net.minecraft.class_10132 (ApplyEffectsConsumeEffect): effects and their probability.
package net.minecraft;

public record class_10132(java.util.List<class_1293> comp_3094, float comp_3095) implements class_10134 {
}
