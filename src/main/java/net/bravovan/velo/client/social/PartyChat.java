package net.bravovan.velo.client.social;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.serverpacks.ServerData;

/**
 * Velo party chat, two ways.
 *
 * <p>1. <b>Party mode</b>: while on, everything you type goes to your Velo party instead of public chat —
 * until you toggle it off.</p>
 *
 * <p>2. <b>The party command</b> (its word set by {@link #setCommandName}): text after it is said in party
 * chat. Server subcommands (invite, list, accept…) always pass through untouched.</p>
 *
 * <p>Incoming party lines are shown prefixed with {@code [Party]}.</p>
 */
@Environment(EnvType.CLIENT)
public final class PartyChat {
    private PartyChat() {}

    private static final Set<String> SERVER_SUBCOMMANDS = Set.of(
            "invite", "accept", "deny", "decline", "leave", "kick", "remove", "disband", "list",
            "promote", "demote", "warp", "transfer", "join", "create", "chat", "help", "settings",
            "mute", "poll", "private", "public", "open", "close", "kickoffline", "hijack",
            "challenge", "info", "toggle", "c");

    private static volatile boolean partyMode;
    /** True while a public message is going out through party mode's pass (so it isn't eaten again). */
    private static volatile boolean sendingPublic;

    /** The party command's base word, else "party". */
    private static volatile String commandName = "party";

    /** Set the party command word; a leading slash is dropped, and blank falls back to "party". */
    public static void setCommandName(String name) {
        // Example: " /Party " becomes "party". Only one leading slash is removed.
        String clean = name == null ? "" : name.strip().replaceFirst("^/", "").toLowerCase(Locale.ROOT);
        commandName = clean.isEmpty() ? "party" : clean;
    }

    /** Current party command word. */
    public static String commandName() { return commandName; }

    public static boolean partyMode() {
        // The stored flag can stay true while this returns false when SocialClient reports no
        // party or solo state.
        return partyMode && SocialClient.inPartyOrSolo();
    }

    /**
     * Intercept an outgoing public message. Returns true when we took it (sent to the party instead).
     */
    public static boolean onOutgoingChat(String message) {
        // Without the sendingPublic guard, sendPublic would be caught again here and routed to the
        // party.
        if (!partyMode || sendingPublic) return false;
        if (SocialClient.party() == null) {
            partyMode = false; // the party went away underneath us — fail open to public chat
            info("You're not in a Velo party anymore - back to public chat.");
            return false;
        }
        send(message);
        return true;
    }

    /**
     * The command-send hook: handles the party command — EXCEPT when the word after it is a real server
     * subcommand, which must reach the server exactly as typed. Returns true when the message was handled
     * locally instead.
     */
    public static boolean onOutgoingCommand(String command) {
        String trimmed = command.strip();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // The match is on whole words, so "partyx" does not match the "party" command word.
        if (!lower.equals(commandName) && !lower.startsWith(commandName + " ")) return false;
        if (SocialClient.party() == null) {
            return false; // not in a party: pass the command through to the server
        }
        // The rest is cut from the trimmed text, not the lowercased one, so the message keeps its
        // case.
        String rest = trimmed.length() > commandName.length()
                ? trimmed.substring(commandName.length()).strip() : "";
        // Only the first word is checked, and without regard to case. So "/party list" goes to the
        // server, but "/party hi list" goes to party chat.
        if (!rest.isEmpty() && isServerSubcommand(rest.split("\\s+", 2)[0])) {
            return false; // /party invite ... -> let the SERVER handle it, exactly as typed
        }
        runLocal(rest);
        return true;
    }

    /** True when {@code word} is one of the server's own /party subcommands (so it must pass through). */
    public static boolean isServerSubcommand(String word) {
        return SERVER_SUBCOMMANDS.contains(word.toLowerCase(Locale.ROOT));
    }

    /**
     * Run the local (non-server) side of a party command: empty → toggle party mode; "follow"/"follow
     * on|off" → leader follow requests; anything else → said in party chat.
     */
    public static void runLocal(String rest) {
        String text = rest == null ? "" : rest.strip();
        if (text.isEmpty()) {
            // The toggle does not check party membership; onOutgoingChat turns the mode back off
            // when there is no party.
            partyMode = !partyMode;
            info(partyMode ? "Party chat ON - your messages go to your Velo party. /" + commandName + " to switch back."
                           : "Party chat OFF - back to public chat.");
            return;
        }
        String[] words = text.split("\\s+");
        if (words[0].equalsIgnoreCase("follow")) {
            if (!SocialClient.isPartyLeader()) {
                info("Only the party leader can ask everyone to follow.");
                return;
            }
            // With no second word, follow flips the current state. Any second word other than "on"
            // means off.
            boolean on = words.length > 1 ? words[1].equalsIgnoreCase("on") : !PartyFollow.requesting();
            PartyFollow.setRequesting(on);
            info(on ? "Follow requests ON - when you join a server, your party gets a small popup to join you."
                    : "Follow requests OFF.");
            return;
        }
        send(text);
    }

    /**
     * Say something in PUBLIC chat, bypassing the party-mode interceptor.
     */
    public static void sendPublic(String message) {
        sendingPublic = true;
        try {
            // The flag is reset in finally, so a throwing send cannot leave party mode bypassed.
            PvpCompat.sendChat(message);
        } finally {
            sendingPublic = false;
        }
    }

    private static void send(String message) {
        // The callback may run off the client thread, so the error message is moved onto it.
        SocialClient.partyChat(message).thenAccept(error -> {
            if (error != null) {
                class_310.method_1551().execute(
                        () -> info("Party message not sent: " + error));
            }
        });
    }

    /** Render one party chat line ({@code {kind,name,text}}) into chat. */
    public static void show(JsonObject line) {
        String kind = line.has("kind") ? line.get("kind").getAsString() : "chat";
        String text = line.has("text") ? line.get("text").getAsString() : "";
        if ("system".equals(kind)) {
            display(PvpCompat.literal("[Party] ", 0xFFC27BFF)
                    .method_10852(PvpCompat.literal(text, 0xFFB8A8D0)));
            return;
        }
        String name = line.has("name") && !line.get("name").isJsonNull()
                ? line.get("name").getAsString() : "?";
        // Lines with your own name are drawn in a dimmer colour and play no sound.
        boolean mine = name.equals(ServerData.localName());
        display(PvpCompat.literal("[Party] ", 0xFFC27BFF)
                .method_10852(PvpCompat.literal(name, mine ? 0xFFB8B8C8 : 0xFF7FD8FF))
                .method_10852(PvpCompat.literal(": " + text, 0xFFF0E8FF)));
        // A fellow member's message is worth a beat (the cue fires for OTHERS only, never your own Enter).
        if (!mine && SocialSettings.sound()) {
            PvpCompat.playUiSound(
                    "minecraft:block.note_block.chime", 1.5F, 0.45F);
        }
    }

    private static void info(String message) {
        display(PvpCompat.literal("[Party] ", 0xFFC27BFF)
                .method_10852(PvpCompat.literal(message, 0xFFB8A8D0)));
    }

    private static void display(class_2561 message) {
        class_746 player = class_310.method_1551().field_1724;
        // Lines that arrive with no player in the world are dropped.
        if (player != null) player.method_7353(message, false);
    }
}
