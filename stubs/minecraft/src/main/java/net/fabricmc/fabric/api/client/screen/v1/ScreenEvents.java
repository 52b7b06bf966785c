// Stand-in for Fabric API's ScreenEvents: init events for every screen, and per-screen remove/render events (the
// client's setScreen and the launcher's render fire them, where Fabric's own hooks would).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Fabric API also gives each screen beforeTick and afterTick events, which this stub lacks.
 */
public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class,
            ls -> (client, screen, w, h) -> { for (BeforeInit l : ls) l.beforeInit(client, screen, w, h); });
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            ls -> (client, screen, w, h) -> { for (AfterInit l : ls) l.afterInit(client, screen, w, h); });

    /**
     * Per-screen events are made on first lookup and kept while the screen lives, whereas Fabric
     * API replaces them each time the screen is initialized again, dropping earlier listeners.
     */
    private static final Map<class_437, PerScreen> PER_SCREEN = new WeakHashMap<>();

    private ScreenEvents() {}

    public static Event<Remove> remove(class_437 screen) { return of(screen).remove; }

    public static Event<BeforeRender> beforeRender(class_437 screen) { return of(screen).beforeRender; }

    public static Event<AfterRender> afterRender(class_437 screen) { return of(screen).afterRender; }

    static synchronized PerScreen of(class_437 screen) { return PER_SCREEN.computeIfAbsent(screen, s -> new PerScreen()); }

    /** The events one screen carries. */
    static final class PerScreen {
        final Event<Remove> remove = EventFactory.createArrayBacked(Remove.class,
                ls -> screen -> { for (Remove l : ls) l.onRemove(screen); });
        final Event<BeforeRender> beforeRender = EventFactory.createArrayBacked(BeforeRender.class,
                ls -> (screen, ctx, mx, my, delta) -> { for (BeforeRender l : ls) l.beforeRender(screen, ctx, mx, my, delta); });
        final Event<AfterRender> afterRender = EventFactory.createArrayBacked(AfterRender.class,
                ls -> (screen, ctx, mx, my, delta) -> { for (AfterRender l : ls) l.afterRender(screen, ctx, mx, my, delta); });
        final Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = EventFactory.createArrayBacked(
                ScreenMouseEvents.AllowMouseClick.class,
                ls -> (screen, click) -> { for (ScreenMouseEvents.AllowMouseClick l : ls) if (!l.allowMouseClick(screen, click)) return false; return true; });
    }

    @FunctionalInterface
    public interface BeforeInit { void beforeInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight); }

    @FunctionalInterface
    public interface AfterInit { void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight); }

    @FunctionalInterface
    public interface Remove { void onRemove(class_437 screen); }

    @FunctionalInterface
    public interface BeforeRender { void beforeRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta); }

    @FunctionalInterface
    public interface AfterRender { void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta); }
}
