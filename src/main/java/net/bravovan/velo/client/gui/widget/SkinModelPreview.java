package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_310;
import net.minecraft.class_8685;

/** The skin the menu avatar wears: the player's own in a world, else the account's default skin. */
@Environment(EnvType.CLIENT)
public final class SkinModelPreview {

    private SkinModelPreview() {
    }

    public static class_8685 current() {
        class_310 client = class_310.method_1551();
        // In a world this is the player's actual skin. Otherwise it is the default skin picked
        // from the session account.
        if (client.field_1724 != null) return client.field_1724.method_52814();
        return class_1068.method_4648(client.method_1548().method_44717());
    }
}
