// Stand-in for the host game's net.minecraft.class_8710 (CustomPayload): a mod packet with its id.
package net.minecraft;

public interface class_8710 {
    /** getId() */
    class_9154<? extends class_8710> method_56479();

    /** A payload id. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
    }
}
