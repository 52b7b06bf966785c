package net.bravovan.velo.devbuild.colors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3965;

/**
 * Reads the colour of whatever the crosshair is on.
 * <p>
 * The colour is the block's map colour. It is coarse and never transparent,
 * but almost every block has one.
 */
@Environment(EnvType.CLIENT)
final class BlockColor {

    private BlockColor() {}

    /** Whether no screen is open. */
    static boolean noScreen() {
        return class_310.method_1551().field_1755 == null;
    }

    /** The packed RGB of the block under the crosshair, or -1 if nothing is. */
    static int underCrosshair() {
        class_310 client = class_310.method_1551();
        // A miss, an entity hit or no loaded world all give -1; a real colour is masked to 24 bits
        // and is never negative.
        if (client.field_1687 == null || !(client.field_1765 instanceof class_3965 hit)
                || hit.method_17783() != class_239.class_240.field_1332)
            return -1;
        class_2338 pos = hit.method_17777();
        // The map colour is read from the block state at that position, so it follows the state
        // and not only the block type.
        return client.field_1687.method_8320(pos).method_26205(client.field_1687, pos).field_16011;
    }
}
