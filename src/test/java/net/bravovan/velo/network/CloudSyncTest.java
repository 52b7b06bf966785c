/*
 * Runs one cloud backup round trip against the backend replacement that VeloNet.up starts: backup,
 * list, pin, restore and delete. The steps run in that order because each one uses the backup made
 * by the first. Asynchronous calls report through a callback, so the test seeds a sentinel and
 * waits until it changes; a null result means success.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import net.bravovan.velo.client.cloud.CloudSync;
import org.junit.jupiter.api.Test;

class CloudSyncTest {
    @Test
    void backUpListPinRestoreDelete() throws Exception {
        VeloNet.up();
        // pending differs from the null the callback passes on success, so the wait can tell
        // not-yet from done. It is set again before restore.
        AtomicReference<String> result = new AtomicReference<>("pending");
        CloudSync.backupNow("Mine", result::set);
        VeloNet.await(() -> !"pending".equals(result.get()), "backup");
        assertNull(result.get());

        CloudSync.Listing listing = CloudSync.list();
        assertFalse(listing.plus());
        assertEquals(1, listing.backups().size());
        CloudSync.Backup backup = listing.backups().get(0);
        assertEquals("Mine", backup.label());

        CloudSync.pin(backup.id(), true, "Keep");
        assertTrue(CloudSync.list().backups().get(0).pinned());

        result.set("pending");
        CloudSync.restore(backup, result::set);
        VeloNet.await(() -> !"pending".equals(result.get()), "restore");
        assertNull(result.get());
        assertEquals(2, CloudSync.list().backups().size()); // "Before restore" was kept as a restore point

        CloudSync.delete(backup.id());
        assertTrue(CloudSync.list().backups().stream().noneMatch(b -> b.id().equals(backup.id())));
        CloudSync.tick(); // automatic sync is Velo+: without it nothing starts
        assertFalse(CloudSync.busy());
    }
}
