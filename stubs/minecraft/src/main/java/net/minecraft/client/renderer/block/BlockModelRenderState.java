// Stand-in for the host game's net.minecraft.client.renderer.block.BlockModelRenderState: only what the client code names; no game logic.
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
    private final it.unimi.dsi.fastutil.ints.IntList tintLayers = new it.unimi.dsi.fastutil.ints.IntArrayList();
    public int blockLightCoords;
    /** The resolved parts, transform, render type and special renderer: stored. */
    private java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> modelParts;
    private org.joml.Matrix4fc transformation;
    private net.minecraft.client.renderer.rendertype.RenderType renderType;
    private net.minecraft.client.renderer.special.SpecialModelRenderer<?> specialRenderer;
    private org.joml.Matrix4fc specialRendererTransformation;

    public it.unimi.dsi.fastutil.ints.IntList tintLayers() { return tintLayers; }

    public void clear() {
        tintLayers.clear();
        blockLightCoords = 0;
    }
}
