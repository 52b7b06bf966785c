// Stand-in for the client's backend (the Velo server): cloud backups, schematics, notes, clips, tester, telemetry.
package net.bravovan.veloserver;

import static net.bravovan.veloserver.VeloServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import net.bravovan.veloserver.VeloServer.Fail;
import net.bravovan.veloserver.VeloServer.Raw;
import net.bravovan.veloserver.VeloServer.Req;
import net.bravovan.veloserver.VeloServer.User;

/**
 * Registers HTTP routes on the VeloServer it is given and keeps all their data in this object's
 * maps and lists, with file bytes in blobs under prefixed keys such as "backup:", "schem:" and
 * "clip:". Cloud backups are held per user, newest first; an upload drops the oldest unpinned
 * backups once the count or byte limit is passed. Schematics are searched, tag-filtered, sorted
 * and paged 30 at a time. Notes carry sharing, editors, mentions and an unread inbox, and their
 * changes are pushed to viewers. Clips expire after 60 days; staff routes settle reports; tester
 * and telemetry routes store what they receive. A route rejects a request by throwing Fail with a
 * status.
 */
final class Content {
    static final int PAGE = 30;
    private final VeloServer s;
    final Map<String, List<JsonObject>> backups = new HashMap<>();   // uuid -> newest first
    final Map<String, byte[]> blobs = new HashMap<>();               // backup/clip/schematic/thumb bytes by key
    final Map<String, JsonObject> schematics = new LinkedHashMap<>(), notes = new LinkedHashMap<>(),
            clips = new LinkedHashMap<>(), testerReports = new LinkedHashMap<>();
    final Map<String, Set<String>> votes = new HashMap<>(), left = new HashMap<>(), unread = new HashMap<>();
    final Map<String, JsonObject> feedback = new HashMap<>();        // uuid -> mine{version:{feedback{item:{state}}}}
    final List<JsonObject> builds = new ArrayList<>(), perf = new ArrayList<>();

