// Stand-in for the host game's de.maxhenkel.voicechat.api.VoicechatPlugin: only what the client code names; no game logic.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    default void registerEvents(EventRegistration registration) {
    }
}
