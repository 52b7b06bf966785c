/*
 * Checks the store client against the local test server. After a forced refresh, the wallet and
 * catalog are loaded and empty. Velo Plus checkout must then be refused with a fixed message.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import net.bravovan.velo.client.network.StoreClient;
import org.junit.jupiter.api.Test;

class StoreClientTest {
    @Test
    void storeAnswersUnpaidAndVeloPlusIsRefused() throws Exception {
        VeloNet.up();
        AtomicReference<Boolean> loaded = new AtomicReference<>(false);
        // The callback only sets a flag, and VeloNet.await polls it while running the client's
        // queued tasks.
        StoreClient.refresh(true, () -> loaded.set(true));
        VeloNet.await(loaded::get, "store refresh");
        assertTrue(StoreClient.walletLoaded() && StoreClient.catalogLoaded());
        assertEquals(0, StoreClient.balance());
        assertFalse(StoreClient.plus());
        assertTrue(StoreClient.owned().isEmpty());

        AtomicReference<String> error = new AtomicReference<>();
        // The success callback writes into the same reference as the error callback, so a checkout
        // that wrongly opened would fail the final equality rather than time out.
        StoreClient.plusCheckout(url -> error.set("opened " + url), error::set);
        // The trial's failure handler ignores its error, so the wait ends only on the checkout
        // answer or a trial that started.
        StoreClient.plusTrial(() -> error.set("trial started"), e -> {});
        VeloNet.await(() -> error.get() != null, "checkout answer");
        assertEquals("Checkout isn't available on this server", error.get());
    }
}
