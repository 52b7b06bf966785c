package net.bravovan.velo.client.store;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CapePhysicsPreset;
import net.bravovan.velo.client.network.StoreClient;

/**
 * Re-materializes purchased Store items that are missing locally, so owned
 * cloaks reappear.
 *
 * For each owned item:
 *
 * 1. A present bundle whose sourceItemId matches gets its art refreshed when
 *    the Store GIF bytes differ from the bundle's copy.
 * 2. Otherwise, an import still sitting on disk is re-adopted via
 *    {@link CapeManager#adoptFromDisk}.
 * 3. Otherwise, the item is re-imported from the Store's own GIF.
 */
@Environment(EnvType.CLIENT)
public final class StoreRestore {

    private StoreRestore() {
    }

    private static final AtomicBoolean PENDING = new AtomicBoolean();

    /**
     * Debounced restore: repeated calls before the pass runs collapse into a
     * single pass on the client thread.
     */
    public static void scheduleRestore() {
        // Only the first caller queues a pass; the flag clears when the pass starts, so a call
        // during a pass schedules another one.
        if (PENDING.compareAndSet(false, true)) {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                PENDING.set(false);
                restoreMissing();
            });
        }
    }

    /**
     * Safe to call repeatedly: present bundles are not re-imported.
     */
    public static synchronized void restoreMissing() {
        // Synchronized so concurrent passes cannot both import the same missing item.
        for (String itemId : StoreClient.owned()) {
            // A bundle counts as present by its sourceItemId, whatever its display name or id.
            boolean present = CapeManager.allBundles().values().stream()
                    .map(CapeDefinition::sourceItemId)
                    .anyMatch(id -> Objects.equals(id, itemId));
            if (present) {
                refreshArtIfChanged(itemId);
                continue;
            }
            if (CapeManager.adoptFromDisk(itemId)) {
                continue; // deleted cloak restored from its on-disk import
            }
            // Items absent from the catalog or whose assets are not ready are skipped silently and
            // retried on the next pass.
            StoreCatalog.byId(itemId)
                    .filter(StoreAssets::ready)
                    .ifPresent(item -> {
                        try (InputStream in = StoreAssets.openGif(item)) {
                            // Passing item.id() as the source id lets later passes recognise this
                            // bundle as present and avoid importing it again.
                            CapeManager.importAnimatedGif(item.name(), in,
                                    CapePhysicsPreset.defaults(), item.id());
                        } catch (Exception e) {
                            BravoVan.LOGGER.warn("Couldn't restore owned store item {}", itemId, e);
                        }
                    });
        }
    }

    /** Bundle/GIF-version pairs already compared, so each is checked once.
     * Entries are removed on failure so they retry. */
    private static final Set<String> CHECKED = ConcurrentHashMap.newKeySet();

    /**
     * A single low-priority daemon thread keeps byte comparisons serial and does not keep the JVM
     * alive.
     */
    private static final ExecutorService CHECKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Velo cloak art check");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Replaces an owned cloak's animated art when the current Store GIF bytes
     * differ from the bundle's frames.gif. The comparison runs off-thread;
     * only a real change hops to the client thread.
     */
    private static void refreshArtIfChanged(String itemId) {
        StoreCatalog.byId(itemId)
                .filter(StoreAssets::ready)
                .ifPresent(item -> {
                    // Without a sha, the resource location serves as the version, so new art under
                    // the same path is not checked again.
                    String version = item.gifSha() != null ? item.gifSha() : String.valueOf(item.gifResource());
                    CapeManager.allBundles().values().stream()
                            .filter(d -> Objects.equals(d.sourceItemId(), itemId) && d.animated() && d.bundleFile() != null)
                            .forEach(definition -> {
                                // Marks the pair before the check runs, so repeated restore passes
                                // queue at most one comparison per bundle and version.
                                if (!CHECKED.add(definition.id() + "|" + version)) return;
                                CHECKER.submit(() -> {
                                    try {
                                        // Identical bytes mean the bundle already has the newest art.
                                        byte[] current;
                                        try (InputStream in = StoreAssets.openGif(item)) {
                                            current = in.readAllBytes();
                                        }
                                        // Reading both byte arrays happens on the checker thread;
                                        // only replacement touches CapeManager from the client
                                        // thread.
                                        byte[] copy = CapeManager.readBundleEntryBytes(definition, "frames.gif");
                                        if (Arrays.equals(current, copy)) return;
                                        class_310.method_1551().execute(() -> {
                                            try {
                                                CapeManager.replaceAnimatedArt(definition, current);
                                                BravoVan.LOGGER.info("Updated cloak {} to its new Store art", item.name());
                                            } catch (Exception e) {
                                                // Forgetting the pair lets a later restore pass try
                                                // the replacement again.
                                                CHECKED.remove(definition.id() + "|" + version);
                                                BravoVan.LOGGER.warn("Couldn't update cloak {} to its new art", itemId, e);
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Any read failure, including a missing bundle entry, also
                                        // clears the pair so it is retried.
                                        CHECKED.remove(definition.id() + "|" + version);
                                    }
                                });
                            });
                });
    }
}
