// Stand-in for the host game's net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer: only what the client code names; no game logic.
package net.minecraft.client.renderer.feature;

public class RenderTypeFeatureRenderer {
}
