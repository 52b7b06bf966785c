// Stand-in for the host game's net.minecraft.client.resources.model.ModelManager: only what the client code names; no game logic.
package net.minecraft.client.resources.model;

public class ModelManager {
    /** The current block model set (replaced on a resource reload): stored. */
    public Object blockModelSet = new Object();

    public Object getBlockModelSet() { return blockModelSet; }
}
