// Stand-in for the host game's net.minecraft.class_1293 (StatusEffectInstance): an effect with its strength and time.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> type;
    private final int duration;
    /** Amplifier: stored. */
    public int amplifier;

    public class_1293(class_6880<class_1291> type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    /** getEffectType() */
    public class_6880<class_1291> method_5579() { return type; }
    /** getAmplifier() */
    public int method_5578() { return amplifier; }
    /** getDuration() */
    public int method_5584() { return duration; }
}
