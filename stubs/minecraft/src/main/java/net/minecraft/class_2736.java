// Stand-in for the host game's net.minecraft.class_2736 (ScoreboardDisplayS2CPacket): the stored fields.
package net.minecraft;

public record class_2736(class_8646 slot, String name) implements class_2596<class_2602> {
    public class_2736(class_8646 slot, class_266 objective) { this(slot, objective == null ? "" : objective.method_1113()); }
}
