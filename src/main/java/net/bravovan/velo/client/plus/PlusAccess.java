package net.bravovan.velo.client.plus;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.config.VeloPaths;

/**
 * Velo+ access: the client checks its Velo+ proof - a token the server signs
 * with Ed25519, which we verify against a public key shipped in the JAR.
 */
@Environment(EnvType.CLIENT)
public final class PlusAccess {
    /**
     * Holds the failure text from the last check. It is volatile so that readers on other threads
     * see the latest value.
     */
    private static volatile String reason = "";

    private PlusAccess() {
    }

    /**
     * The proof is stored under the config directory. refresh() writes this file, and a 403
     * response deletes it.
     */
    private static Path file() {
        return VeloPaths.config().resolve("velo-plus.json");
    }

    /**
     * Whether Velo+ may be used. True while a valid (non-expired, Ed25519-signed,
     * matching the logged-in account) proof is cached that doesn't deny Plus.
     */
    public static boolean allowed() {
        JsonObject payload = payload();
        // A payload with no "plus" field still grants Velo+. Only an explicit false denies it.
        if (payload != null && payload.has("plus") && !payload.get("plus").getAsBoolean()) {
            reason = "No Velo+ membership.";
            return false;
        }
        // A null payload means payload() has already set the reason for the failure.
        return payload != null;
    }

    /** Addons need their own flag in the proof, separate from Velo+. */
    public static boolean addonsAllowed() {
        JsonObject payload = payload();
        // Addons need the flag to be present and true, so a proof without it denies them.
        if (payload != null && (!payload.has("addons") || !payload.get("addons").getAsBoolean())) {
            reason = "Not available for this account.";
            return false;
        }
        return payload != null;
    }

    /** Verifies the cached proof and returns its payload, or null with {@link #reason()} set. */
    private static JsonObject payload() {
        try {
            var file = file();
            if (!Files.exists(file)) {
                reason = "No Velo+ proof yet - open Velo Client once while signed in with Velo+.";
                return null;
            }
            var saved = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // The token has the form "version.payload.signature". The last two parts are
            // base64url.
            var parts = saved.get("token").getAsString().split("\\.");
            // Only version "v1" is accepted. Other versions, or any other number of parts, count
            // as unreadable.
            if (parts.length != 3 || !parts[0].equals("v1")) {
                reason = "Unreadable Velo+ proof.";
                return null;
            }

            // Verify the signature against the public key shipped in the JAR.
            var verify = Signature.getInstance("Ed25519");
            verify.initVerify(publicKey());
            // The signature covers the version and payload text exactly as received, so the joined
            // string must not be re-encoded.
            verify.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            // A mismatch fails here, before the payload is decoded or any of its fields are
            // trusted.
            if (!verify.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                reason = "The Velo+ proof isn't genuine.";
                return null;
            }

            // The payload is parsed only after the signature has passed.
            var payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // The proof must belong to whoever is logged in now.
            var me = VeloServerClient.sessionUuid();
            // The session UUID is compared without dashes and ignoring case. A missing session
            // never matches, so nobody is logged in means no access.
            if (me == null || !me.equalsIgnoreCase(payload.get("uuid").getAsString().replace("-", ""))) {
                reason = "The Velo+ proof is for another account.";
                return null;
            }
            // "until" is in epoch milliseconds. A proof fails once the clock passes it, even while
            // offline.
            if (payload.get("until").getAsLong() < System.currentTimeMillis()) {
                reason = "Your Velo+ proof has expired - go online with Velo Client to renew it (or subscribe again).";
                return null;
            }
            // Clearing the reason here keeps reason() empty while access is granted.
            reason = "";
            return payload;
        } catch (Exception e) {
            // Missing fields, bad JSON, bad base64 and a missing key resource all end up here and
            // deny access.
            reason = "Couldn't check Velo+: " + e.getMessage();
            return null;
        }
    }

    /** Why the last check failed (empty while access is granted). */
    public static String reason() {
        return reason;
    }

    /** The proof-signing public key shipped in the JAR. */
    private static PublicKey publicKey() throws Exception {
        try (var in = PlusAccess.class.getResourceAsStream("/assets/velo-client/plus/public.key")) {
            // The resource holds base64 X.509 DER text. trim() drops a trailing newline that would
            // break decoding.
            var der = Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        }
    }

    /**
     * Re-fetches the Velo+ proof in the background and clears a stale proof
     * when the server refuses it. Other failures leave the cached proof in place.
     */
    public static void refresh() {
        var base = VeloServerClient.serverBaseUrl();
        var session = VeloServerClient.sessionToken();
        // Without a server URL or a session there is nothing to ask, so the cached proof stays as
        // it is.
        if (base == null || session == null) {
            return;
        }
        // A virtual thread keeps the network wait off the caller's thread.
        Thread.ofVirtual().name("velo-plus-token").start(() -> {
            try {
                var request = HttpRequest.newBuilder(URI.create(base + "/v1/plus/token"))
                        .timeout(Duration.ofSeconds(15))
                        .header("Authorization", "Bearer " + session)
                        .GET()
                        .build();
                var response = VeloServerClient.HTTP.send(request, HttpResponse.BodyHandlers.ofString());
                // Only a 403 removes the proof. Timeouts and other errors keep the old proof until
                // it expires.
                if (response.statusCode() == 403) {
                    // No Velo+ - drop any stale proof.
                    Files.deleteIfExists(file());
                    return;
                }
                // Any other non-200 response leaves the file untouched.
                if (response.statusCode() != 200) {
                    return;
                }
                var issued = JsonParser.parseString(response.body()).getAsJsonObject();
                // Keep only the signed token - the client re-verifies it itself.
                var out = new JsonObject();
                // Only the token is stored. Other fields in the response are dropped, because
                // payload() trusts only what the signature covers.
                out.addProperty("token", issued.get("token").getAsString());
                // The config directory may not exist yet on a first run.
                Files.createDirectories(file().getParent());
                Files.writeString(file(), out.toString(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                BravoVan.LOGGER.debug("Couldn't refresh the Velo+ proof: {}", e.toString());
            }
        });
    }
}