    Content(VeloServer s) {
        this.s = s;
        s.route("GET /v1/cloud/backups", r -> listing(r.me()));
        s.route("POST /v1/cloud/backups/upload", r -> {
            User me = r.me();
            boolean auto = "1".equals(r.q.get("auto"));
            if (auto && !me.plus()) throw new Fail(403, "Automatic Cloud Sync is part of Velo+");
            if (r.body.length > maxBytes(me)) throw new Fail(413, "That backup is bigger than your cloud space");
            int count = 0;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body))) {
                while (zip.getNextEntry() != null) count++;
            }
            JsonObject b = obj("id", VeloServer.id(), "createdAt", System.currentTimeMillis(), "size", r.body.length,
                    "sha256", VeloServer.sha256(r.body), "device", r.q.getOrDefault("device", ""), "label", r.q.get("label"),
                    "auto", auto, "pinned", false, "files", count);
            List<JsonObject> list = backups.computeIfAbsent(me.uuid, k -> new ArrayList<>());
            list.add(0, b);
            blobs.put("backup:" + b.get("id").getAsString(), r.body);
            // Over the count or the space: the oldest unpinned ones go, never the new one.
            for (int i = list.size() - 1; i > 0 && (list.size() > maxCount(me) || used(me) > maxBytes(me)); i--)
                if (!list.get(i).get("pinned").getAsBoolean()) blobs.remove("backup:" + list.remove(i).get("id").getAsString());
            return b;
        });
        s.route("GET /v1/cloud/backups/file", r -> VeloServer.bytes(blobs.get("backup:" + backup(r.me(), r.q.get("id"))
                .get("id").getAsString()), "application/zip"));
        s.route("POST /v1/cloud/backups/delete", r -> {
            User me = r.me();
            JsonObject b = backup(me, r.str("id"));
            backups.get(me.uuid).remove(b);
            blobs.remove("backup:" + b.get("id").getAsString());
            return obj("ok", true);
        });
        s.route("POST /v1/cloud/backups/pin", r -> {
            JsonObject b = backup(r.me(), r.str("id"));
            b.addProperty("pinned", r.bool("pinned"));
            if (r.opt("label") != null) b.addProperty("label", r.opt("label"));
            return b;
        });

        s.route("GET /v1/schematics", r -> {
            User me = r.meOrNull();
            String sort = r.q.getOrDefault("sort", "hot"), q = r.q.getOrDefault("q", "").toLowerCase(Locale.ROOT),
                    tag = r.q.get("tag");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject item : schematics.values()) {
                if (sort.equals("mine") && (me == null || !item.get("author").getAsString().equals(me.uuid))) continue;
                String text = (item.get("title").getAsString() + " " + item.get("description").getAsString()).toLowerCase(Locale.ROOT);
                if (!q.isBlank() && !text.contains(q)) continue;
                if (tag != null && !item.getAsJsonArray("tags").contains(VeloServer.tree(tag))) continue;
                list.add(item);
            }
            Comparator<JsonObject> newest = Comparator.comparingLong(i -> -i.get("createdAt").getAsLong());
            list.sort(switch (sort) {
                case "top" -> Comparator.<JsonObject>comparingInt(i -> -votes(i).size()).thenComparing(newest);
                case "hot" -> Comparator.<JsonObject>comparingDouble(i -> -(votes(i).size() + i.get("downloads").getAsLong() / 10.0)
                        / Math.pow((System.currentTimeMillis() - i.get("createdAt").getAsLong()) / 3_600_000.0 + 2, 1.5));
                default -> newest;
            });
            int page = Math.max(0, Integer.parseInt(r.q.getOrDefault("page", "0")));
            JsonArray out = new JsonArray();
            for (int i = page * PAGE; i < Math.min(list.size(), (page + 1) * PAGE); i++) out.add(item(list.get(i), me));
            return obj("items", out, "total", list.size(), "page", page, "pageSize", PAGE);
        });
        s.route("POST /v1/schematics/upload", r -> {
            User me = r.me();
            String fileName = r.str("fileName"), title = r.str("title").strip();
            if (title.isEmpty()) throw new Fail(400, "Give it a title");
            byte[] file = Base64.getDecoder().decode(r.str("file"));
            String id = VeloServer.id();
            blobs.put("schem:" + id, file);
            blobs.put("preview:" + id, Base64.getDecoder().decode(r.str("preview")));
            JsonObject item = obj("id", id, "title", title, "description", r.opt("description") == null ? "" : r.opt("description"),
                    "tags", r.json().has("tags") ? r.json().get("tags") : new JsonArray(),
                    "format", fileName.toLowerCase(Locale.ROOT).endsWith(".litematic") ? "litematic" : "veloschem",
                    "fileSize", file.length, "author", me.uuid, "fileName", fileName,
                    "createdAt", System.currentTimeMillis(), "downloads", 0);
            schematics.put(id, item);
            return item(item, me);
        });
        s.route("POST /v1/schematics/", r -> {
            User me = r.me();
            String[] parts = r.rest.split("/");
            JsonObject item = schematic(parts[0]);
            if (parts.length > 1 && parts[1].equals("vote")) {
                if (r.bool("up")) votes(item).add(me.uuid);
                else votes(item).remove(me.uuid);
                return item(item, me);
            }
            if (parts.length > 1 && parts[1].equals("delete")) {
                if (!item.get("author").getAsString().equals(me.uuid) && me.staff == null) throw new Fail(403, "Not yours");
                schematics.remove(parts[0]);
                return obj("ok", true);
            }
            throw new Fail(404, "Not found");
        });
        s.route("GET /v1/schematics/", r -> {
            String[] parts = r.rest.split("/");
            JsonObject item = schematic(parts[0]);
            if (parts.length > 1 && parts[1].equals("preview")) return VeloServer.bytes(blobs.get("preview:" + parts[0]), "image/png");
            if (parts.length < 2 || !parts[1].equals("file")) throw new Fail(404, "Not found");
            item.addProperty("downloads", item.get("downloads").getAsLong() + 1);
            return new Raw(200, "application/octet-stream", blobs.get("schem:" + parts[0]),
                    Map.of("X-Velo-File-Name", item.get("fileName").getAsString()));
        });

        s.route("GET /v1/notes/list", r -> {
            User me = r.me();
            String server = r.q.getOrDefault("server", "");
            JsonArray list = new JsonArray(), inbox = new JsonArray();
            for (JsonObject n : notes.values()) {
                if (!server.equals(n.get("server").getAsString()) || !sees(me, n)) continue;
                list.add(view(me, n));
                if (unread.getOrDefault(me.uuid, Set.of()).contains(n.get("id").getAsString())) inbox.add(mention(n));
            }
            return obj("notes", list, "inbox", inbox, "blocked", me.banned("notes"));
        });
        s.route("POST /v1/notes/save", r -> {
            User me = r.me();
            if (me.banned("notes")) throw new Fail(403, "You can't share notes right now");
            JsonObject in = r.json().getAsJsonObject("note");
            long now = System.currentTimeMillis();
            JsonObject n = in.has("id") ? note(in.get("id").getAsString()) : null;
            if (n == null) {
                n = obj("id", VeloServer.id(), "owner", me.uuid, "ownerName", me.name, "created", now, "version", 0,
                        "board", new JsonArray(), "image", 0, "kind", "note", "share", "people", "edit", "owner");
                notes.put(n.get("id").getAsString(), n);
            } else if (!canEdit(me, n)) {
                throw new Fail(403, "You can't edit this note");
            }
            boolean owner = n.get("owner").getAsString().equals(me.uuid);
            for (var e : in.entrySet()) {
                boolean sharing = Set.of("kind", "share", "people", "edit", "editors").contains(e.getKey());
                if (!e.getKey().equals("id") && (owner || !sharing)) n.add(e.getKey(), e.getValue());
            }
            n.addProperty("updated", now);
            n.addProperty("editorName", me.name);
            n.addProperty("version", n.get("version").getAsInt() + 1);
            JsonObject names = new JsonObject();
            JsonArray mentions = new JsonArray();
            if (n.has("people")) for (JsonElement p : n.getAsJsonArray("people")) {
                User u = s.users.get(VeloServer.uuid(p.getAsString()));
                if (u == null) continue;
                names.addProperty(u.uuid, u.name);
                String text = n.has("text") ? n.get("text").getAsString().toLowerCase(Locale.ROOT) : "";
                if (text.contains("@" + u.name.toLowerCase(Locale.ROOT))) mentions.add(u.uuid);
            }
            n.add("names", names);
            JsonArray before = n.has("mentions") ? n.getAsJsonArray("mentions") : new JsonArray();
            n.add("mentions", mentions);
            for (JsonElement m : mentions) if (!before.contains(m) && !m.getAsString().equals(me.uuid)) {
                unread.computeIfAbsent(m.getAsString(), k -> new LinkedHashSet<>()).add(n.get("id").getAsString());
                JsonObject push = mention(n);
                push.addProperty("from", me.name);
                s.push(m.getAsString(), "note_mention", push);
            }
            changed(n, me);
            return view(me, n);
        });
        s.route("POST /v1/notes/delete", r -> {
            User me = r.me();
            JsonObject n = note(r.str("id"));
            if (!n.get("owner").getAsString().equals(me.uuid)) throw new Fail(403, "Only the owner can delete a note");
            notes.remove(n.get("id").getAsString());
            changed(n, me);
            return obj("ok", true);
        });
        s.route("POST /v1/notes/leave", r -> {
            left.computeIfAbsent(r.me().uuid, k -> new LinkedHashSet<>()).add(note(r.str("id")).get("id").getAsString());
            return obj("ok", true);
        });
        s.route("POST /v1/notes/seen", r -> {
            unread.getOrDefault(r.me().uuid, new LinkedHashSet<>()).remove(r.str("id"));
            return obj("ok", true);
        });
        s.route("POST /v1/notes/check", r -> {
            User me = r.me();
            JsonObject n = visible(me, r.str("id"));
            if (!n.has("checks")) throw new Fail(404, "No such item");
            for (JsonElement c : n.getAsJsonArray("checks")) {
                JsonObject check = c.getAsJsonObject();
                if (!check.get("id").getAsString().equals(r.str("check"))) continue;
                boolean done = r.bool("done");
                check.addProperty("done", done);
                check.add("doneBy", VeloServer.tree(done ? me.name : null));
                check.addProperty("doneAt", done ? System.currentTimeMillis() : 0);
                changed(n, me);
                return view(me, n);
            }
            throw new Fail(404, "No such item");
        });
        s.route("POST /v1/notes/board", r -> {
            User me = r.me();
            JsonObject n = visible(me, r.str("id"));
            if (!canEdit(me, n)) throw new Fail(403, "You can't draw on this note");
            if (r.bool("clear")) n.add("board", new JsonArray());
            n.getAsJsonArray("board").addAll(r.json().getAsJsonArray("strokes"));
            n.addProperty("version", n.get("version").getAsInt() + 1);
            JsonObject push = r.json().deepCopy();
            push.addProperty("from", me.uuid);
            for (String u : viewers(n)) if (!u.equals(me.uuid)) s.push(u, "note_board", push);
            return view(me, n);
        });
        s.route("POST /v1/notes/live", r -> {
            User me = r.me();
            JsonObject n = visible(me, r.str("id"));
            if (!canEdit(me, n)) throw new Fail(403, "You can't draw on this note");
            JsonObject push = r.json().deepCopy();
            push.addProperty("from", me.uuid);
            for (String u : viewers(n)) if (!u.equals(me.uuid)) s.push(u, "note_live", push);
            return obj("ok", true);
        });
        s.route("POST /v1/notes/image", r -> {
            User me = r.me();
            JsonObject n = visible(me, r.str("id"));
            if (!canEdit(me, n)) throw new Fail(403, "You can't edit this note");
            String png = r.opt("png");
            if (png == null) blobs.remove("note:" + n.get("id").getAsString());
            else blobs.put("note:" + n.get("id").getAsString(), Base64.getDecoder().decode(png));
            n.addProperty("image", png == null ? 0 : n.get("image").getAsInt() + 1);
            changed(n, me);
            return view(me, n);
        });
        s.route("GET /v1/notes/image-data", r -> {
            JsonObject n = visible(r.me(), r.q.get("id"));
            byte[] png = blobs.get("note:" + n.get("id").getAsString());
            if (png == null) throw new Fail(404, "No picture");
            return obj("png", Base64.getEncoder().encodeToString(png));
        });
        s.route("POST /v1/notes/report", r -> {
            User me = r.me();
            JsonObject n = visible(me, r.str("id"));
            s.social.report(me, "note", n.get("id").getAsString(), n.get("ownerName").getAsString(), r);
            return obj("ok", true);
        });

        s.route("POST /v1/clips/upload", r -> {
            User me = r.me();
            if (me.banned("clips")) throw new Fail(403, "You can't share clips right now");
            if (r.body.length == 0) throw new Fail(400, "Empty clip");
            String id = VeloServer.id();
            JsonObject clip = obj("id", id, "url", s.url() + "/c/" + id, "owner", me.uuid, "ownerName", me.name,
                    "createdAt", System.currentTimeMillis(), "expiresAt", System.currentTimeMillis() + 60 * 86_400_000L);
            for (String k : new String[]{"seconds", "width", "height", "fps", "trigger", "title"})
                if (r.q.containsKey(k)) clip.addProperty(k, r.q.get(k));
            clips.put(id, clip);
            blobs.put("clip:" + id, r.body);
            return obj("id", id, "url", clip.get("url"), "expiresAt", clip.get("expiresAt"));
        });
        s.route("POST /v1/clips/thumb", r -> {
            JsonObject clip = clip(r.q.get("id"));
            if (!clip.get("owner").getAsString().equals(r.me().uuid)) throw new Fail(403, "Not yours");
            blobs.put("thumb:" + clip.get("id").getAsString(), r.body);
            return obj("ok", true);
        });
        s.route("GET /v1/clips/info", r -> clip(r.q.get("id")));
        s.route("GET /c/", r -> {
            String name = r.rest, id = name.replaceFirst("\\.(mp4|jpg)$", "");
            clip(id);
            return name.endsWith(".jpg") ? VeloServer.bytes(blobs.get("thumb:" + id), "image/jpeg")
                    : VeloServer.bytes(blobs.get("clip:" + id), "video/mp4");
        });
        s.route("GET /v1/staff/moderation", r -> {
            s.social.staff(r, false);
            String kind = r.q.getOrDefault("kind", "clip");
            boolean all = !"open".equals(r.q.getOrDefault("status", "open"));
            JsonArray out = new JsonArray();
            for (Social.Report rep : s.social.reports.values()) {
                if (!rep.kind.equals(kind) || !all && !rep.status.equals("open")) continue;
                JsonObject clip = clips.get(rep.target), world = s.worlds.staffRow(rep.target);
                long onTarget = s.social.reports.values().stream().filter(o -> o.target.equals(rep.target) && o.status.equals("open")).count();
                JsonObject row = obj("id", rep.id, "target", rep.target, "ownerName", rep.targetName, "category", rep.category,
                        "reason", rep.reason, "reporterName", s.users.get(rep.reporter).name, "at", rep.at,
                        "reportsOnTarget", onTarget, "exists", kind.equals("clip") ? clip != null : world != null,
                        "title", clip != null && clip.has("title") ? clip.get("title") : world != null ? world.get("name") : VeloServer.tree(rep.target));
                if (clip != null) row.add("clip", obj("url", clip.get("url")));
                if (world != null) row.add("world", world);
                out.add(row);
            }
            return obj("reports", out, "openClips", open("clip"), "openWorlds", open("world"));
        });
        s.route("POST /v1/staff/moderation/resolve", r -> {
            s.social.staff(r, false);
            String kind = r.str("kind"), target = r.str("target");
            boolean remove = "remove".equals(r.opt("action"));
            String owner = null;
            if (remove && kind.equals("clip") && clips.containsKey(target)) {
                owner = clips.remove(target).get("owner").getAsString();
                blobs.remove("clip:" + target);
            } else if (remove && kind.equals("world")) {
                owner = s.worlds.takedown(target);
            }
            for (Social.Report rep : s.social.reports.values()) if (rep.kind.equals(kind) && rep.target.equals(target)
                    && rep.status.equals("open")) {
                rep.status = remove ? "actioned" : "dismissed";
                rep.note = r.opt("note");
            }
            if (remove && owner != null && r.json().has("blockDays")) block(s.users.get(owner), kind.equals("clip") ? "clips" : "worlds", r.num("blockDays", 0));
            return obj("ok", true);
        });

        s.route("GET /v1/tester/me", r -> {
            User me = r.me();
            return obj("tester", me.tester, "owner", me.owner, "mine", feedback.getOrDefault(me.uuid, new JsonObject()));
        });
        s.route("GET /v1/tester/builds", r -> {
            tester(r);
            return obj("builds", VeloServer.tree(builds));
        });
        s.route("POST /v1/tester/event", r -> {
            User me = tester(r);
            JsonObject mine = feedback.computeIfAbsent(me.uuid, k -> new JsonObject());
            String version = r.str("version");
            if (!mine.has(version)) mine.add(version, obj("feedback", new JsonObject()));
            mine.getAsJsonObject(version).getAsJsonObject("feedback").add(r.str("item"), obj("state", r.str("state")));
            return obj("ok", true);
        });
        // Reports (and their attachments) come from everyone: Report a bug sends its recordings here too.
        s.route("POST /v1/tester/report", r -> {
            User me = r.me();
            JsonObject rep = r.json().deepCopy();
            rep.addProperty("id", VeloServer.id());
            rep.addProperty("from", me.uuid);
            rep.addProperty("at", System.currentTimeMillis());
            rep.add("attachments", new JsonArray());
            testerReports.put(rep.get("id").getAsString(), rep);
            return obj("id", rep.get("id"));
        });
        s.route("POST /v1/tester/attachment", r -> {
            User me = r.me();
            JsonObject rep = testerReports.get(r.q.get("report"));
            if (rep == null || !rep.get("from").getAsString().equals(me.uuid)) throw new Fail(404, "No such report");
            String key = "attachment:" + rep.get("id").getAsString() + "/" + r.q.get("name");
            blobs.put(key, r.body);
            rep.getAsJsonArray("attachments").add(r.q.get("name"));
            return obj("ok", true);
        });
        s.route("POST /v1/telemetry/perf", r -> {
            perf.add(r.json());
            return null;
        });
    }

    // ---- cloud ----

    private JsonObject listing(User me) {
        List<JsonObject> list = backups.getOrDefault(me.uuid, List.of());
        return obj("plus", me.plus(), "backups", VeloServer.tree(list), "usedBytes", used(me),
                "maxBytes", maxBytes(me), "maxCount", maxCount(me));
    }

    private long used(User me) {
        return backups.getOrDefault(me.uuid, List.of()).stream().mapToLong(b -> b.get("size").getAsLong()).sum();
    }

    private static long maxBytes(User me) {
        return me.plus() ? 200L << 20 : 20L << 20;
    }

    private static int maxCount(User me) {
        return me.plus() ? 30 : 5;
    }

    private JsonObject backup(User me, String id) {
        for (JsonObject b : backups.getOrDefault(me.uuid, List.of())) if (b.get("id").getAsString().equals(id)) return b;
        throw new Fail(404, "No such backup");
    }

    // ---- schematics ----

    private Set<String> votes(JsonObject item) {
        return votes.computeIfAbsent(item.get("id").getAsString(), k -> new LinkedHashSet<>());
    }

    private JsonObject schematic(String id) {
        JsonObject item = schematics.get(id);
        if (item == null) throw new Fail(404, "No such schematic");
        return item;
    }

    private JsonObject item(JsonObject item, User me) {
        JsonObject o = item.deepCopy();
        o.addProperty("author", s.users.get(item.get("author").getAsString()).name);
        o.addProperty("votes", votes(item).size());
        o.addProperty("voted", me != null && votes(item).contains(me.uuid));
        o.addProperty("mine", me != null && item.get("author").getAsString().equals(me.uuid));
        return o;
    }

    // ---- notes ----

    private JsonObject note(String id) {
        JsonObject n = notes.get(id);
        if (n == null) throw new Fail(404, "That note is gone");
        return n;
    }

    private JsonObject visible(User me, String id) {
        JsonObject n = note(id);
        if (!sees(me, n)) throw new Fail(404, "That note is gone");
        return n;
    }

    private static List<String> strings(JsonObject n, String key) {
        List<String> out = new ArrayList<>();
        if (n.has(key) && n.get(key).isJsonArray()) for (JsonElement e : n.getAsJsonArray(key)) out.add(VeloServer.uuid(e.getAsString()));
        return out;
    }

    private boolean sees(User me, JsonObject n) {
        String owner = n.get("owner").getAsString(), share = n.get("share").getAsString();
        if (owner.equals(me.uuid)) return true;
        if (left.getOrDefault(me.uuid, Set.of()).contains(n.get("id").getAsString())) return false;
        return share.equals("server") || share.equals("friends") && me.friends.contains(owner)
                || strings(n, "people").contains(me.uuid);
    }

    private boolean canEdit(User me, JsonObject n) {
        String edit = n.get("edit").getAsString();
        return n.get("owner").getAsString().equals(me.uuid) || sees(me, n)
                && (edit.equals("everyone") || edit.equals("picked") && strings(n, "editors").contains(me.uuid));
    }

    private List<String> viewers(JsonObject n) {
        List<String> out = new ArrayList<>();
        for (User u : s.users.values()) if (sees(u, n)) out.add(u.uuid);
        return out;
    }

    private JsonObject view(User me, JsonObject n) {
        JsonObject note = n.deepCopy();
        note.remove("png");
        return obj("note", note, "mine", n.get("owner").getAsString().equals(me.uuid), "canEdit", canEdit(me, n),
                "unread", unread.getOrDefault(me.uuid, Set.of()).contains(n.get("id").getAsString()));
    }

    private static JsonObject mention(JsonObject n) {
        return obj("id", n.get("id"), "title", n.get("title"), "ownerName", n.get("ownerName"), "server", n.get("server"),
                "dim", n.get("dim"), "x", n.get("x"), "y", n.get("y"), "z", n.get("z"));
    }

    /** Tells everyone who sees the note (and saw it before) that the server's list changed. */
    private void changed(JsonObject n, User by) {
        for (User u : s.users.values()) if (!u.uuid.equals(by.uuid) && (sees(u, n) || !notes.containsKey(n.get("id").getAsString())))
            s.push(u.uuid, "notes", obj("server", n.get("server")));
    }

    // ---- clips, moderation, tester ----

    private JsonObject clip(String id) {
        JsonObject clip = id == null ? null : clips.get(id);
        if (clip == null || clip.get("expiresAt").getAsLong() < System.currentTimeMillis()) throw new Fail(404, "That clip is gone");
        return clip;
    }

    private long open(String kind) {
        return s.social.reports.values().stream().filter(r -> r.kind.equals(kind) && r.status.equals("open")).count();
    }

    void block(User u, String service, int days) {
        JsonArray services = u.ban != null ? u.ban.getAsJsonArray("services") : new JsonArray();
        if (!services.contains(VeloServer.tree(service))) services.add(service);
        u.ban = obj("services", services, "until", days <= 0 ? 0 : System.currentTimeMillis() + days * 86_400_000L,
                "reason", "Removed by staff");
    }

    private User tester(Req r) {
        User me = r.me();
        if (!me.tester && !me.owner) throw new Fail(403, "Testers only");
        return me;
    }
}
