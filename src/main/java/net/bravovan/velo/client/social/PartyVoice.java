package net.bravovan.velo.client.social;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.pvp.PvpCompat;

/**
 * Keeps a Velo party joined to its own Simple Voice Chat <em>group</em>.
 *
 * <p>When there's an active party, the leader creates a password-protected group
 * and the other members join it by name.
 *
 * <p>Simple Voice Chat is reached purely through reflection, so a build without it
 * installed simply does nothing, and any mismatch in its internals switches this
 * feature off instead of crashing.
 */
@Environment(EnvType.CLIENT)
public final class PartyVoice {
    /**
     * Shared by every call; the generated passwords come from it, so it stays a cryptographic
     * source rather than java.util.Random.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 32 characters, so each of the eight password characters carries 5 bits, 40 bits in all; the
     * lowercase l and o and the digits 0 and 1 are left out.
     */
    private static final String ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789";

    /**
     * Once set it stays set for the rest of the session; reset() never clears it, so one
     * reflective failure turns the feature off until restart.
     */
    private static boolean broken;
    private static long lastTry;
    private static int attempts;
    private static boolean wasInGroup;
    /** The player asked to leave the shared group; stop re-joining until the next party. */
    private static boolean optedOut;
    /**
     * Wall-clock time of the last group this client asked to create; starts at 0, so the first
     * creation is never held back by the 20s gap.
     */
    private static long createdAt;
    /** Id of the party the current state belongs to; a change resets it. */
    private static String partyId;

    private PartyVoice() {}

    public static void register() {
        // New server, recount the retries.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
    }

    /** Whether Simple Voice Chat is present and its internals agree with us. */
    public static boolean available() {
        // broken is tested first, so after a failure the mod lookup is skipped entirely.
        return !broken && FabricLoader.getInstance().isModLoaded("voicechat");
    }

    /**
     * Clears the per-party state but leaves partyId, createdAt and broken alone.
     */
    private static void reset() {
        attempts = 0;
        wasInGroup = false;
        optedOut = false;
        lastTry = 0;
    }

