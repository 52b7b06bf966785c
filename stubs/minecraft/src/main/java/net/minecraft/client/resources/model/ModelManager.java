// Stand-in for the host game's net.minecraft.client.resources.model.ModelManager: only what the client code names; no game logic.
package net.minecraft.client.resources.model;

public class ModelManager {
}
