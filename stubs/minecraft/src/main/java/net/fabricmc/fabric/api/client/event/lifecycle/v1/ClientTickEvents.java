// Stand-in for Fabric API's ClientTickEvents: the launcher fires them around each game tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

/**
 * Fabric API also has world tick events; this stub has only client ticks.
 */
public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = EventFactory.createArrayBacked(StartTick.class,
            ls -> client -> { for (StartTick l : ls) l.onStartTick(client); });
    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class,
            ls -> client -> { for (EndTick l : ls) l.onEndTick(client); });

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface StartTick { void onStartTick(class_310 client); }

    @FunctionalInterface
    public interface EndTick { void onEndTick(class_310 client); }
}
