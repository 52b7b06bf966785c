// Stand-in for Fabric API's older WorldRenderEvents (rendering.v1 package), as the old shims name it: a listener
// list with phases. The stand-in has no world renderer, so nothing fires it.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
    public static final Event<DebugRender> BEFORE_DEBUG_RENDER = EventFactory.createArrayBacked(DebugRender.class,
            ls -> ctx -> { for (DebugRender l : ls) l.beforeDebugRender(ctx); });

    private WorldRenderEvents() {}

    @FunctionalInterface
    public interface DebugRender { void beforeDebugRender(WorldRenderContext context); }
}
