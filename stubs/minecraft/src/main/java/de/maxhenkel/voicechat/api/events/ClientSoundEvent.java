// Stand-in for the host game's de.maxhenkel.voicechat.api.events.ClientSoundEvent: only what the client code names; no game logic.
package de.maxhenkel.voicechat.api.events;

public interface ClientSoundEvent {
    short[] getRawAudio();
}
