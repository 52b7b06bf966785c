// Stand-in for the host game's de.maxhenkel.voicechat.api.events.EventRegistration: only what the client code names; no game logic.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
