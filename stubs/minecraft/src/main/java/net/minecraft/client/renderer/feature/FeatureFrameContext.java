// Stand-in for the host game's net.minecraft.client.renderer.feature.FeatureFrameContext: only what the client code names; no game logic.
package net.minecraft.client.renderer.feature;

public class FeatureFrameContext {
}