    public static void tick() {
        // Cheap checks run before any reflection, so outside a party this costs nothing.
        if (!SocialSettings.voiceGroup() || !available()
                || !SocialClient.inParty() || PvpCompat.localPlayer() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // At most one attempt every 2000 ms, however often tick() is called; lastTry of 0 after
        // reset() lets the next tick through at once.
        if (now - lastTry < 2000) {
            return;
        }
        lastTry = now;

        JsonObject party = SocialClient.party();
        // A party without an id is treated as id "", which still differs from the initial null
        // partyId and so triggers one reset.
        String id = party.has("id") ? party.get("id").getAsString() : "";
        if (!id.equals(partyId)) {
            // A different party - whatever we left before is no longer relevant.
            partyId = id;
            reset();
        }

        try {
            // Any missing class or method from here on throws and lands in the catch, which
            // disables the feature.
            Object client = staticMethod("de.maxhenkel.voicechat.voice.client.ClientManager", "getClient");
            if (client == null) {
                return; // SVC not connected; it'll appear on a later tick.
            }
            // call() returns null for a null target, so no player state manager reads as not being
            // in any group.
            UUID inGroup = (UUID) call(staticMethod(
                    "de.maxhenkel.voicechat.voice.client.ClientManager", "getPlayerStateManager"),
                    "getGroupID");

            JsonObject voice = party.has("voice") && party.get("voice").isJsonObject()
                    ? party.getAsJsonObject("voice") : null;
            // A voice entry without "name" throws on getAsString and disables the feature, unlike
            // current(), which tolerates a missing password but not a missing name.
            UUID target = voice == null ? null : groupId(voice.get("name").getAsString());
            boolean inTarget = target != null && target.equals(inGroup);

            // We were in a group and now aren't: the player clicked leave.
            if (wasInGroup && inGroup == null) {
                optedOut = true;
            }
            wasInGroup = inGroup != null;
            // Opting out blocks both joining and creating until a new party id or a server join
            // calls reset().
            if (optedOut) {
                return;
            }

            if (inTarget) {
                return; // nothing to do
            }
            // Being in some other group counts as a choice: nothing here pulls the player out of
            // it.
            if (target != null && inGroup == null) {
                // The party's group exists but we're not in it: join it, a few tries at most.
                if (attempts++ < 4) {
                    send(newObject("de.maxhenkel.voicechat.net.JoinGroupPacket",
                            new Class<?>[] {UUID.class, String.class},
                            target, voice.get("password").getAsString()));
                }
                return;
            }
            // attempts is shared with the join branch; a create is only tried while it is below 2,
            // so at most two creates per reset, spaced more than 20000 ms apart.
            if (SocialClient.isPartyLeader() && inGroup == null && (voice == null || target == null)
                    && now - createdAt > 20000 && attempts++ < 2) {
                // Leader only, and at most once every 20s, so a group still on its way
                // isn't created twice.
                String name = "Velo-" + id.substring(0, Math.min(6, id.length()));
                String password = randomPassword();
                Object type = Class.forName("de.maxhenkel.voicechat.api.Group$Type")
                        .getField("NORMAL").get(null);
                send(newObject("de.maxhenkel.voicechat.net.CreateGroupPacket",
                        new Class<?>[] {String.class, String.class, Class.forName("de.maxhenkel.voicechat.api.Group$Type")},
                        name, password, type));
                // Set only after the send returned, so a throwing send leaves the 20s window open
                // but disables the feature anyway.
                createdAt = now;
                // Record it on the party so a retry joins by name rather than re-creating.
                SocialClient.partyVoice(name, password);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken = true;
            BravoVan.LOGGER.info("Party voice group disabled - Simple Voice Chat's internals weren't as expected: {}", e.toString());
        }
    }

    /** The party's group as {name, password}, or null if it has none. */
    public static String[] current() {
        // Unlike tick(), this tolerates a null party.
        JsonObject party = SocialClient.party();
        if (party == null || !party.has("voice") || !party.get("voice").isJsonObject()) {
            return null;
        }
        JsonObject voice = party.getAsJsonObject("voice");
        return new String[] {voice.get("name").getAsString(),
                voice.has("password") ? voice.get("password").getAsString() : ""};
    }

    /** The client-side group with this name, if SVC already knows of it. */
    private static UUID groupId(String name) throws ReflectiveOperationException {
        Object manager = staticMethod("de.maxhenkel.voicechat.voice.client.ClientManager", "getGroupManager");
        @SuppressWarnings("unchecked")
        Collection<Object> groups = (Collection<Object>) call(manager, "getGroups");
        for (Object group : groups) {
            // name is the receiver, so a group whose getName() returns null is just skipped.
            if (name.equals(call(group, "getName"))) {
                return (UUID) call(group, "getId");
            }
        }
        return null;
    }

    private static String randomPassword() {
        StringBuilder sb = new StringBuilder();
        // Always 8 characters drawn from ALPHABET.
        for (int i = 0; i < 8; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    private static void send(Object packet) throws ReflectiveOperationException {
        Class<?> netManager = Class.forName("de.maxhenkel.voicechat.net.ClientServerNetManager");
        Class<?> packetType = Class.forName("de.maxhenkel.voicechat.net.Packet");
        netManager.getMethod("sendToServer", packetType).invoke(null, packet);
    }

    private static Object newObject(String className, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        return Class.forName(className).getConstructor(types).newInstance(args);
    }

    private static Object staticMethod(String className, String method) throws ReflectiveOperationException {
        return Class.forName(className).getMethod(method).invoke(null);
    }

    /**
     * A null target gives null rather than throwing, so a missing manager shows up as "no group"
     * or "no client".
     */
    private static Object call(Object target, String method) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        // Only public methods are found by getMethod; setAccessible still matters when the runtime
        // class itself is not public.
        Method accessor = target.getClass().getMethod(method);
        accessor.setAccessible(true);
        return accessor.invoke(target);
    }
}
