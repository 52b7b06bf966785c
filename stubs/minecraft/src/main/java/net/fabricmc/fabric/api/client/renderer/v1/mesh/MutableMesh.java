// Stand-in for the host game's net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public class MutableMesh extends MeshView {
    private final QuadEmitter emitter = new QuadEmitter();

    public QuadEmitter emitter() { return emitter; }

    @Override
    public int size() { return emitter.emitted; }
}
