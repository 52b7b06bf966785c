/*
 * Static helpers that poll two key bindings from the client's field_1690 options and trigger a
 * local class_1268.field_5808 swing for the player in field_1724.
 */
package net.bravovan.velo.client.modules.pvp;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Input and local-player helpers for the old animations. */
@Environment(EnvType.CLIENT)
final class OldAnimationsInput {

    /**
     * Never instantiated; only the static methods are used.
     */
    private OldAnimationsInput() { }

    static boolean attackDown() {
        return class_310.method_1551().field_1690.field_1886.method_1434();
    }

    static boolean useDown() {
        return class_310.method_1551().field_1690.field_1904.method_1434();
    }

    static void localSwing() {
        class_746 player = class_310.method_1551().field_1724;
        // Does nothing while field_1724 is null.
        if (player != null) player.method_23667(class_1268.field_5808, false);
    }
}
