// Stand-in for the host game's net.minecraft.class_1068 (DefaultSkinHelper): no skin table; it hands out the skin
// the launcher or a test stored.
package net.minecraft;

import java.util.UUID;

public class class_1068 {
    /** The default skin to hand out (set by the launcher or a test). */
    public static class_8685 skin;

    /** getSkinTextures(UUID) */
    public static class_8685 method_4648(UUID uuid) { return skin; }
}
