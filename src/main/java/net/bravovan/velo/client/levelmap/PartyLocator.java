package net.bravovan.velo.client.levelmap;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.bravovan.velo.client.network.SocialClient;

/**
 * Party locator: while sharing is on, this player's position is sent to the
 * party through {@link SocialClient}, and the other members' latest positions
 * are polled for the map.
 *
 * <p>Sending and polling are each throttled to once a second. Changing or
 * leaving the party turns sharing off and forgets the known members.
 */
public final class PartyLocator {
    private static final long SEND_EVERY_MILLIS = 1000L;

    /** Whether position sharing is on for this session; never persisted. */
    private static volatile boolean sharing;

    public static boolean sharing() {
        return sharing;
    }

    public static void setSharing(boolean on) {
        // Sharing cannot be switched on outside a party; the call is ignored.
        if (on && !SocialClient.inParty()) return;
        sharing = on;
        // Resets the throttle so the first position goes out on the very next tick.
        lastSent = 0;
        // Sends a null position when sharing is turned off, as long as a party still exists.
        if (!on && SocialClient.party() != null) SocialClient.partyPosition(null);
    }
    private static String partyId;
    private static long lastSent;
    private static long lastPolled;
    private static volatile boolean polling;
    private static final long POLL_EVERY_MILLIS = 1000L;

    /** One drawable member, parsed off the network. */
    public record Member(String uuid, String name, double x, double z, double yaw,
                         String dimension, String world) {}
    private static volatile List<Member> members = List.of();

    private PartyLocator() {}

    /** The locator is available while in a party. */
    public static boolean available() {
        return SocialClient.inParty();
    }

    /** Other members' latest positions — empty when out of a party. */
    public static List<Member> members() {
        return SocialClient.inParty() ? members : List.of();
    }

    /** Resets on a party change, and sends this player's position when due. */
    public static void tick() {
        JsonObject party = SocialClient.party();
        String id = party == null || !party.has("id") ? null : party.get("id").getAsString();
        // A change of party id, including joining or leaving, turns sharing off and drops old
        // members, so positions never leak to a new party.
        if (!java.util.Objects.equals(id, partyId)) {
            partyId = id;
            sharing = false;
            members = List.of();
        }

        if (!sharing) return;
        if (!SocialClient.inParty()) {
            sharing = false;
            return;
        }

        long now = System.currentTimeMillis();
        double[] player = MapCompat.player();
        String world = WorldMap.currentWorld();
        String dimension = WorldMap.currentDimension();
        // Nothing is sent and lastSent stays put while the player or world is unknown, so sending
        // resumes as soon as both are available.
        if (player == null || world == null || dimension == null) return;
        if (now - lastSent < SEND_EVERY_MILLIS) return;
        lastSent = now;

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("x", player[0]);
        payload.put("y", player[1]);
        payload.put("z", player[2]);
        payload.put("yaw", player[3]);
        payload.put("dimension", dimension);
        payload.put("world", world);
        SocialClient.partyPosition(payload);
    }

    /**
     * While in a party, fetches the other members' latest positions, throttled
     * to once per {@link #POLL_EVERY_MILLIS}. The request runs asynchronously;
     * the map shows whatever arrived last — nothing blocks the frame.
     */
    public static void pollIfDue() {
        long now = System.currentTimeMillis();
        // The polling flag allows only one request in flight, on top of the one-second throttle.
        if (polling || !SocialClient.inParty() || now - lastPolled < POLL_EVERY_MILLIS) return;
        lastPolled = now;
        polling = true;
        SocialClient.partyPositions().thenAccept(list -> {
            List<Member> out = new ArrayList<>();
            for (JsonObject o : list) {
                // Every field must be present. A missing one throws inside the callback, and
                // polling is still cleared once the request completes.
                out.add(new Member(o.get("uuid").getAsString(), o.get("name").getAsString(),
                        o.get("x").getAsDouble(), o.get("z").getAsDouble(), o.get("yaw").getAsDouble(),
                        o.get("dimension").getAsString(), o.get("world").getAsString()));
            }
            // The new list is published as one immutable copy, so readers never see it half-built.
            members = List.copyOf(out);
            // Cleared after a successful parse and after any failure, which opens the way for the next poll.
            polling = false;
        }).whenComplete((v, e) -> polling = false);
    }
}
