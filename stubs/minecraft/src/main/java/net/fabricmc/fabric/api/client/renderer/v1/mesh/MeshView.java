// Stand-in for the host game's net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshView: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public class MeshView {
    /** The quads it holds (the stand-in keeps only their number). */
    protected int quads;

    public int size() { return quads; }

    public void outputTo(QuadEmitter emitter) { emitter.emitted += quads; }
}
