/*
 * Sets up the network tests. up starts one local VeloServer, points the session host property and
 * the saved network config at it, starts the game, gives the client a session as "Me" and waits
 * for a session token. Later calls return at once, so every test shares that server and sign-in.
 * await polls a condition while draining the client's task queue, so callbacks posted there can
 * run. other and post reach the server directly over HTTP, which lets tests add further signed-in
 * players.
 */
package net.bravovan.velo.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.bravovan.velo.client.network.VeloNetworkConfig;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.config.ConfigManager;
import net.bravovan.veloserver.VeloServer;
import net.minecraft.class_310;
import net.minecraft.class_320;

/** One velo-server replacement on 127.0.0.1 for the network tests, our client signed in to it as "Me". */
public final class VeloNet {
    static final UUID ME = UUID.fromString("11111111-2222-3333-4444-555555555555");
    /**
     * The dashless form is how the server reports uuids, which VeloServerClientTest compares
     * against.
     */
    static final String ME_HEX = ME.toString().replace("-", "");
    public static VeloServer server;
    static class_310 client;

    private VeloNet() {}

    /** Starts the server, points the client's "network" setting at it, starts the game and lets it sign in. */
    public static synchronized void up() throws Exception {
        // synchronized plus this guard keeps two callers from starting two servers.
        if (server != null) return;
        server = VeloServer.start(0);
        // Set before the game starts so the session join made during sign-in reaches this server,
        // which also answers /session/minecraft/join.
        System.setProperty("minecraft.api.session.host", server.url());
        // Saved before GameFixture.start so the setting is already on disk when the game starts.
        ConfigManager.save("network", new VeloNetworkConfig(server.url()));
        GameFixture.start();
        client = GameFixture.client();
        // A session for "Me" with the fixed ME uuid and a 40-character token.
        client.field_1726 = new class_320("Me", ME, "a".repeat(40));
        VeloServerClient.syncSoon();
        // Sign-in is only asked for; the token appears after it has run.
        await(() -> VeloServerClient.sessionToken() != null, "sign-in");
    }

    public static void await(BooleanSupplier done, String what) throws InterruptedException {
        // At most 300 rounds 50 ms apart, about 15 seconds plus the work each round does.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            if (class_310.method_1551() != null) class_310.method_1551().runTasks();
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a condition that turned true during the last sleep
        // still passes.
        if (!done.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
    }

    /** Another player, signed in straight over HTTP; returns their session token. */
    public static String other(String uuidHex, String name) throws Exception {
        // Three steps: the challenge returns a serverId, join registers it with an access token
        // for the profile, and verify with the same fields plus serverId returns the session
        // token.
        JsonObject ch = new JsonObject();
        ch.addProperty("uuid", uuidHex);
        ch.addProperty("username", name);
        ch.addProperty("kind", "game");
        String serverId = post("/v1/session/challenge", ch, null).get("serverId").getAsString();
        JsonObject join = new JsonObject();
        join.addProperty("accessToken", "b".repeat(40));
        join.addProperty("selectedProfile", uuidHex);
        join.addProperty("serverId", serverId);
        post("/session/minecraft/join", join, null);
        // The challenge body is reused for verify with the serverId added.
        ch.addProperty("serverId", serverId);
        return post("/v1/session/verify", ch, null).get("sessionToken").getAsString();
    }

    public static JsonObject post(String path, JsonObject body, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.url() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (token != null) b.header("Authorization", "Bearer " + token);
        HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
        // Any status outside 200 to 299 fails with path, status and body, e.g. 404 gives 404 / 100
        // = 4.
        if (r.statusCode() / 100 != 2) throw new AssertionError(path + " -> " + r.statusCode() + " " + r.body());
        // A blank body yields an empty object, so callers that ignore the answer need no special
        // case.
        return r.body().isBlank() ? new JsonObject() : JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
