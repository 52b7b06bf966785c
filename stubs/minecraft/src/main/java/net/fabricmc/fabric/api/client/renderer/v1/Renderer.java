// Stand-in for the host game's net.fabricmc.fabric.api.client.renderer.v1.Renderer: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.renderer.v1;

public class Renderer {
    /** The active renderer: stored, set by the launcher or a test. */
    public static Renderer active = new Renderer();

    public static Renderer get() { return active; }

    public net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh mutableMesh() {
        return new net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh();
    }
}
