// Stand-in for the host game's de.maxhenkel.voicechat.api.events.EventRegistration: only what the client code names; no game logic.
package de.maxhenkel.voicechat.api.events;

public class EventRegistration {
}
