// Stand-in for the host game's net.minecraft.class_6760 (OrderedTick): the stored tick.
package net.minecraft;

public record class_6760<T>(T comp_252, class_2338 comp_253, long comp_254, class_1953 comp_255, long comp_256) {
    /** The execution order: trigger tick, then priority, then the order of scheduling. */
    public static final java.util.Comparator<class_6760<?>> field_35549 = java.util.Comparator.<class_6760<?>>comparingLong(class_6760::comp_254)
            .thenComparing(class_6760::comp_255).thenComparingLong(class_6760::comp_256);
}
