// Stand-in for the host game's net.minecraft.class_2757 (ScoreboardScoreUpdateS2CPacket): the stored fields.
package net.minecraft;

public record class_2757(String holder, String objective, int score, java.util.Optional<class_2561> display, java.util.Optional<?> numberFormat) implements class_2596<class_2602> {
}
