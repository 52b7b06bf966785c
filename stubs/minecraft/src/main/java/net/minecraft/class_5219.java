// Stand-in for the host game's net.minecraft.class_5219 (SaveProperties): the world's stored name.
package net.minecraft;

public interface class_5219 {
    /** getLevelName() */
    String method_150();
}
