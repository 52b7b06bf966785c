// Stand-in for Fabric Rendering API's net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter: counts the quads
// emitted into it.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public class QuadEmitter {
    public int emitted;
}
