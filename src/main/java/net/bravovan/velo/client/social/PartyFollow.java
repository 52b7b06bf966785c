package net.bravovan.velo.client.social;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * "Follow my party to a server": the leader toggles <b>follow mode</b>; until it's switched off, every
 * server they JOIN is sent to the party, and each follower gets a small {@link NotificationOverlay} popup
 * to join.
 */
@Environment(EnvType.CLIENT)
public final class PartyFollow {
    private PartyFollow() {}

    private static volatile boolean requesting;
    /** The party id we last saw, so a RE-formed party resets follow mode (no stale opt-in). */
    private static String partyId;

    public static void register() {
        SocialClient.addPartyListener(PartyFollow::onEvent);
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> client.execute(PartyFollow::onJoin));
    }

    /** Follow mode is a LEADER action: on only while you ARE the party's leader. */
    public static boolean requesting() {
        return requesting && SocialClient.isPartyLeader();
    }

    public static void setRequesting(boolean on) {
        // Follow mode can only be switched on while you lead a party; calling this in any other
        // state leaves it off.
        requesting = on && SocialClient.isPartyLeader() && SocialClient.inParty();
    }

    /** Drop follow mode when the party re-forms or you stop being its leader. */
    public static void tick() {
        JsonObject party = SocialClient.party();
        String id = party != null && party.has("id") ? party.get("id").getAsString() : null;
        // A party change, including leaving one (the id becomes null), clears the opt-in. That way
        // a re-formed party has to ask again.
        if (!java.util.Objects.equals(id, partyId)) {
            partyId = id;
            requesting = false;
        }
        if (requesting && !SocialClient.isPartyLeader()) requesting = false;
    }

    /** A fresh JOIN: if follow mode is on and we're the party's leader, tell the party which server this is. */
    private static void onJoin() {
        // The checks are repeated at join time because leadership may have changed since follow
        // mode was set.
        if (!requesting || !SocialClient.isPartyLeader() || !SocialClient.inParty()) return;
        String address = ClientCompat.currentServerAddress();
        // Singleplayer and blank addresses are never sent to the party.
        if (address == null || address.isBlank() || ClientCompat.isSingleplayer()) return;
        SocialClient.partyFollow(address, ClientCompat.currentServerName());
    }

    private static void onEvent(String type, JsonObject data) {
        if (!type.equals("party_follow") || !data.has("server")) return;
        String server = data.get("server").getAsString();
        String label = data.has("serverName") && !data.get("serverName").isJsonNull()
                ? data.get("serverName").getAsString() : server;
        String leader = data.has("leaderName") ? data.get("leaderName").getAsString() : "Your party leader";
        // One popup per party, REPLACED by a fresh invite — only the latest server shows.
        String partyKey = "party-follow:" + (data.has("party") ? data.get("party").getAsString() : "");
        String current = ClientCompat.currentServerAddress();
        // Already on that server — nothing to join, and showing the invite is just noise.
        if (current != null && current.equalsIgnoreCase(server)) return;
        // The popup stays up for 25 seconds; Dismiss does nothing beyond closing it.
        NotificationOverlay.replaceKeyed(partyKey, new NotificationOverlay.Toast(
                data.has("leader") ? data.get("leader").getAsString() : null,
                leader, leader + " joined a server", label, 25_000L,
                null,
                () -> ClientCompat.joinServer(server, label),
                () -> { }).labels("Join", "Dismiss"));
    }
}
