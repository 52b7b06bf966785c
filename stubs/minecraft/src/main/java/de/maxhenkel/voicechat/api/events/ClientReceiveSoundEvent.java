// Stand-in for the host game's de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent: only what the client code names; no game logic.
package de.maxhenkel.voicechat.api.events;

public class ClientReceiveSoundEvent {
    public static class EntitySound {
    }
    public static class LocationalSound {
    }
    public static class StaticSound {
    }
}
