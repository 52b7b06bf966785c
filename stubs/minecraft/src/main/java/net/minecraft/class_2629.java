// Stand-in for the host game's net.minecraft.class_2629 (BossBarS2CPacket): the stored bar.
package net.minecraft;

public record class_2629(class_1259 bar) implements class_2596<class_2602> {
    /** add(bar) */
    public static class_2629 method_34089(class_1259 bar) { return new class_2629(bar); }
}
