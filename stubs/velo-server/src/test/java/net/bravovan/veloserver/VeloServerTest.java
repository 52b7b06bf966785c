package net.bravovan.veloserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VeloServerTest {
    static final String ALEX = "0123456789abcdef0123456789abcdef", BO = "fedcba9876543210fedcba9876543210";
    final HttpClient http = HttpClient.newHttpClient();
    VeloServer server;

    @BeforeEach
    void start() throws Exception {
        server = VeloServer.start(0);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    record Res(int status, JsonObject json) {
    }

    Res call(String token, String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.url() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) b.header("Authorization", "Bearer " + token);
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        return new Res(r.statusCode(), r.body().isBlank() ? new JsonObject() : JsonParser.parseString(r.body()).getAsJsonObject());
    }

    /** The sign-in the client does: challenge, the session-join stand-in, verify. */
    String signIn(String uuid, String name) throws Exception {
        String serverId = call(null, "POST", "/v1/session/challenge",
                "{\"uuid\":\"" + uuid + "\",\"username\":\"" + name + "\",\"kind\":\"game\"}").json.get("serverId").getAsString();
        // The session server this join call imitates answers 204 only for a valid access token;
        // the server under test accepts a placeholder token such as "x" and still answers 204.
        assertEquals(204, call(null, "POST", "/session/minecraft/join",
                "{\"accessToken\":\"x\",\"selectedProfile\":\"" + uuid + "\",\"serverId\":\"" + serverId + "\"}").status);
        return call(null, "POST", "/v1/session/verify", "{\"uuid\":\"" + uuid + "\",\"serverId\":\"" + serverId
                + "\",\"kind\":\"game\"}").json.get("sessionToken").getAsString();
    }

    @Test
    void signInHeartbeatAndOnlineList() throws Exception {
        String alex = signIn(ALEX, "Alex");
        assertEquals(200, call(null, "POST", "/v1/heartbeat",
                "{\"sessionToken\":\"" + alex + "\",\"wingsId\":\"angel\",\"hidePlus\":false,\"og\":true}").status);
        JsonObject user = call(null, "GET", "/v1/online", null).json.getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("Alex", user.get("username").getAsString());
        assertEquals("angel", user.get("wingsId").getAsString());
        assertFalse(user.get("og").getAsBoolean());          // not eligible, whatever the client says
        assertEquals(401, call(null, "POST", "/v1/heartbeat", "{\"sessionToken\":\"nope\"}").status);
    }

    @Test
    void verifyWithoutTheSessionJoinIsRefused() throws Exception {
        String serverId = call(null, "POST", "/v1/session/challenge",
                "{\"uuid\":\"" + ALEX + "\",\"username\":\"Alex\"}").json.get("serverId").getAsString();
        assertEquals(403, call(null, "POST", "/v1/session/verify",
                "{\"uuid\":\"" + ALEX + "\",\"serverId\":\"" + serverId + "\"}").status);
    }

    @Test
    void friendRequestAcceptAndMessage() throws Exception {
        String alex = signIn(ALEX, "Alex"), bo = signIn(BO, "Bo");
        assertEquals(403, call(alex, "POST", "/v1/messages/send", "{\"to\":\"" + BO + "\",\"text\":\"hi\"}").status);
        call(alex, "POST", "/v1/friends/request", "{\"target\":\"bo\"}");
        assertEquals("Alex", call(bo, "GET", "/v1/social/state", null).json.getAsJsonArray("incoming")
                .get(0).getAsJsonObject().get("username").getAsString());
        JsonObject state = call(bo, "POST", "/v1/friends/accept", "{\"uuid\":\"" + ALEX + "\"}").json;
        assertEquals(ALEX, state.getAsJsonArray("friends").get(0).getAsJsonObject().get("uuid").getAsString());
        assertEquals(BO, call(alex, "GET", "/v1/social/state", null).json.getAsJsonArray("friends")
                .get(0).getAsJsonObject().get("uuid").getAsString());

        assertEquals(200, call(alex, "POST", "/v1/messages/send", "{\"to\":\"" + BO + "\",\"text\":\"hi\"}").status);
        JsonObject event = call(bo, "GET", "/v1/events?after=0&wait=1", null).json.getAsJsonArray("events")
                .asList().stream().map(e -> e.getAsJsonObject()).filter(e -> e.get("type").getAsString().equals("message"))
                .findFirst().orElseThrow();
        assertEquals("hi", event.getAsJsonObject("data").get("text").getAsString());
        assertEquals(1, unread(bo));
        call(bo, "POST", "/v1/messages/read", "{\"with\":\"" + ALEX + "\"}");
        assertEquals(0, unread(bo));
    }

    @Test
    void partyInviteAcceptChatAndPing() throws Exception {
        String alex = signIn(ALEX, "Alex"), bo = signIn(BO, "Bo");
        String party = call(alex, "POST", "/v1/party/create", "{}").json.get("id").getAsString();
        call(alex, "POST", "/v1/party/invite", "{\"uuid\":\"" + BO + "\"}");
        assertEquals(party, event(bo, "party_invite").get("party").getAsString());
        assertEquals(2, call(bo, "POST", "/v1/party/respond", "{\"party\":\"" + party + "\",\"accept\":true}")
                .json.getAsJsonArray("members").size());
        assertEquals(403, call(bo, "POST", "/v1/party/follow", "{\"server\":\"play.example\"}").status);
        call(alex, "POST", "/v1/party/chat", "{\"text\":\"gg\"}");
        JsonObject line = event(bo, "party_chat");
        assertEquals("Alex", line.get("name").getAsString());
        call(bo, "POST", "/v1/party/ping", "{\"x\":1,\"y\":2,\"z\":3,\"dimension\":\"minecraft:overworld\"}");
        assertEquals("Bo", event(alex, "party_ping").get("fromName").getAsString());
    }

    /** The data of the newest event of that type the user has. */
    JsonObject event(String token, String type) throws Exception {
        return call(token, "GET", "/v1/events?after=0", null).json.getAsJsonArray("events").asList().stream()
                .map(e -> e.getAsJsonObject()).filter(e -> e.get("type").getAsString().equals(type))
                .reduce((a, b) -> b).orElseThrow().getAsJsonObject("data");
    }

    @Test
    void reportWithChatThenTheTeamAsksBack() throws Exception {
        String alex = signIn(ALEX, "Alex"), bo = signIn(BO, "Bo");
        call(alex, "POST", "/v1/friends/request", "{\"target\":\"Bo\"}");
        call(bo, "POST", "/v1/friends/accept", "{\"uuid\":\"" + ALEX + "\"}");
        call(alex, "POST", "/v1/messages/send", "{\"to\":\"" + BO + "\",\"text\":\"rude words\"}");
        String id = call(bo, "POST", "/v1/reports/player", "{\"target\":\"" + ALEX
                + "\",\"category\":\"chat\",\"reason\":\"insults\",\"context\":\"dm\",\"attach\":true}").json.get("id").getAsString();
        assertEquals(403, call(alex, "GET", "/v1/staff/reports?status=open", null).status);
        server.setRoles(ALEX, false, "admin", false);
        JsonObject report = call(alex, "GET", "/v1/staff/reports?status=open", null).json.getAsJsonArray("reports")
                .get(0).getAsJsonObject();
        assertEquals("rude words", report.getAsJsonArray("messages").get(0).getAsJsonObject().get("text").getAsString());
        call(alex, "POST", "/v1/staff/reports/ask", "{\"id\":\"" + id + "\",\"text\":\"When was this?\"}");
        JsonObject question = call(bo, "GET", "/v1/reports/questions", null).json.getAsJsonArray("questions")
                .get(0).getAsJsonObject();
        assertTrue(question.get("unread").getAsBoolean() && question.get("answered").getAsBoolean());
        assertFalse(call(bo, "POST", "/v1/reports/read", "{\"id\":\"" + id + "\"}").json.getAsJsonArray("questions")
                .get(0).getAsJsonObject().get("unread").getAsBoolean());
    }

    int unread(String token) throws Exception {
        return call(token, "GET", "/v1/social/state", null).json.getAsJsonArray("friends").get(0).getAsJsonObject()
                .get("unread").getAsInt();
    }

    @Test
    void storeAnswersUnpaidUntilATestSetsState() throws Exception {
        String alex = signIn(ALEX, "Alex");
        server.putCosmetic(JsonParser.parseString("{\"id\":\"halo\",\"type\":\"wings\",\"price\":300}").getAsJsonObject());
        JsonObject wallet = call(alex, "GET", "/v1/store/wallet", null).json;
        assertEquals(0, wallet.get("balance").getAsInt());
        assertTrue(wallet.getAsJsonArray("owned").isEmpty());
        assertFalse(wallet.get("plus").getAsBoolean());
        assertFalse(wallet.get("plusTrialAvailable").getAsBoolean());
        assertEquals(402, call(alex, "POST", "/v1/store/buy", "{\"id\":\"halo\"}").status);
        assertEquals(403, call(alex, "POST", "/v1/store/plus/trial", "{}").status);
        assertEquals(403, call(alex, "POST", "/v1/store/plus/checkout", "{\"yearly\":true}").status);

        server.setBalance(ALEX, 500);
        wallet = call(alex, "POST", "/v1/store/buy", "{\"id\":\"halo\"}").json;
        assertEquals(200, wallet.get("balance").getAsInt());
        assertEquals("halo", wallet.getAsJsonArray("owned").get(0).getAsString());
        assertEquals(409, call(alex, "POST", "/v1/store/buy", "{\"id\":\"halo\"}").status);
        assertEquals(403, call(alex, "POST", "/v1/admin/coins", "{\"target\":\"Alex\",\"amount\":5}").status);
    }

    @Test
    void plusTokenIsAlwaysRefused() throws Exception {
        String alex = signIn(ALEX, "Alex");
        server.setPlusUntil(ALEX, System.currentTimeMillis() + 86_400_000L);
        assertTrue(call(alex, "GET", "/v1/store/wallet", null).json.get("plus").getAsBoolean());
        assertEquals(403, call(alex, "GET", "/v1/plus/token", null).status);
    }

    @Test
    void testCallsOverHttpNeedTheTokenProperty() throws Exception {
        assertEquals(404, call(null, "POST", "/test/user", "{\"uuid\":\"" + ALEX + "\",\"balance\":9}").status);
        System.setProperty("velo.server.testToken", "t");
        VeloServer hooked = VeloServer.start(0);
        System.clearProperty("velo.server.testToken");
        try {
            byte[] png = {(byte) 0x89, 'P', 'N', 'G'};   // a file hook takes bytes, not JSON
            String sha = JsonParser.parseString(http.send(HttpRequest.newBuilder(URI.create(hooked.url() + "/test/file"))
                    .header("X-Test-Token", "t").POST(HttpRequest.BodyPublishers.ofByteArray(png)).build(),
                    HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().get("sha256").getAsString();
            assertArrayEquals(png, http.send(HttpRequest.newBuilder(URI.create(hooked.url() + "/v1/cosmetics/file/" + sha)).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body());
        } finally {
            hooked.stop();
        }
    }

    @Test
    void cloudBackupsAndAutomaticSyncNeedsPlus() throws Exception {
        String alex = signIn(ALEX, "Alex");
        byte[] zip = zip();
        assertEquals(403, upload(alex, "?device=pc&auto=1", zip).statusCode());
        for (int i = 0; i < 6; i++) assertEquals(200, upload(alex, "?device=pc&label=n" + i, zip).statusCode());
        JsonObject listing = call(alex, "GET", "/v1/cloud/backups", null).json;
        assertEquals(5, listing.getAsJsonArray("backups").size());  // the oldest unpinned went
        JsonObject newest = listing.getAsJsonArray("backups").get(0).getAsJsonObject();
        assertEquals("n5", newest.get("label").getAsString());
        assertEquals(1, newest.get("files").getAsInt());
        HttpResponse<byte[]> file = http.send(HttpRequest.newBuilder(URI.create(server.url() + "/v1/cloud/backups/file?id="
                + newest.get("id").getAsString())).header("Authorization", "Bearer " + alex).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(zip.length, file.body().length);
    }

    HttpResponse<String> upload(String token, String query, byte[] zip) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(server.url() + "/v1/cloud/backups/upload" + query))
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofByteArray(zip)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static byte[] zip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("config/theme.json"));
            z.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    void hostingNeedsPlusAndTheRelaySplicesAGuestIn() throws Exception {
        String alex = signIn(ALEX, "Alex"), bo = signIn(BO, "Bo");
        String open = "{\"name\":\"Farm\",\"version\":\"1.21.11\",\"friendsCanJoin\":false,\"visibility\":\"friends\",\"mods\":[]}";
        assertEquals(403, call(alex, "POST", "/v1/worlds/open", open).status);
        server.setPlusUntil(ALEX, System.currentTimeMillis() + 86_400_000L);
        JsonObject world = call(alex, "POST", "/v1/worlds/open", open).json;
        String id = world.get("id").getAsString();
        assertEquals(403, call(bo, "POST", "/v1/worlds/join", "{\"world\":\"" + id + "\"}").status);
        call(alex, "POST", "/v1/worlds/invite", "{\"uuid\":\"" + BO + "\"}");
        JsonObject ticket = call(bo, "POST", "/v1/worlds/join", "{\"world\":\"" + id + "\"}").json;

        int port = world.get("relayPort").getAsInt();
        String key = world.get("hostKey").getAsString();
        try (Socket control = new Socket("127.0.0.1", port);
             Socket guest = new Socket("127.0.0.1", port)) {
            control.getOutputStream().write(("HOST " + key + "\n").getBytes(StandardCharsets.UTF_8));
            assertEquals("OK", line(control.getInputStream()));
            guest.getOutputStream().write(("JOIN " + ticket.get("ticket").getAsString() + "\n").getBytes(StandardCharsets.UTF_8));
            String[] opened = line(control.getInputStream()).split(" ");
            assertEquals("OPEN", opened[0]);
            assertEquals("Bo", opened[2]);
            try (Socket data = new Socket("127.0.0.1", port)) {
                data.getOutputStream().write(("DATA " + key + " " + opened[1] + "\nhello\n").getBytes(StandardCharsets.UTF_8));
                assertEquals("OK", line(guest.getInputStream()));
                assertEquals("hello", line(guest.getInputStream()));
            }
        }
    }

    static String line(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n' && b >= 0; ) out.write(b);
        return out.toString(StandardCharsets.UTF_8);
    }
}
