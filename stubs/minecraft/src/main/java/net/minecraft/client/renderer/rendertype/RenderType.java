// Stand-in for the host game's net.minecraft.client.renderer.rendertype.RenderType: only what the client code names; no game logic.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    /** Whether the type blends (translucent): stored. */
    public boolean blending;

    public boolean hasBlending() { return blending; }
}
