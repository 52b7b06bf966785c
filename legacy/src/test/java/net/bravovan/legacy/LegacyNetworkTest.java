/*
 * Runs the Velo server from its own jar inside this JVM and plays a second user's sign-in, cloak
 * upload and heartbeat against it over HTTP. It then points the shared game's network at that
 * server with an online account and checks the online list, the Velo+ badge and the fetched cloak.
 * The game's session, network.json and the session-host property are swapped only for this test.
 * All three are put back in finally, with the network restarted, so later tests see the offline
 * setup again.
 */
package net.bravovan.legacy;

import static net.bravovan.legacy.Game.mc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_87604186;
import net.bravovan.legacy.cape.Capes;
import net.bravovan.legacy.gui.Badge;
import net.bravovan.legacy.net.VeloNetwork;
import net.bravovan.legacy.net.VeloUsers;

import org.junit.jupiter.api.Test;

/** Sign-in, heartbeat and the online list's badges and capes, against the server stand-in on this machine. */
class LegacyNetworkTest {

    @Test
    void signsInHeartbeatsAndListsAnotherUsersPlusBadgeAndCape() throws Exception {
        Minecraft mc = mc();
        // the server stand-in runs on its own class loader, beside the newer Gson it needs
        URL jar = Class.forName("net.bravovan.veloserver.VeloServer", false, getClass().getClassLoader())
                .getProtectionDomain().getCodeSource().getLocation();
        // With the platform loader as parent, the test's own Gson is out of reach and the server
        // links against the jar named by velo.server.gson; the Class.forName above, given false,
        // only locates the jar without initialising the server class.
        Class<?> vs = new URLClassLoader(new URL[]{jar, Path.of(System.getProperty("velo.server.gson")).toUri().toURL()},
                ClassLoader.getPlatformClassLoader()).loadClass("net.bravovan.veloserver.VeloServer");
        // start is invoked reflectively with 0, and url() then gives the address every call below
        // uses.
        Object server = vs.getMethod("start", int.class).invoke(null, 0);
        String url = (String) vs.getMethod("url").invoke(server);
        Path cfg = VeloPaths.config().resolve("network.json");
        // The file's original text is kept so that finally can write it back.
        String cfgWas = Files.readString(cfg);
        Field session = Minecraft.class.getDeclaredField("session"); // swapped as an account switcher would
        session.setAccessible(true);
        Object offline = session.get(mc);
        UUID alex = UUID.fromString("a0000000-0000-0000-0000-000000000002"), me = UUID.fromString("b0000000-0000-0000-0000-000000000001");
        try {
            // another user with Velo+ (only the test hook grants it) signs in, uploads a cloak and heartbeats it
            vs.getMethod("setPlusUntil", String.class, long.class).invoke(server, alex.toString(), Long.MAX_VALUE);
            // id is left open inside the selectedProfile value; each call below closes it with its
            // own fields and a brace.
            String id = "{\"uuid\":\"" + alex + "\",\"username\":\"Alex\",\"kind\":\"game\",\"selectedProfile\":\"" + alex;
            // The challenge's serverId goes into the join and then into verify, which answers with
            // the session token sent as Bearer with the upload and the heartbeat.
            String serverId = call(url + "/v1/session/challenge", id + "\"}", null).get("serverId").getAsString();
            call(url + "/session/minecraft/join", id + "\",\"accessToken\":\"t\",\"serverId\":\"" + serverId + "\"}", null);
            String token = call(url + "/v1/session/verify", id + "\",\"serverId\":\"" + serverId + "\"}", null).get("sessionToken").getAsString();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
            String capeId = call(url + "/v1/cape/upload", png.toByteArray(), token).get("capeId").getAsString();
            call(url + "/v1/heartbeat", "{\"capeId\":\"" + capeId + "\"}", token);
            // we play on an online account; the network and the session join both point at the stand-in
            Files.writeString(cfg, "{\"serverUrl\": \"" + url + "\"}");
            System.setProperty("minecraft.api.session.host", url);
            // The session now names Steve with the uuid me, so the network signs in as an online
            // account.
            session.set(mc, new C_87604186("Steve", me.toString(), "x".repeat(32)));
            VeloNetwork.stop();
            // A stop and start makes the network read network.json and the swapped session afresh.
            VeloNetwork.start();
            await(() -> "Connected".equals(VeloNetwork.status()));
            assertTrue(VeloUsers.isVelo(me, null));              // our heartbeat put us on the online list
            assertEquals(2, Badge.kind(alex, "Alex"));             // Alex shows the Velo+ badge
            assertEquals(capeId, VeloUsers.get(alex, null).capeId());
            C_23527099 player = new C_23527099(new GameProfile(alex, "Alex"));
            await(() -> Capes.textureFor(player) != null);         // and wears the cloak fetched from the server
        } finally {
            // The network is stopped before the account, file and property are restored and
            // started after, so it comes back on the original offline setup; the server stops
            // last.
            VeloNetwork.stop();
            session.set(mc, offline);
            Files.writeString(cfg, cfgWas);
            System.clearProperty("minecraft.api.session.host");
            VeloNetwork.start();
            vs.getMethod("stop").invoke(server);
        }
    }

    /**
     * A byte[] body is sent as raw bytes and anything else as a String; a token adds a Bearer
     * header, and an empty answer returns null rather than being parsed.
     */
    private static JsonObject call(String url, Object body, String token) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url)).POST(body instanceof byte[] b
                ? BodyPublishers.ofByteArray(b) : BodyPublishers.ofString((String) body));
        if (token != null) req.header("Authorization", "Bearer " + token);
        String answer = VeloNetwork.HTTP.send(req.build(), BodyHandlers.ofString()).body();
        return answer.isEmpty() ? null : Json.parse(answer);
    }

    /**
     * Polls for up to ten seconds, then checks one last time so a timeout fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }
}
