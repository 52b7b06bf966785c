package net.bravovan.velo.dev.notes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_2960;
import net.bravovan.velo.client.gui.RemoteTextureLoader;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.dev.bridge.VeloBridgeClient;
import net.bravovan.velo.dev.storage.StorageStore;

/**
 * The one source of truth for notes. Holds private notes (a small file), friends' shared notes on
 * the current server (fetched from the Vayxo service, refreshed when the server pushes
 * {@code notes}), the server's own notes from the bridge, the transient tour notes, the inbox of
 * mentions, and each note's image (as a GPU texture, cached). Everything else reads from
 * {@link #here()}; everything that changes goes through a method here.
 */
public final class NoteStore {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A mention of me I haven't opened yet. */
    public record Mention(String id, String title, String ownerName, String server, String dim,
                          double x, double y, double z) {
    }

    private static final class Local {
        List<Note> notes = new ArrayList<>();
        Set<String> hidden = new LinkedHashSet<>();
    }

    private static Local LOCAL;

    private NoteStore() {
    }

    // ---------------- state ----------------

    /** What friends have shared on the current server (this + every dimension), keyed by id. */
    private static final Map<String, Note> SHARED = new LinkedHashMap<>();
    private static String SHARED_FOR;
    private static long lastFetch;
    private static boolean fetching;
    private static boolean refreshWanted;

    /** Notes the CURRENT server shares with everyone, as sent by the bridge. Empty when the
     *  bridge sent none; the policy message sets {@link #serverPolicy}. */
    private static final Map<String, Note> SERVER = new LinkedHashMap<>();
    private static JsonObject serverPolicy;

    /** Outstanding server-note write calls, keyed by their {@code ref}; answered by {@code note_result}. */
    private static final Map<String, Consumer<JsonObject>> BRIDGE_WAITING = new HashMap<>();
    private static int bridgeRef;

    /** Notes added locally during the intro tour only — transient. */
    private static final List<Note> TOUR = new ArrayList<>();

    private static final List<Mention> INBOX = new ArrayList<>();
    private static boolean blocked;

    /** Bumped on every change. */
    private static int version;

    // How often we re-ask the service for the shared list when no push arrives (a safety net —
    // pushes are the real trigger), and how soon after a requested refresh.
    private static final long REFRESH_MS = 90_000L;
    private static final long PUSH_DEBOUNCE_MS = 700L;

    // ---------------- reading ----------------
    public static int version() {
        return version;
    }

    public static boolean blocked() {
        return blocked;
    }

