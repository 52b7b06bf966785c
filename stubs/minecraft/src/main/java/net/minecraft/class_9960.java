// Stand-in for the host game's net.minecraft.class_9960 (DefaultFramebufferSet).
package net.minecraft;

public class class_9960 {
    /** MAIN_ONLY: the external target ids of a chain drawing to the main target. */
    public static final java.util.Set<class_2960> field_53902 = java.util.Set.of(class_2960.method_60655("minecraft", "main"));
}
