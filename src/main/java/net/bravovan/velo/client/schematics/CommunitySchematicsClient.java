/*
 * Talks to the Velo server's community schematic board over HTTP to list pages, upload, vote,
 * delete and download schematics. Every call gets the base URL from VeloServerClient and throws an
 * IOException when it is null. The POST calls also require a session token. Listing sends the
 * token only if one exists, and downloading sends none. JSON replies go through send, which throws
 * HttpStatusException on any non-2xx status, and item maps each reply object to an Item. describe
 * turns whatever these calls throw into one line for the UI.
 */
package net.bravovan.velo.client.schematics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.redstone.SchematicIO;

/**
 * HTTP client for the community schematic board, using the Velo Network
 * server and session token. Downloads land as normal files in the schematic
 * folders.
 */
@Environment(EnvType.CLIENT)
public final class CommunitySchematicsClient {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CommunitySchematicsClient() {
    }

    /** A hosted schematic as the board renders it. */
    @Environment(EnvType.CLIENT)
    public record Item(String id, String title, String description, List<String> tags,
                       String format, long fileSize, String author, long createdAt,
                       int votes, long downloads, boolean voted, boolean mine) {
    }

    @Environment(EnvType.CLIENT)
    public record Page(List<Item> items, int total, int page, int pageSize) {
    }

    public static String base() {
        return VeloServerClient.serverBaseUrl();
    }

    public static boolean signedIn() {
        return VeloServerClient.sessionToken() != null;
    }

    /**
     * Returns null instead of throwing when no server is configured, so callers can simply skip
     * the thumbnail.
     */
    public static String previewUrl(String id) {
        String base = base();
        return base == null ? null : base + "/v1/schematics/" + id + "/preview";
    }

    /** Browse the board. {@code query}/{@code tag} may be blank. */
    public static Page list(String sort, String query, String tag, int page) throws Exception {
        String base = requireBase();
        // Blank or null query and tag are left out entirely. For example, sort "top", page 2 and
        // tag "redstone" give base + "/v1/schematics?sort=top&page=2&tag=redstone".
        String url = base + "/v1/schematics?sort=" + enc(sort) + "&page=" + page
                + (query == null || query.isBlank() ? "" : "&q=" + enc(query))
                + (tag == null || tag.isBlank() ? "" : "&tag=" + enc(tag));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET();
        String token = VeloServerClient.sessionToken();
        // Signed-in users send their bearer token; without one the listing request goes out
        // anonymously.
        if (token != null) b.header("Authorization", "Bearer " + token);
        JsonObject json = send(b.build());
        List<Item> items = new ArrayList<>();
        // Each element must carry every field item() treats as required, or the whole page fails
        // with a Gson exception.
        for (JsonElement e : json.getAsJsonArray("items")) {
            items.add(item(e.getAsJsonObject()));
        }
        return new Page(items, json.get("total").getAsInt(), json.get("page").getAsInt(),
                json.get("pageSize").getAsInt());
    }

    /** Upload a local schematic file with a title and a thumbnail. */
    public static Item upload(Path file, String title, String description, List<String> tags,
                              byte[] previewPng) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("description", description);
        JsonArray tagArr = new JsonArray();
        tags.forEach(tagArr::add);
        body.add("tags", tagArr);
        body.addProperty("fileName", file.getFileName().toString());
        // The whole file is read into memory and Base64-encoded inline, which is why this request
        // gets a 60 second timeout. tags and previewPng must not be null.
        body.addProperty("file", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
        body.addProperty("preview", Base64.getEncoder().encodeToString(previewPng));
        return item(post("/v1/schematics/upload", body, Duration.ofSeconds(60)));
    }

