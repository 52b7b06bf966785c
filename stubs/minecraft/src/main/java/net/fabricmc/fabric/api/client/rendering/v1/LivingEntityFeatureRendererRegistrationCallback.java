// Stand-in for the host game's net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.rendering.v1;

public class LivingEntityFeatureRendererRegistrationCallback {
}
