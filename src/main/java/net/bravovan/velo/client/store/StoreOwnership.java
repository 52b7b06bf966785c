package net.bravovan.velo.client.store;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.network.StoreClient;

/**
 * Client view over Store purchases. Ownership is the {@link StoreClient}
 * sync set.
 */
@Environment(EnvType.CLIENT)
public final class StoreOwnership {

    private StoreOwnership() {
    }

    /**
     * Delegates to the synced set, so this reports false until StoreClient has received ownership
     * data.
     */
    public static boolean owns(String itemId) {
        return StoreClient.owns(itemId);
    }
}
