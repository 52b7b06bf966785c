package net.bravovan.velo.client.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.bravovan.velo.BravoVan;

/** Loads Velo's own UI classes in the background after startup, so the first store, capes or
 *  emotes screen opens without paying the JVM's class loading while the player is already
 *  waiting. */
@Environment(EnvType.CLIENT)
public final class ClassWarmup {

    /** Whole packages, as jar-relative directory paths. */
    private static final String[] PACKAGES = {
            "net/bravovan/velo/client/gui/store",
            "net/bravovan/velo/client/gui/widget",
            "net/bravovan/velo/client/gui/window",
            "net/bravovan/velo/client/cosmetics",
            "net/bravovan/velo/client/emotes",
            "net/bravovan/velo/dev/pets"
    };

    /** Single classes outside those packages. */
    private static final String[] CLASSES = {
            "net.bravovan.velo.client.gui.CapeEquipScreen",
            "net.bravovan.velo.client.gui.EmoteLockerScreen",
            "net.bravovan.velo.client.gui.KillFxLockerScreen"
    };

    /** Wait after the client has started before warming up. */
    private static final long DELAY_MS = 4_000;

    private ClassWarmup() {}

    public static void register() {
        // Setting the system property -Dvelo.noClassWarmup=true turns the warm-up off completely.
        if (Boolean.getBoolean("velo.noClassWarmup")) return;
        ClientLifecycleEvents.CLIENT_STARTED.register(client ->
                Thread.ofPlatform().daemon().name("velo-class-warmup").priority(Thread.MIN_PRIORITY).start(ClassWarmup::run));
    }

    private static void run() {
        try {
            // This delay keeps the warm-up off the busy startup period.
            Thread.sleep(DELAY_MS);
            ClassLoader loader = ClassWarmup.class.getClassLoader();
            List<String> names = new ArrayList<>(List.of(CLASSES));
            FabricLoader.getInstance().getModContainer("velo-client").ifPresent(mod -> {
                for (Path root : mod.getRootPaths()) {
                    for (String pkg : PACKAGES) {
                        Path dir = root.resolve(pkg);
                        if (Files.isDirectory(dir)) {
                            try (Stream<Path> files = Files.walk(dir)) {
                                // Backslashes are normalized so the path maps to a class name on
                                // either separator style; "a/B.class" becomes "a.B".
                                files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                                        .filter(n -> n.endsWith(".class") && !n.contains("module-info"))
                                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
                            } catch (Exception e) {
                                BravoVan.LOGGER.debug("Class warm-up couldn't list {}", dir, e);
                            }
                        }
                    }
                }
            });

            long started = System.nanoTime();
            int loaded = 0;
            // Load without initializing: no static initializers run here.
            for (String name : names) {
                try {
                    // Passing false keeps static initializers from running on this background
                    // thread, so load order for side effects is unchanged.
                    Class.forName(name, false, loader);
                    loaded++;
                } catch (Throwable ignored) {
                    // missing optional deps are normal and must never be noise
                }
            }
            BravoVan.LOGGER.info("Velo class warm-up: {} classes in {} ms", loaded, (System.nanoTime() - started) / 1_000_000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread exits with its interrupted status intact.
            Thread.currentThread().interrupt();
        }
    }
}
