// Stand-in for the host game's net.minecraft.client.renderer.special.SpecialModelRenderer: only what the client code names; no game logic.
package net.minecraft.client.renderer.special;

public class SpecialModelRenderer<T> {
}
