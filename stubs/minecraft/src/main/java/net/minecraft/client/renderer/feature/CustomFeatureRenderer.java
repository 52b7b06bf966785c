// Stand-in for the host game's net.minecraft.client.renderer.feature.CustomFeatureRenderer: only what the client code names; no game logic.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.rendertype.RenderType;

public class CustomFeatureRenderer extends RenderTypeFeatureRenderer {
    /** One queued custom draw and the render type it uses. */
    public static class Submit {
        private final RenderType renderType;

        public Submit(RenderType renderType) { this.renderType = renderType; }

        public RenderType renderType() { return renderType; }
    }
}
