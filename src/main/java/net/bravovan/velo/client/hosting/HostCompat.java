package net.bravovan.velo.client.hosting;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.bravovan.velo.BravoVan;

/**
 * Everything World Hosting reads from, and does to, the running integrated server, kept in this one class.
 */
@Environment(EnvType.CLIENT)
final class HostCompat {

    private HostCompat() {}

    /** The integrated server we are hosting, or null when no world is open. */
    static class_1132 server() {
        return class_310.method_1551().method_1576();
    }

    /** Whether the world is open to other players. */
    static boolean published() {
        class_1132 s = server();
        return s != null && s.method_3860();
    }

    /**
     * The port the world is on, or {@code 0} when there is no server.
     */
    static int port() {
        class_1132 s = server();
        return s == null ? 0 : s.method_3756();
    }

    /**
     * Open the world to the network on {@code port}. Returns whether it actually published.
     */
    static boolean open(int port, boolean cheats) {
        // Null when no world is open, so nothing is published; the result comes from the server's
        // own publish call, so callers should check it rather than assume success.
        class_1132 s = server();
        if (s == null) return false;
        return s.method_3763(s.method_3790(), cheats, port);
    }

    /**
     * Run a command as the server itself. Deferred onto the server thread so it is safe to call from the UI;
     * a failing command is only logged.
     */
    static void command(String command) {
        class_1132 s = server();
        if (s == null) return;
        // The lambda captures this server instance, so a command queued before the world closes
        // still runs against that same server.
        s.execute(() -> {
            try {
                s.method_3734().method_44252(s.method_3739(), command);
            } catch (Exception e) {
                BravoVan.LOGGER.debug("World Hosting command failed: {}", command, e);
            }
        });
    }

    /** Who is currently in the world (includes the host). */
    static List<String> players() {
        class_1132 s = server();
        if (s == null) return List.of();
        // The list is a snapshot of the names at call time; it does not follow later joins or
        // leaves.
        return List.of(s.method_3760().method_14580());
    }

    /** The world's directory on disk, or null. */
    static Path worldFolder() {
        class_1132 s = server();
        return s == null ? null : s.method_27050(class_5218.field_24188);
    }

    /**
     * The world's name as the server reports it, or null when no world is open.
     */
    static String worldName() {
        class_1132 s = server();
        return s == null ? null : s.method_27728().method_150();
    }

    /** The host's own name, or null when there is no player. */
    static String selfName() {
        class_310 client = class_310.method_1551();
        // Null while the client has no player, such as on the title screen.
        return client.field_1724 == null ? null : client.field_1724.method_7334().name();
    }
}
