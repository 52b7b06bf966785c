// Stand-in for the host game's net.minecraft.class_1068 (DefaultSkinHelper): no skin table; it hands out one stored
// default skin (the game's wide Steve unless the launcher or a test stores another).
package net.minecraft;

import java.util.UUID;

public class class_1068 {
    /** The default skin to hand out. */
    public static class_8685 skin = new class_8685(new class_12079.class_10726(class_2960.method_60656("entity/player/wide/steve"),
            class_2960.method_60656("textures/entity/player/wide/steve.png")), null, null, class_7920.field_41123, true);

    /** getSkinTextures(UUID) */
    public static class_8685 method_4648(UUID uuid) { return skin; }
}
