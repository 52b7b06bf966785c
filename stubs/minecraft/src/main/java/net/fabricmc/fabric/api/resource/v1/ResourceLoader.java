// Stand-in for the host game's net.fabricmc.fabric.api.resource.v1.ResourceLoader: only what the client code names; no game logic.
package net.fabricmc.fabric.api.resource.v1;

public class ResourceLoader {
}
