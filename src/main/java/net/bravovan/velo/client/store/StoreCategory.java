package net.bravovan.velo.client.store;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The shelves of the cloak catalog. */
@Environment(EnvType.CLIENT)
public enum StoreCategory {
    /** Cloaks ("cape" items of the server catalogue). */
    CAPES
}
