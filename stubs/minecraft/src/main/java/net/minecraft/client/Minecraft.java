// Stand-in for the host game's net.minecraft.client.Minecraft: only what the client code names; no game logic.
package net.minecraft.client;

public class Minecraft {
    /** The game client under Mojang names: none unless the launcher or a test makes one. */
    private static Minecraft instance;
    /** The options and the pack repository: stored. */
    public final Options options = new Options();
    /** The local player: stored, set by the launcher or a test (null outside a world). */
    public net.minecraft.client.player.LocalPlayer player;
    public net.minecraft.server.packs.repository.PackRepository packs;
    /** Tasks handed to the client thread, run by the launcher or a test. */
    public final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    public net.minecraft.server.packs.repository.PackRepository getResourcePackRepository() { return packs; }

    /**
     * This stub only queues the task, even on the client thread, where the game would run it at
     * once.
     */
    public void execute(Runnable task) { tasks.add(task); }
}
