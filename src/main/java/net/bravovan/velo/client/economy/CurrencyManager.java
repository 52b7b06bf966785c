package net.bravovan.velo.client.economy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.network.StoreClient;

/** Shim: callers read the credit balance. The net layer is {@link StoreClient}. */
@Environment(EnvType.CLIENT)
public final class CurrencyManager {
    private CurrencyManager() {}

    /**
     * The balance value comes straight from StoreClient.
     */
    public static int balance() { return StoreClient.balance(); }
}
