// Stand-in for the host game's net.minecraft.client.Options: only what the client code names; no game logic.
package net.minecraft.client;

public class Options {

    /** How often the selected packs were applied (updateResourcePacks calls). */
    public int packUpdates;
    /**
     * This stub only counts the call; the game's method also changes the selected packs and
     * reloads resources.
     */
    public void updateResourcePacks(net.minecraft.server.packs.repository.PackRepository repository) { packUpdates++; }
}
