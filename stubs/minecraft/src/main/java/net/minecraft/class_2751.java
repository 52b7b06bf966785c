// Stand-in for the host game's net.minecraft.class_2751 (ScoreboardObjectiveUpdateS2CPacket): the stored fields.
package net.minecraft;

public record class_2751(String name, int mode) implements class_2596<class_2602> {
    public class_2751(class_266 objective, int mode) { this(objective.method_1113(), mode); }
}
