// Stand-in for the host game's net.minecraft.class_635: only what the client code names; no game logic.
package net.minecraft;

/**
 * Keeps none of its arguments and starts no login, unlike the game's handler.
 */
public class class_635 {
    /** ClientLoginNetworkHandler(connection, client, serverInfo, parent, newWorld, worldLoadTime, statusConsumer, levelLoadTracker, cookies) */
    public class_635(class_2535 connection, class_310 client, class_642 serverInfo, class_437 parent, boolean newWorld,
            java.time.Duration worldLoadTime, java.util.function.Consumer<class_2561> statusConsumer, class_11653 levelLoadTracker, class_9112 cookies) {}
}