    public static Item vote(String id, boolean up) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("up", up);
        // The server's reply is parsed as the updated Item, so the caller can replace its copy
        // directly.
        return item(post("/v1/schematics/" + id + "/vote", body, Duration.ofSeconds(15)));
    }

    public static void delete(String id) throws Exception {
        // The reply body is discarded, but a non-2xx status or a non-object body still throws.
        post("/v1/schematics/" + id + "/delete", new JsonObject(), Duration.ofSeconds(15));
    }

    /** Download a board schematic into the schem folder; returns the saved file. */
    public static Path download(Item item) throws Exception {
        String base = requireBase();
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/v1/schematics/" + item.id() + "/file"))
                .timeout(Duration.ofSeconds(60)).GET().build();
        // This goes straight to HTTP.send with a byte-array handler instead of send(), because the
        // body is raw file data, not JSON. No Authorization header is attached.
        HttpResponse<byte[]> resp = VeloServerClient.HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("Download failed (HTTP " + resp.statusCode() + ")");
        }
        // Any format other than "litematic" is saved as .veloschem. item() already lowercased the
        // format, so the check ignores case.
        String ext = "litematic".equals(item.format()) ? ".litematic" : ".veloschem";
        Path folder = ext.equals(".litematic") ? SchematicIO.litematicFolder() : SchematicIO.veloFolder();
        Files.createDirectories(folder);
        // Characters outside letters, digits, space, underscore, dot and hyphen become "_", and
        // then ".." becomes "_". For example, "Farm/v2..x" gives "Farm_v2..x" and then
        // "Farm_v2_x".
        String name = item.title().replaceAll("[^A-Za-z0-9 _.-]", "_").replace("..", "_").strip();
        if (name.isEmpty()) name = "schematic";
        Path target = folder.resolve(name + ext);
        // Existing files are never overwritten. If "Farm.litematic" exists, the next names tried
        // are "Farm (2).litematic", then "Farm (3).litematic", and so on.
        int n = 2;
        while (Files.exists(target)) {
            target = folder.resolve(name + " (" + n++ + ")" + ext);
        }
        Files.write(target, resp.body());
        return target;
    }

    /** Turn a failure into a line worth showing in the UI. */
    public static String describe(Throwable t) {
        if (t instanceof VeloServerClient.HttpStatusException status) {
            try {
                JsonObject json = JsonParser.parseString(
                        status.getMessage().substring(status.getMessage().indexOf('{'))).getAsJsonObject();
                if (json.has("error")) {
                    return json.get("error").getAsString();
                }
            } catch (RuntimeException ignored) {
                // not a JSON body - fall through to the generic line below
            }
            return status.status >= 500 ? "The Velo server is unavailable right now"
                    : "Request failed (HTTP " + status.status + ")";
        }
        // A non-HTTP failure with no base URL is reported as a setup problem rather than a network
        // error.
        if (base() == null) {
            return "Velo Network isn't set up - turn on the Velo Network module";
        }
        // The "Sign in" message thrown by post() is passed through unchanged. Any other message
        // becomes the generic unreachable line.
        return t.getMessage() != null && t.getMessage().startsWith("Sign in")
                ? t.getMessage() : "Couldn't reach the Velo server";
    }

    /**
     * Tags and description are optional and default to an empty list and an empty string. Every
     * other field is required, and a missing one throws.
     */
    private static Item item(JsonObject o) {
        List<String> tags = new ArrayList<>();
        if (o.has("tags") && o.get("tags").isJsonArray()) {
            for (JsonElement t : o.getAsJsonArray("tags")) tags.add(t.getAsString());
        }
        return new Item(o.get("id").getAsString(), o.get("title").getAsString(),
                o.has("description") ? o.get("description").getAsString() : "", tags,
                o.get("format").getAsString().toLowerCase(Locale.ROOT),
                o.get("fileSize").getAsLong(), o.get("author").getAsString(),
                o.get("createdAt").getAsLong(), o.get("votes").getAsInt(),
                o.get("downloads").getAsLong(), o.get("voted").getAsBoolean(), o.get("mine").getAsBoolean());
    }

    /**
     * This shared check lets every call fail early with a readable IOException before any request
     * is built.
     */
    private static String requireBase() throws IOException {
        String base = base();
        if (base == null) {
            throw new IOException("Velo Network isn't set up");
        }
        return base;
    }

    private static JsonObject post(String path, JsonObject body, Duration timeout) throws Exception {
        String base = requireBase();
        String token = VeloServerClient.sessionToken();
        // This message starts with "Sign in" so that describe shows it to the user as-is.
        if (token == null) {
            throw new IOException("Sign in to Velo Network first - it connects once you're in the game with a Microsoft account");
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .timeout(timeout)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return send(req);
    }

    private static JsonObject send(HttpRequest req) throws Exception {
        HttpResponse<String> resp = VeloServerClient.HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status outside 200 to 299 becomes an HttpStatusException carrying the status code
        // and body, which describe later turns into a message.
        if (resp.statusCode() / 100 != 2) {
            throw new VeloServerClient.HttpStatusException(resp.statusCode(), resp.body());
        }
        return JsonParser.parseString(resp.body()).getAsJsonObject();
    }

    private static String enc(String s) {
        // A null value becomes an empty parameter. URLEncoder uses form encoding, so spaces become
        // '+'.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
