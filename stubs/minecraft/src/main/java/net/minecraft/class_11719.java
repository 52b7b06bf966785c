// Stand-in for the host game's net.minecraft.class_11719 (a style's font description): only what the client code names.
package net.minecraft;

public interface class_11719 {
    /** The font resource a style names. */
    record class_11721(class_2960 comp_4590) implements class_11719 {
    }
}
