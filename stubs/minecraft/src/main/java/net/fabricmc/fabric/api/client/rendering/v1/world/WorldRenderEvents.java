// Stand-in for Fabric API's WorldRenderEvents (1.21.9+ package): listener lists for the world render's stages. The
// stand-in has no world renderer; the launcher's render fires AFTER_ENTITIES, BEFORE_DEBUG_RENDER and END_MAIN in a world.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
    public static final Event<StartMain> START_MAIN = EventFactory.createArrayBacked(StartMain.class,
            ls -> ctx -> { for (StartMain l : ls) l.startMain(ctx); });
    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class,
            ls -> ctx -> { for (AfterEntities l : ls) l.afterEntities(ctx); });
    public static final Event<BeforeTranslucent> BEFORE_TRANSLUCENT = EventFactory.createArrayBacked(BeforeTranslucent.class,
            ls -> ctx -> { for (BeforeTranslucent l : ls) l.beforeTranslucent(ctx); });
    public static final Event<DebugRender> BEFORE_DEBUG_RENDER = EventFactory.createArrayBacked(DebugRender.class,
            ls -> ctx -> { for (DebugRender l : ls) l.beforeDebugRender(ctx); });
    public static final Event<EndMain> END_MAIN = EventFactory.createArrayBacked(EndMain.class,
            ls -> ctx -> { for (EndMain l : ls) l.endMain(ctx); });

    private WorldRenderEvents() {}

    @FunctionalInterface
    public interface StartMain { void startMain(WorldRenderContext context); }

    @FunctionalInterface
    public interface AfterEntities { void afterEntities(WorldRenderContext context); }

    @FunctionalInterface
    public interface BeforeTranslucent { void beforeTranslucent(WorldRenderContext context); }

    @FunctionalInterface
    public interface DebugRender { void beforeDebugRender(WorldRenderContext context); }

    @FunctionalInterface
    public interface EndMain { void endMain(WorldRenderContext context); }
}
