package net.bravovan.velo.client.cosmetics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.config.VeloPaths;

/**
 * Notices the per-account cosmetic files changing on disk behind the manager
 * caches' backs, reloads the affected manager and then syncs with the server.
 *
 * Files are polled by modification time and size every ten ticks.
 */
@Environment(EnvType.CLIENT)
public final class LockerFileSync {

    /** The per-account equip files behind the manager caches. */
    private static final Map<String, Runnable> FILES = new LinkedHashMap<>();

    static {
        // Insertion order sets the reload order when several files change in one check.
        FILES.put("cosmetics-cape.json", CapeManager::reloadEquipped);
        FILES.put("cosmetics-wings.json", WingsManager::reloadFromDisk);
        FILES.put("cosmetics-aura.json", AuraManager::reloadFromDisk);
        FILES.put("cosmetics-wear.json", WearManager::reloadFromDisk);
        FILES.put("cosmetics-killfx.json", KillFxManager::reloadFromDisk);
        FILES.put("cosmetics-emotes.json", EmoteCatalog::reloadFromDisk);
    }

    private static final Map<String, Long> STAMPS = new HashMap<>();

    private static String account;
    private static long capesStamp = Long.MIN_VALUE;
    private static int ticks;

    private LockerFileSync() {
    }

    public static void tick() {
        // Only every tenth tick does any disk work.
        if (++ticks % 10 != 0) return;

        // on the first check or after an account switch, only record the stamps
        boolean first = !Objects.equals(account, VeloPaths.account())
                || capesStamp == Long.MIN_VALUE;
        account = VeloPaths.account();

        boolean changed = false;

        for (Map.Entry<String, Runnable> entry : FILES.entrySet()) {
            long stamp = stamp(VeloPaths.accountConfig(entry.getKey()));
            // A file seen for the first time, with no earlier stamp, counts as changed.
            Long before = STAMPS.put(entry.getKey(), stamp);
            if (!first && (before == null || before != stamp)) {
                run(entry.getValue());
                changed = true;
            }
        }

        // any change among the cape files reloads the capes
        long capes = capesStamp();
        // The cape folder has its own stamp because CapeManager reloads its library apart from the
        // equipped file.
        if (!first && capes != capesStamp) {
            run(CapeManager::reloadFromDisk);
            changed = true;
        }
        capesStamp = capes;

        // One server sync per check, however many files changed.
        if (changed) net.bravovan.velo.client.network.VeloServerClient.syncSoon();
    }

    private static void run(Runnable reload) {
        // a reload that throws must not stop the others
        try {
            reload.run();
        } catch (RuntimeException e) {
            net.bravovan.velo.BravoVan.LOGGER.debug("Locker sync reload failed", e);
        }
    }

    private static long stamp(java.nio.file.Path file) {
        try {
            return java.nio.file.Files.exists(file)
                    ? java.nio.file.Files.getLastModifiedTime(file).toMillis()
                    ^ (java.nio.file.Files.size(file) << 40)
                    : 0L;
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * A folded stamp of every .velocape file in the capes folder.
     */
    private static long capesStamp() {
        try (java.util.stream.Stream<java.nio.file.Path> files =
                     java.nio.file.Files.list(VeloPaths.capes())) {
            long[] sum = {0};
            files.filter(p -> p.toString().endsWith(".velocape"))
                    .forEach(p -> sum[0] = sum[0] * 31 + p.getFileName().hashCode() + stamp(p));
            return sum[0];
        } catch (Exception e) {
            // An unreadable folder folds to 0, and recovering from that counts as a change.
            return 0L;
        }
    }
}
