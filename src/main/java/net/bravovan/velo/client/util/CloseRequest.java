package net.bravovan.velo.client.util;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;

/** Closes the game normally when the Velo launcher writes a close-request file under the game
 *  directory. The file is checked once every 20 ticks. */
@Environment(EnvType.CLIENT)
public final class CloseRequest {
    private static final Path FILE = FabricLoader.getInstance().getGameDir().resolve("velo").resolve("close-request");
    private static int ticks;
    private static boolean stopping;

    private CloseRequest() {}

    public static void register() {
        /* Clears a request file left over from before this launch, so it doesn't
           close the game on its own. */
        try { Files.deleteIfExists(FILE); } catch (Exception ignored) {}
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    private static void tick() {
        // The stopping flag makes the close run only once, even if the file shows up again while
        // the game is shutting down.
        if (stopping || ++ticks % 20 != 0 || !Files.exists(FILE)) return;
        stopping = true;
        // The file is deleted before closing so a relaunch doesn't see the same request.
        try { Files.deleteIfExists(FILE); } catch (Exception ignored) {}
        BravoVan.LOGGER.info("The Velo launcher asked the game to close (Stop / Relaunch) - closing normally");
        class_310.method_1551().method_1592();
    }
}
