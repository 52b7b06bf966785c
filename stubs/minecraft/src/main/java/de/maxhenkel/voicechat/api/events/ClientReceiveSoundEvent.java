// Stand-in for the host game's de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent: only what the client code names; no game logic.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;

public interface ClientReceiveSoundEvent {
    short[] getRawAudio();

    interface EntitySound extends ClientReceiveSoundEvent {
        UUID getEntityId();
    }

    interface LocationalSound extends ClientReceiveSoundEvent {
        Position getPosition();
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