    private static Local local() {
        // The file is read once, lazily; a missing, unreadable or malformed file falls back to an
        // empty store, and null lists from partial JSON are replaced so callers never see null.
        if (LOCAL == null) {
            Path file = file();
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    LOCAL = GSON.fromJson(reader, Local.class);
                } catch (Exception ignored) {
                    LOCAL = null;
                }
            }
            if (LOCAL == null) {
                LOCAL = new Local();
            }
            if (LOCAL.notes == null) {
                LOCAL.notes = new ArrayList<>();
            }
            if (LOCAL.hidden == null) {
                LOCAL.hidden = new LinkedHashSet<>();
            }
        }
        return LOCAL;
    }

    private static Path file() {
        return VeloPaths.config().resolve("world-notes.json");
    }

    private static void saveLocal() {
        // The version is bumped even when the write fails, so screens refresh from memory
        // regardless.
        version++;
        try {
            Files.createDirectories(file().getParent());
            // Writing to a temporary file and moving it over keeps the old file whole if the game
            // stops mid-write.
            Path temp = file().resolveSibling("world-notes.json.tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(local(), writer);
            }
            Files.move(temp, file(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    /** The current server's key, or null. */
    public static String serverKey() {
        return StorageStore.currentServerKey();
    }

    public static String worldKey() {
        return StorageStore.currentWorldKey();
    }

    /** Shared notes need a Vayxo account AND somewhere to be shared to. */
    public static boolean canShareHere() {
        String key = serverKey();
        // Only multiplayer and realm keys can carry shared notes; singleplayer keys never do.
        return key != null && (key.startsWith("mp:") || key.startsWith("realm:")) && SocialClient.myUuidPublic() != null;
    }

    /** Everything visible on the current server: my private notes there, friends' shared notes
     *  there, the server's own ({@code VeloBridge}) notes, and the transient tour notes. */
    public static List<Note> onServer() {
        String server = serverKey();
        List<Note> out = new ArrayList<>();
        if (server == null) {
            return out;
        }
        for (Note note : local().notes) {
            if (server.equals(note.server)) {
                out.add(note);
            }
        }
        // Friends' notes are shown only when the cached list was fetched for this same server, so
        // a stale list from the previous server never leaks in.
        if (server.equals(SHARED_FOR)) {
            out.addAll(SHARED.values());
        }
        // Server-shared notes belong to the current server as a whole.
        out.addAll(SERVER.values());
        for (Note note : TOUR) {
            if (server.equals(note.server)) {
                out.add(note);
            }
        }
        return out;
    }

    /** Notes to RENDER right here: this server, this world, this dimension, not hidden. */
    public static List<Note> here() {
        String world = worldKey();
        String dim = StorageStore.here();
        List<Note> out = new ArrayList<>();
        for (Note note : onServer()) {
            // Server-shared notes render on every world of the server — only the player's
            // local hiding applies to them.
            boolean bridge = SERVER.containsKey(note.id);
            // A note with no world or dimension key, or a player with none, never matches, so only
            // bridge notes render then.
            if (!bridge && (world == null || !world.equals(note.world) || dim == null || !dim.equals(note.dim))) {
                continue;
            }
            if (hidden(note)) {
                continue;
            }
            out.add(note);
        }
        return out;
    }

    /** Everything this player wrote, on every server. */
    public static List<Note> allLocal() {
        return List.copyOf(local().notes);
    }

    /** Tour-only: drop a sticker into the tour list (never persisted). */
    public static void tourAdd(Note note) {
        TOUR.add(note);
        version++;
    }

    public static List<Mention> inbox() {
        return List.copyOf(INBOX);
    }

    public static Note byId(String id) {
        for (Note note : local().notes) {
            if (note.id.equals(id)) {
                return note;
            }
        }
        // Local notes win over shared ones with the same id, and shared ones over server notes.
        Note shared = SHARED.get(id);
        return shared != null ? shared : SERVER.get(id);
    }

    // ---------------- server notes (the bridge) ----------------

    /** True when the current bridge server said server-notes are ON and the local player may
     *  place them. */
    public static boolean serverNotesHere() {
        JsonObject p = serverPolicy;
        // Both flags must be present and true; a missing policy or field means no placing.
        return p != null && p.has("enabled") && p.get("enabled").getAsBoolean()
                && p.has("canPlace") && p.get("canPlace").getAsBoolean();
    }

    /** Is this note one the current server itself shares (rather than mine / a friend's)? */
    public static boolean isServerNote(Note note) {
        return note != null && "server".equals(note.share) && !note.local;
    }

    /** Handles every server-note message from the bridge. */
    public static void onBridge(String type, JsonObject m) {
        switch (type) {
            case "server_notes" -> {
                serverPolicy = m;
                // The full list replaces the old one, so notes removed on the server while
                // disconnected disappear too.
                SERVER.clear();
                if (m.has("notes") && m.get("notes").isJsonArray()) {
                    m.getAsJsonArray("notes").forEach(e -> {
                        Note n = fromBridge(e.getAsJsonObject());
                        SERVER.put(n.id, n);
                    });
                }
                version++;
            }
            case "server_note" -> {
                Note n = fromBridge(m.getAsJsonObject("note"));
                SERVER.put(n.id, n);
                version++;
            }
            case "server_note_remove" -> {
                SERVER.remove(m.get("id").getAsString());
                version++;
            }
            case "note_result" -> {
                // A reply without a ref looks up the empty key, which no put ever registers, so it
                // is dropped.
                var waiting = BRIDGE_WAITING.remove(m.has("ref") ? m.get("ref").getAsString() : "");
                if (waiting != null) {
                    waiting.accept(m);
                }
            }
            case "server_notes_reset" -> {
                // Forget the old list and answer every in-flight wait as failed — their replies
                // went down the old link.
                serverPolicy = null;
                SERVER.clear();
                failWaiting("Lost the connection to the server - try again");
                version++;
            }
            default -> {
            }
        }
    }

    private static Note fromBridge(JsonObject o) {
        // Placement fields are overwritten with the current server, world and dimension, so a
        // server note always counts as being wherever the player is now.
        Note note = GSON.fromJson(o, Note.class);
        note.local = false;
        note.share = "server";
        note.mine = o.has("mine") && o.get("mine").getAsBoolean();
        note.canEdit = o.has("canEdit") && o.get("canEdit").getAsBoolean();
        note.server = serverKey();
        note.world = worldKey();
        note.dim = StorageStore.here();
        note.checks = note.checks == null ? new ArrayList<>() : note.checks;
        note.board = note.board == null ? new ArrayList<>() : note.board;
        // People, names and editors never come from the bridge; they are reset so a server note
        // can't carry sharing data.
        note.people = new ArrayList<>();
        note.names = new LinkedHashMap<>();
        note.editors = new ArrayList<>();
        note.kind = "note";
        // Unknown styles from the network fall back to paper so rendering only ever sees a known
        // style.
        if (note.style == null || !Note.STYLES.contains(note.style)) {
            note.style = "paper";
        }
        return note;
    }

    private static void bridgePut(Note draft, boolean creating, Consumer<Note> done, Consumer<String> error) {
        if (!VeloBridgeClient.onBridgeServer()) {
            error.accept("This server doesn't have server notes");
            return;
        }
        JsonObject input = input(draft, creating);
        input.add("board", GSON.toJsonTree(draft.board));
        // Refs are only unique within this session's counter; a reply is matched purely by this
        // string, so a reused ref after an overflow would answer the wrong wait.
        String ref = String.valueOf(++bridgeRef);
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "note_put");
        msg.addProperty("ref", ref);
        msg.add("note", input);
        // The whole message, board included, is measured; 30000 characters is the cap checked here
        // before anything is queued.
        if (msg.toString().length() > 30000) {
            error.accept("Too big for a server note - draw a bit less");
            return;
        }
        // The wait is registered before sending so a fast reply cannot arrive ahead of its
        // handler.
        BRIDGE_WAITING.put(ref, r -> {
            if (r.has("ok") && r.get("ok").getAsBoolean() && r.has("note")) {
                Note saved = fromBridge(r.getAsJsonObject("note"));
                SERVER.put(saved.id, saved);
                version++;
                done.accept(saved);
            } else {
                error.accept(r.has("error") ? r.get("error").getAsString() : "The server said no");
            }
        });
        VeloBridgeClient.sendRaw(msg.toString());
        // Never leave a save button spinning forever: if the server never answers, clear the
        // wait and show the same kind of message as any other failure. A late answer is dropped
        // quietly because its ref is already gone.
        CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS)
                .execute(() -> class_310.method_1551().execute(() -> {
                    Consumer<JsonObject> late = BRIDGE_WAITING.remove(ref);
                    if (late != null) {
                        late.accept(failure("The server didn't answer - try again"));
                    }
                }));
    }

    private static JsonObject failure(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("ok", false);
        r.addProperty("error", message);
        return r;
    }

    /** Fail every outstanding server-note wait — their replies will never arrive. */
    private static void failWaiting(String message) {
        // The waits are copied and the map cleared first so a callback that starts a new put is
        // not itself failed or removed mid-iteration.
        List<Consumer<JsonObject>> waiting = new ArrayList<>(BRIDGE_WAITING.values());
        BRIDGE_WAITING.clear();
        waiting.forEach(w -> w.accept(failure(message)));
    }

    private static void bridgeSimple(String type, Note note, Consumer<JsonObject> extra) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", type);
        msg.addProperty("id", note.id);
        extra.accept(msg);
        VeloBridgeClient.sendRaw(msg.toString());
    }

    /** Is this note hidden on my screen (mine can't be hidden from myself)? */
    public static boolean hidden(Note note) {
        // The owner's own notes ignore the hidden set, so a stale hidden id can't make them
        // vanish.
        return !note.mine && local().hidden.contains(note.id);
    }

    public static void setHidden(Note note, boolean hide) {
        if (hide) {
            local().hidden.add(note.id);
        } else {
            local().hidden.remove(note.id);
        }
        saveLocal();
    }

    // ---------------- mutations ----------------

    /** A fresh draft, placed where the player is looking, with their defaults applied. */
    public static Note draft() {
        Note note = new Note();
        note.id = "local-" + UUID.randomUUID().toString().substring(0, 8);
        note.local = true;
        note.mine = true;
        note.ownerName = NotesMc.myName();
        note.server = serverKey();
        note.world = worldKey();
        // Only the horizontal look direction is used, so the note lands 2.2 blocks out at eye
        // height minus 0.15 regardless of pitch; the 0.001 floor keeps a straight-up or
        // straight-down gaze from dividing by zero.
        note.dim = StorageStore.here();
        note.created = System.currentTimeMillis();
        note.style = NotesModule.defaultStyle();
        note.color = NotesModule.defaultColor();
        double[] eye = NotesMc.eye();
        if (eye != null) {
            // A couple of blocks in front of the player.
            double dx = eye[3];
            double dz = eye[5];
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            note.x = eye[0] + dx / len * 2.2;
            note.y = eye[1] - 0.15;
            note.z = eye[2] + dz / len * 2.2;
        }
        return note;
    }

    /** Save a note (create or update) — local for private ones, a server write for shared ones. */
    public static void save(Note draft, Consumer<Note> done, Consumer<String> error) {
        Note before = draft.id == null ? null : byId(draft.id);
        boolean wasServer = before != null && isServerNote(before);

        // Server shares go to the bridge. A private note becoming "server" is a straight move;
        // an existing server note is replaced in place.
        if (!draft.local && "server".equals(draft.share)) {
            // A note that was already a server note is rewritten under its id; anything else is
            // sent without an id so the bridge creates it.
            boolean creating = !wasServer;
            bridgePut(draft, creating, saved -> {
                // A personal note turned server-wide: the server copy is the truth now.
                if (before != null && !wasServer) {
                    if (before.local) {
                        local().notes.removeIf(n -> n.id.equals(before.id));
                        saveLocal();
                    } else {
                        // Failure of this cleanup is ignored: the server copy is already saved and
                        // the caller has been told so.
                        post("/v1/notes/delete", idBody(before.id), r -> SHARED.remove(before.id), e -> {});
                    }
                }
                done.accept(saved);
            }, error);
            return;
        }
        // A server note turned mine / onto a cloud server: remove the server copy, then save anew.
        if (wasServer) {
            bridgeSimple("note_delete", before, m -> {});
            SERVER.remove(before.id);
            version++;
            // A local draft gets a fresh local id, while a shared one gets null so the save below
            // creates it on the service instead of updating the old server id.
            draft.id = draft.local ? "local-" + UUID.randomUUID().toString().substring(0, 8) : null;
            // A non-local draft still marked "server" would loop back into the bridge branch on
            // the next save, so it is downgraded to friends here.
            if (!draft.local && draft.share.equals("server")) {
                draft.share = "friends"; // no mixing: only personal notes live off-bridge
            }
        }

        if (draft.local) {
            Note existing = byId(draft.id);
            // A shared note made private: it is deleted from the service and kept as a local
            // note with a fresh id, without its people, names or picture.
            if (existing != null && !existing.local) {
                // The copy, not the draft, is stored, so the shared note keeps its id in SHARED
                // until the service confirms the delete; on failure nothing local changes.
                Note copy = draft.copy();
                copy.id = "local-" + UUID.randomUUID().toString().substring(0, 8);
                copy.people = new ArrayList<>();
                copy.names = new LinkedHashMap<>();
                // A picture on a shared note lives on the service, so a positive image counter
                // without png data would make texture() try to decode nothing; both are reset
                // together.
                if (copy.image > 0) {
                    copy.png = null;
                    copy.image = 0;
                }
                post("/v1/notes/delete", idBody(existing.id), r -> {
                    SHARED.remove(existing.id);
                    storeLocal(copy);
                    done.accept(copy);
                }, error);
                return;
            }
            draft.updated = System.currentTimeMillis();
            storeLocal(draft);
            done.accept(draft);
            return;
        }
        if (!canShareHere()) {
            error.accept("Shared notes need a multiplayer server and your Vayxo account");
            return;
        }
        // Shared save: the note is stored once the service answers with its copy.
        boolean creating = draft.id == null || draft.id.startsWith("local-");
        JsonObject input = input(draft, creating);
        JsonObject body = new JsonObject();
        body.add("note", input);
        post("/v1/notes/save", body, r -> {
            Note saved = fromView(r);
            if (creating) {
                // The local draft is replaced by the server's copy. Strokes and a picture drawn
                // on the unsaved draft go up too.
                String oldId = draft.id;
                // The local draft is dropped only after the service answers, so a failed save
                // keeps the draft on disk.
                local().notes.removeIf(n -> n.id.equals(oldId));
                saveLocal();
                // Strokes and the picture are sent as separate follow-up calls against the new id;
                // their failures reach the same error callback even though done has already been
                // called.
                if (!draft.board.isEmpty()) {
                    board(saved, draft.board, false, n -> {}, error);
                }
                if (draft.png != null) {
                    try {
                        image(saved, Base64.getDecoder().decode(draft.png), n -> {}, error);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            putShared(saved);
            done.accept(saved);
        }, error);
    }

    private static void storeLocal(Note note) {
        note.local = true;
        note.mine = true;
        note.canEdit = true;
        local().notes.removeIf(n -> n.id.equals(note.id));
        local().notes.add(note);
        saveLocal();
    }

    private static JsonObject input(Note note, boolean creating) {
        JsonObject o = new JsonObject();
        if (!creating) {
            o.addProperty("id", note.id);
        }
        o.addProperty("server", note.server);
        o.addProperty("world", note.world);
        o.addProperty("dim", note.dim);
        o.addProperty("x", note.x);
        o.addProperty("y", note.y);
        o.addProperty("z", note.z);
        o.addProperty("title", note.title == null ? "" : note.title);
        o.addProperty("text", note.text == null ? "" : note.text);
        // Only the low 24 bits are sent, so any alpha in the colour is dropped on the wire.
        o.addProperty("color", note.color & 0xFFFFFF);
        if (note.icon != null) {
            o.addProperty("icon", note.icon);
        } else {
            o.addProperty("icon", "");
        }
        o.addProperty("style", note.style);
        o.addProperty("size", note.size);
        o.addProperty("face", note.face);
        o.addProperty("yaw", note.yaw);
        o.add("checks", GSON.toJsonTree(note.checks));
        // Sharing fields are sent only by the owner; an editor's save leaves who can see and edit
        // the note unchanged.
        if (note.mine) {
            o.addProperty("kind", note.kind == null ? "note" : note.kind);
            o.addProperty("share", note.share);
            o.add("people", GSON.toJsonTree(note.people));
            o.addProperty("edit", note.edit);
            o.add("editors", GSON.toJsonTree(note.editors));
        }
        return o;
    }

    /** Tick / untick a checklist item. */
    public static void check(Note note, Note.Check check, boolean done, Consumer<String> error) {
        check.done = done;
        check.doneBy = done ? NotesMc.myName() : null;
        // Unticking clears who and when, so a re-tick records fresh values.
        check.doneAt = done ? System.currentTimeMillis() : 0;
        if (note.local) {
            saveLocal();
            return;
        }
        if (isServerNote(note)) {
            bridgeSimple("note_check", note, m -> {
                m.addProperty("check", check.id);
                m.addProperty("done", done);
            });
            return;
        }
        JsonObject body = idBody(note.id);
        body.addProperty("check", check.id);
        body.addProperty("done", done);
        post("/v1/notes/check", body, r -> putShared(fromView(r)), error);
    }

    /** Post whiteboard strokes (my brush, an eraser, or a clear). */
    public static void board(Note note, List<Note.Stroke> strokes, boolean clear, Consumer<Note> done,
                             Consumer<String> error) {
        board(note, strokes, clear, java.util.List.of(), done, error);
    }

    public static void board(Note note, List<Note.Stroke> strokes, boolean clear, java.util.List<String> sids,
                             Consumer<Note> done, Consumer<String> error) {
        if (note.local) {
            if (clear) {
                note.board.clear();
            }
            note.board.addAll(strokes);
            saveLocal();
            done.accept(note);
            return;
        }
        if (isServerNote(note)) {
            // Server notes have no stroke endpoint: the whole board is resent on a copy, so the
            // visible note only changes once the bridge accepts it.
            Note copy = note.copy();
            if (clear) {
                copy.board.clear();
            }
            copy.board.addAll(strokes);
            bridgePut(copy, false, done, error);
            return;
        }
        JsonObject body = idBody(note.id);
        body.add("strokes", GSON.toJsonTree(strokes));
        body.addProperty("clear", clear);
        body.add("sids", GSON.toJsonTree(sids));
        post("/v1/notes/board", body, r -> {
            Note saved = fromView(r);
            putShared(saved);
            done.accept(saved);
        }, error);
    }

    /** One freehand stroke, mirrored as it is drawn so others see the line grow. Fire and
     *  forget: the result is not reported. */
    public static void live(Note note, String sid, Note.Stroke stroke) {
        // Live strokes need a real service id; local drafts, unsaved ids and server notes are
        // skipped silently.
        if (note.local || note.id == null || note.id.startsWith("local-") || isServerNote(note)) {
            return;
        }
        JsonObject body = idBody(note.id);
        body.addProperty("sid", sid);
        body.add("stroke", GSON.toJsonTree(stroke));
        SocialClient.apiPost("/v1/notes/live", body);
    }

    /** Set or clear a note's picture. */
    public static void image(Note note, byte[] png, Consumer<Note> done, Consumer<String> error) {
        if (note.local) {
            note.png = png == null ? null : Base64.getEncoder().encodeToString(png);
            // The counter is part of the texture cache key, so bumping it forces the new picture
            // to load instead of the cached one.
            note.image = png == null ? 0 : note.image + 1;
            saveLocal();
            done.accept(note);
            return;
        }
        if (isServerNote(note)) {
            error.accept("Pictures don't work on server notes");
            return;
        }
        JsonObject body = idBody(note.id);
        if (png != null) {
            body.addProperty("png", Base64.getEncoder().encodeToString(png));
        }
        post("/v1/notes/image", body, r -> {
            Note saved = fromView(r);
            putShared(saved);
            done.accept(saved);
        }, error);
    }

    /** Delete a note (owner) or remove a shared note from my view (everyone else). */
    public static void delete(Note note, Runnable done, Consumer<String> error) {
        if (note.local) {
            local().notes.removeIf(n -> n.id.equals(note.id));
            saveLocal();
            done.run();
            return;
        }
        if (isServerNote(note)) {
            bridgeSimple("note_delete", note, m -> {});
            SERVER.remove(note.id);
            version++;
            done.run();
            return;
        }
        // The owner deletes the note for everyone; anyone else only leaves it, which removes it
        // from their own view.
        post(note.mine ? "/v1/notes/delete" : "/v1/notes/leave", idBody(note.id), r -> {
            SHARED.remove(note.id);
            version++;
            done.run();
        }, error);
    }

    /** File a report about someone's note. */
    public static void report(Note note, String category, String reason, Runnable done, Consumer<String> error) {
        if (isServerNote(note)) {
            // Server notes are the server's own, so the player is sent to the server's staff.
            error.accept("Server notes belong to this server - tell its staff, they can remove it");
            return;
        }
        JsonObject body = idBody(note.id);
        body.addProperty("category", category);
        body.addProperty("reason", reason);
        post("/v1/notes/report", body, r -> done.run(), error);
    }

    /** Mark an inbox mention (and its unread ring) as seen. */
    public static void seen(Note note) {
        // Only the first view of an unread shared note is reported; the inbox entry is removed at
        // once without waiting for the service.
        if (note.local || !note.unread || isServerNote(note)) {
            return;
        }
        note.unread = false;
        INBOX.removeIf(m -> m.id().equals(note.id));
        version++;
        post("/v1/notes/seen", idBody(note.id), r -> {}, e -> {});
    }

    // ---------------- pictures ----------------

    /** The note's picture as something the world renderer can draw, or null while it loads. */
    public static class_2960 texture(Note note) {
        // Others' pictures show only when the player has turned them on; their own always do.
        if (note.image == 0 || !(note.mine || NotesModule.othersPictures())) {
            return null;
        }
        // The key includes the image counter, so each new picture version loads once and old
        // versions stay cached.
        String key = note.id + ":" + note.image;
        class_2960 texture = TEXTURES.get(key);
        // A key stays pending forever after a failed load, so a broken picture is never retried
        // during the session.
        if (texture == null && !TEXTURE_PENDING.contains(key)) {
            TEXTURE_PENDING.add(key);
            if (note.local) {
                if (note.png != null) {
                    try {
                        byte[] bytes = Base64.getDecoder().decode(note.png);
                        NoteImages.remember(key, bytes);
                        RemoteTextureLoader.fromBytes("note-" + key, bytes, false, id -> TEXTURES.put(key, id));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } else {
                SocialClient.apiGet("/v1/notes/image-data?id=" + note.id).whenComplete((json, error) -> {
                    if (json == null || !json.has("png")) {
                        return;
                    }
                    try {
                        byte[] bytes = Base64.getDecoder().decode(json.get("png").getAsString());
                        NoteImages.remember(key, bytes);
                        RemoteTextureLoader.fromBytes("note-" + key, bytes, false, id -> TEXTURES.put(key, id));
                    } catch (IllegalArgumentException ignored) {
                    }
                });
            }
        }
        return texture;
    }

    private static final Map<String, class_2960> TEXTURES = new HashMap<>();
    private static final Set<String> TEXTURE_PENDING = new LinkedHashSet<>();

    // ---------------- shared sync ----------------

    /** Ask for a fresh shared list. Debounced. */
    public static void requestRefresh() {
        refreshWanted = true;
    }

    /** Called from the client tick: pull the shared list when due, clear it off-server. */
    static void tick() {
        String server = serverKey();
        // Leaving shareable context wipes the shared list, so coming back always triggers a fresh
        // fetch.
        if (server == null || !canShareHere() || !NotesModule.sharedOn()) {
            if (SHARED_FOR != null) {
                SHARED.clear();
                SHARED_FOR = null;
                version++;
            }
            return;
        }
        long now = System.currentTimeMillis();
        // A fetch is due on a server change, on a requested refresh at least 700 ms after the last
        // fetch, or every 90 s anyway; a fetch already in flight blocks a second one.
        boolean due = !server.equals(SHARED_FOR)
                || (refreshWanted && now - lastFetch > PUSH_DEBOUNCE_MS)
                || now - lastFetch > REFRESH_MS;
        if (!due || fetching) {
            return;
        }
        fetching = true;
        refreshWanted = false;
        // The fetch time is stamped when the request starts, so pushes arriving during a slow
        // fetch still wait out the debounce.
        lastFetch = now;
        SocialClient.apiGet("/v1/notes/list?server=" + URLEncoder.encode(server, StandardCharsets.UTF_8))
                .whenComplete((json, error) -> class_310.method_1551().execute(() -> {
                    fetching = false;
                    // A reply for a server the player has since left is discarded, and a failed
                    // one leaves the old list in place.
                    if (json == null || !server.equals(serverKey())) {
                        return; // failed, or we left the server while it was loading
                    }
                    SHARED.clear();
                    // The shared list and inbox are replaced wholesale from this one response, so
                    // they never hold entries the service dropped.
                    for (JsonElement element : json.getAsJsonArray("notes")) {
                        Note note = fromView(element.getAsJsonObject());
                        SHARED.put(note.id, note);
                    }
                    INBOX.clear();
                    if (json.has("inbox")) {
                        for (JsonElement element : json.getAsJsonArray("inbox")) {
                            INBOX.add(GSON.fromJson(element, Mention.class));
                        }
                    }
                    blocked = json.has("blocked") && json.get("blocked").getAsBoolean();
                    SHARED_FOR = server;
                    version++;
                }));
    }

    /** Server push dispatch from the event socket: {@code notes} refreshes, whiteboard pushes
     *  go to the live listener, mentions land in the inbox with a toast. */
    static void onEvent(String type, JsonObject data) {
        class_310.method_1551().execute(() -> {
            if ("notes".equals(type)) {
                String server = data.has("server") ? data.get("server").getAsString() : null;
                // Pushes for any server other than the one whose list is cached are ignored.
                if (server != null && server.equals(SHARED_FOR)) {
                    requestRefresh();
                }
            } else if ("note_board".equals(type) || "note_live".equals(type)) {
                BiConsumer<String, JsonObject> listener = liveListener;
                if (listener != null) {
                    listener.accept(type, data);
                }
            } else if ("note_mention".equals(type) && NotesModule.mentionPings()) {
                Mention mention = new Mention(
                        str(data, "id"),
                        str(data, "title"),
                        str(data, "from"),
                        str(data, "server"),
                        str(data, "dim"),
                        num(data, "x"),
                        num(data, "y"),
                        num(data, "z"));
                // A repeated mention of the same note moves to the top instead of appearing twice.
                INBOX.removeIf(m -> m.id().equals(mention.id()));
                INBOX.add(0, mention);
                version++;
                requestRefresh();
                String where = mention.server() != null && mention.server().equals(serverKey())
                        ? "here - press to see it"
                        : mention.server() == null ? "" : "on " + mention.server().replaceFirst("^mp:", "");
                NotificationOverlay.show(new NotificationOverlay.Toast(
                        null, null, mention.ownerName() + " mentioned you",
                        "\"" + mention.title() + "\" " + where, 7000L,
                        () -> NotesScreens.openMention(mention), null, null));
            }
        });
    }

    /** Listener for live whiteboard pushes. */
    static volatile BiConsumer<String, JsonObject> liveListener;

    private static void putShared(Note note) {
        SHARED.put(note.id, note);
        version++;
    }

    private static Note fromView(JsonObject view) {
        JsonObject raw = view.getAsJsonObject("note");
        // The note's own unread field is removed so only the view's flag sets it, which defaults
        // to false when absent.
        raw.remove("unread"); // the view's flag decides, set below
        Note note = GSON.fromJson(raw, Note.class);
        note.local = false;
        note.mine = view.has("mine") && view.get("mine").getAsBoolean();
        note.canEdit = view.has("canEdit") && view.get("canEdit").getAsBoolean();
        note.unread = view.has("unread") && view.get("unread").getAsBoolean();
        if (note.checks == null) {
            note.checks = new ArrayList<>();
        }
        if (note.board == null) {
            note.board = new ArrayList<>();
        }
        if (note.people == null) {
            note.people = new ArrayList<>();
        }
        if (note.names == null) {
            note.names = new LinkedHashMap<>();
        }
        if (note.editors == null) {
            note.editors = new ArrayList<>();
        }
        if (note.kind == null) {
            note.kind = "note";
        }
        if (note.style == null || !Note.STYLES.contains(note.style)) {
            note.style = "paper";
        }
        return note;
    }

    private static JsonObject idBody(String id) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        return body;
    }

    private static void post(String path, JsonObject body, Consumer<JsonObject> ok, Consumer<String> error) {
        // Both outcomes run on the client thread, so callbacks may touch the store's maps
        // directly.
        SocialClient.apiPost(path, body).whenComplete((json, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                // Async failures usually arrive wrapped, so the inner cause's message is shown;
                // with no message a generic one is used.
                Throwable cause = throwable.getCause() != null ? throwable.getCause() : throwable;
                error.accept(cause.getMessage() == null ? "Couldn't reach the Vayxo server" : cause.getMessage());
            } else {
                ok.accept(json);
            }
        }));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static double num(JsonObject o, String key) {
        // Missing or null coordinates read as 0.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }
}
