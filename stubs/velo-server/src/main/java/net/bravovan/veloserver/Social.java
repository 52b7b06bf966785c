// Stand-in for the client's backend (the Velo server): friends, messages, party, reports and staff tools.
package net.bravovan.veloserver;

import static net.bravovan.veloserver.VeloServer.obj;
import static net.bravovan.veloserver.VeloServer.tree;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bravovan.veloserver.VeloServer.Fail;
import net.bravovan.veloserver.VeloServer.Req;
import net.bravovan.veloserver.VeloServer.User;

final class Social {
    private final VeloServer s;
    final Map<String, Party> parties = new LinkedHashMap<>();
    final List<JsonObject> messages = new ArrayList<>();       // {id,from,to,text,at,read}
    final Map<String, Report> reports = new LinkedHashMap<>();

    static final class Party {
        final String id = VeloServer.id();
        String leader;
        final Set<String> members = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
        JsonObject voice;
        final Map<String, JsonObject> positions = new LinkedHashMap<>(), storage = new LinkedHashMap<>();
        final List<JsonObject> chat = new ArrayList<>();
    }

    /** Any report: kind "player", "clip", "world" or "note". */
    static final class Report {
        final String id = VeloServer.id();
        String kind, target, targetName, reporter, category, reason, context, status = "open", note;
        long at = System.currentTimeMillis(), updated = at;
        boolean unread;
        final JsonArray messages = new JsonArray(), thread = new JsonArray();
    }

    Social(VeloServer s) {
        this.s = s;
        s.route("GET /v1/social/state", r -> state(r.me()));
        s.route("POST /v1/friends/request", r -> {
            User me = r.me(), them = s.findOr404(r.str("target"));
            if (me.banned("friends")) throw new Fail(403, "You can't add friends right now");
            if (them == me) throw new Fail(400, "That's you");
            if (me.friends.contains(them.uuid)) throw new Fail(409, "You're friends already");
            if (me.incoming.contains(them.uuid)) return accept(me, them);
            them.incoming.add(me.uuid);
            s.push(them.uuid, "friend_request", obj("uuid", me.uuid, "username", me.name));
            return state(me);
        });
        s.route("POST /v1/friends/accept", r -> {
            User me = r.me(), them = s.findOr404(r.str("uuid"));
            if (!me.incoming.contains(them.uuid)) throw new Fail(404, "No request from them");
            return accept(me, them);
        });
        s.route("POST /v1/friends/decline", r -> {
            User me = r.me();
            me.incoming.remove(VeloServer.uuid(r.str("uuid")));
            return state(me);
        });
        s.route("POST /v1/friends/remove", r -> {
            User me = r.me(), them = s.findOr404(r.str("uuid"));
            me.friends.remove(them.uuid);
            them.friends.remove(me.uuid);
            them.incoming.remove(me.uuid);
            s.push(them.uuid, "friend_remove", obj("uuid", me.uuid, "username", me.name));
            return state(me);
        });
        s.route("POST /v1/messages/send", r -> {
            User me = r.me(), them = s.findOr404(r.str("to"));
            String text = r.str("text").strip();
            if (!me.friends.contains(them.uuid)) throw new Fail(403, "You can only message friends");
            if (me.banned("friends")) throw new Fail(403, "You can't send messages right now");
            if (text.isEmpty() || text.length() > 500) throw new Fail(400, "A message is 1 to 500 characters");
            JsonObject m = obj("id", VeloServer.id(), "from", me.uuid, "to", them.uuid, "text", text,
                    "at", System.currentTimeMillis(), "read", false);
            messages.add(m);
            s.push(them.uuid, "message", obj("id", m.get("id"), "from", me.uuid, "fromName", me.name, "text", text, "at", m.get("at")));
            return obj("message", m);
        });
        s.route("GET /v1/messages", r -> {
            User me = r.me();
            String with = VeloServer.uuid(r.q.get("with"));
            JsonArray out = new JsonArray();
            for (JsonObject m : messages) if (between(m, me.uuid, with)) out.add(m);
            return obj("messages", out);
        });
        s.route("POST /v1/messages/read", r -> {
            User me = r.me();
            String with = VeloServer.uuid(r.str("with"));
            for (JsonObject m : messages)
                if (m.get("to").getAsString().equals(me.uuid) && m.get("from").getAsString().equals(with)) m.addProperty("read", true);
            return state(me);
        });

        s.route("GET /v1/party", r -> obj("party", party(r.me())));
        s.route("POST /v1/party/create", r -> {
            User me = r.me();
            if (me.banned("parties")) throw new Fail(403, "You can't use parties right now");
            if (me.party != null) throw new Fail(409, "You're in a party already");
            Party p = new Party();
            p.leader = me.uuid;
            p.members.add(me.uuid);
            parties.put(p.id, p);
            me.party = p.id;
            return json(p);
        });
        s.route("POST /v1/party/invite", r -> {
            User me = r.me(), them = s.findOr404(r.str("uuid"));
            Party p = mine(me, true);
            if (p.members.contains(them.uuid)) throw new Fail(409, "They're in your party already");
            p.invited.add(them.uuid);
            s.push(them.uuid, "party_invite", invite(p, me));
            return json(p);
        });
        s.route("POST /v1/party/respond", r -> {
            User me = r.me();
            Party p = parties.get(r.str("party"));
            if (p == null || !p.invited.remove(me.uuid)) throw new Fail(404, "That invite is gone");
            if (!r.bool("accept")) return new JsonObject();
            if (me.banned("parties")) throw new Fail(403, "You can't use parties right now");
            if (me.party != null) leave(me);
            p.members.add(me.uuid);
            me.party = p.id;
            say(p, me.name + " joined the party");
            return json(p);
        });
        s.route("POST /v1/party/leave", r -> {
            leave(r.me());
            return new JsonObject();
        });
        s.route("POST /v1/party/kick", r -> {
            User me = r.me();
            Party p = mine(me, true);
            User them = s.findOr404(r.str("uuid"));
            if (them == me || !p.members.contains(them.uuid)) throw new Fail(404, "Not in your party");
            leave(them);
            return json(p);
        });
        s.route("POST /v1/party/chat", r -> {
            User me = r.me();
            Party p = mine(me, false);
            String text = r.str("text").strip();
            if (text.isEmpty() || text.length() > 256) throw new Fail(400, "A message is 1 to 256 characters");
            if (me.banned("parties")) throw new Fail(403, "You can't use party chat right now");
            JsonObject line = obj("kind", "chat", "name", me.name, "text", text, "from", me.uuid, "at", System.currentTimeMillis());
            p.chat.add(line);
            for (String m : p.members) s.push(m, "party_chat", line);
            return new JsonObject();
        });
        s.route("POST /v1/party/ping", r -> others(r, "party_ping"));
        s.route("POST /v1/party/waypoint", r -> others(r, "party_waypoint"));
        s.route("POST /v1/party/follow", r -> {
            User me = r.me();
            Party p = mine(me, true);
            JsonObject data = obj("party", p.id, "leader", me.uuid, "leaderName", me.name,
                    "server", r.str("server"), "serverName", r.opt("serverName"));
            for (String m : p.members) if (!m.equals(me.uuid)) s.push(m, "party_follow", data);
            return new JsonObject();
        });
        s.route("POST /v1/party/voice", r -> {
            Party p = mine(r.me(), true);
            p.voice = obj("name", r.str("name"), "password", r.opt("password") == null ? "" : r.opt("password"));
            changed(p);
            return json(p);
        });
        s.route("POST /v1/party/position", r -> {
            User me = r.me();
            Party p = mine(me, false);
            if (r.json().has("x")) p.positions.put(me.uuid, r.json().deepCopy());
            else p.positions.remove(me.uuid);
            return new JsonObject();
        });
        s.route("GET /v1/party/positions", r -> {
            User me = r.me();
            Party p = mine(me, false);
            JsonArray out = new JsonArray();
            p.positions.forEach((uuid, pos) -> {
                if (uuid.equals(me.uuid) || !p.members.contains(uuid)) return;
                JsonObject o = pos.deepCopy();
                o.addProperty("uuid", uuid);
                o.addProperty("name", s.users.get(uuid).name);
                out.add(o);
            });
            return obj("positions", out);
        });
        s.route("POST /v1/party/storage", r -> {
            User me = r.me();
            Party p = mine(me, false);
            if (r.opt("data") == null) p.storage.remove(me.uuid);
            else p.storage.put(me.uuid, obj("uuid", me.uuid, "name", me.name, "server", r.str("server"),
                    "world", r.opt("world"), "at", System.currentTimeMillis(), "data", r.str("data")));
            return new JsonObject();
        });
        s.route("GET /v1/party/storage", r -> {
            User me = r.me();
            Party p = mine(me, false);
            long since = Long.parseLong(r.q.getOrDefault("since", "0"));
            JsonArray out = new JsonArray();
            p.storage.forEach((uuid, share) -> {
                if (uuid.equals(me.uuid) || !p.members.contains(uuid)) return;
                JsonObject o = share.deepCopy();
                if (o.get("at").getAsLong() <= since) o.remove("data");
                out.add(o);
            });
            return obj("shares", out, "now", System.currentTimeMillis());
        });

        s.route("POST /v1/reports/player", r -> {
            User me = r.me(), them = s.findOr404(r.str("target"));
            Report rep = report(me, "player", them.uuid, them.name, r);
            rep.context = "party".equals(r.opt("context")) ? "party" : "dm";
            if (r.bool("attach")) attach(rep, me, them);
            return obj("id", rep.id);
        });
        s.route("POST /v1/reports/clip", r -> {
            JsonObject clip = s.content.clips.get(r.str("id"));
            if (clip == null) throw new Fail(404, "That clip is gone");
            User owner = s.users.get(clip.get("owner").getAsString());
            return obj("id", report(r.me(), "clip", r.str("id"), owner.name, r).id);
        });
        s.route("POST /v1/reports/world", r -> {
            String world = r.str("id");
            String name = s.worlds.hostName(world);
            if (name == null) throw new Fail(404, "That world is gone");
            Report rep = report(r.me(), "world", world, name, r);
            rep.category = rep.reason;
            rep.reason = r.opt("details") == null ? "" : r.opt("details");
            return obj("id", rep.id);
        });
        s.route("GET /v1/reports/questions", r -> questions(r.me()));
        s.route("POST /v1/reports/read", r -> {
            Report rep = own(r);
            rep.unread = false;
            return questions(r.me());
        });
        s.route("POST /v1/reports/reply", r -> {
            Report rep = own(r);
            User me = r.me();
            rep.thread.add(obj("from", "player", "name", me.name, "text", r.str("text"), "at", System.currentTimeMillis()));
            rep.updated = System.currentTimeMillis();
            return questions(me);
        });

        s.route("POST /v1/staff/lookup", r -> player(staff(r, false), s.findOr404(r.str("target"))));
        s.route("POST /v1/staff/ban", r -> {
            User me = staff(r, false), them = s.findOr404(r.str("target"));
            ban(them, r.json().getAsJsonArray("services"), r.num("days", 0), r.opt("reason"));
            return player(me, them);
        });
        s.route("POST /v1/staff/unban", r -> {
            User me = staff(r, false), them = s.findOr404(r.str("target"));
            them.ban = null;
            return player(me, them);
        });
        s.route("POST /v1/staff/censor-cape", r -> {
            User me = staff(r, false), them = s.findOr404(r.str("target"));
            if (them.customCape != null) s.capes.remove(them.customCape);
            them.customCape = null;
            if (them.look.has("capeId") && them.look.get("capeId").getAsString().startsWith("custom:")) them.look.remove("capeId");
            return player(me, them);
        });
        s.route("GET /v1/staff/reports", r -> {
            staff(r, true);
            boolean all = "all".equals(r.q.get("status"));
            JsonArray out = new JsonArray();
            for (Report rep : reports.values()) if (rep.kind.equals("player") && (all || rep.status.equals("open")))
                out.add(obj("id", rep.id, "status", rep.status, "target", rep.target, "targetName", rep.targetName,
                        "reporter", rep.reporter, "reporterName", s.users.get(rep.reporter).name, "category", rep.category,
                        "reason", rep.reason, "context", rep.context, "messages", rep.messages, "at", rep.at));
            return obj("reports", out);
        });
        s.route("POST /v1/staff/reports/resolve", r -> {
            staff(r, true);
            Report rep = reports.get(r.str("id"));
            if (rep == null) throw new Fail(404, "No such report");
            rep.status = r.opt("status") == null ? "dismissed" : r.str("status");
            JsonObject b = r.json().has("ban") ? r.json().getAsJsonObject("ban") : null;
            if (b != null || "actioned".equals(rep.status) && r.json().has("days")) {
                JsonObject src = b != null ? b : r.json();
                ban(s.findOr404(rep.target), src.has("services") ? src.getAsJsonArray("services")
                        : (JsonArray) tree(List.of("friends", "parties")), src.has("days") ? src.get("days").getAsInt() : 0,
                        src.has("reason") ? src.get("reason").getAsString() : null);
            }
            return obj("ok", true);
        });
        s.route("POST /v1/staff/reports/ask", r -> {
            User me = staff(r, true);
            Report rep = reports.get(r.str("id"));
            if (rep == null) throw new Fail(404, "No such report");
            rep.thread.add(obj("from", "team", "name", me.name, "text", r.str("text"), "at", System.currentTimeMillis()));
            rep.unread = true;
            rep.updated = System.currentTimeMillis();
            return obj("ok", true);
        });
    }

    private JsonObject accept(User me, User them) {
        me.incoming.remove(them.uuid);
        them.incoming.remove(me.uuid);
        me.friends.add(them.uuid);
        them.friends.add(me.uuid);
        s.push(them.uuid, "friend_accept", obj("uuid", me.uuid, "username", me.name));
        return state(me);
    }

    JsonObject state(User me) {
        JsonArray friends = new JsonArray(), incoming = new JsonArray(), outgoing = new JsonArray(), invites = new JsonArray();
        for (String f : me.friends) {
            User u = s.users.get(f);
            long unread = messages.stream().filter(m -> m.get("to").getAsString().equals(me.uuid)
                    && m.get("from").getAsString().equals(f) && !m.get("read").getAsBoolean()).count();
            friends.add(obj("uuid", f, "username", u.name, "online", u.online(), "unread", unread));
        }
        for (String i : me.incoming) incoming.add(obj("uuid", i, "username", s.users.get(i).name));
        for (User u : s.users.values()) if (u.incoming.contains(me.uuid)) outgoing.add(obj("uuid", u.uuid, "username", u.name));
        for (Party p : parties.values()) if (p.invited.contains(me.uuid)) invites.add(invite(p, s.users.get(p.leader)));
        return obj("me", obj("uuid", me.uuid, "username", me.name, "staff", me.staff), "friends", friends,
                "incoming", incoming, "outgoing", outgoing, "party", party(me), "invites", invites);
    }

    private static boolean between(JsonObject m, String a, String b) {
        String from = m.get("from").getAsString(), to = m.get("to").getAsString();
        return from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a);
    }

    JsonObject party(User me) {
        Party p = me.party == null ? null : parties.get(me.party);
        return p == null ? null : json(p);
    }

    JsonObject json(Party p) {
        JsonArray members = new JsonArray();
        for (String m : p.members) {
            User u = s.users.get(m);
            members.add(obj("uuid", m, "name", u.name, "leader", m.equals(p.leader), "online", u.online()));
        }
        JsonObject o = obj("id", p.id, "leader", p.leader, "members", members);
        if (p.voice != null) o.add("voice", p.voice);
        return o;
    }

    private JsonObject invite(Party p, User from) {
        return obj("party", p.id, "from", from.uuid, "fromName", from.name, "leaderName", s.users.get(p.leader).name);
    }

    private Party mine(User me, boolean leader) {
        Party p = me.party == null ? null : parties.get(me.party);
        if (p == null) throw new Fail(404, "You're not in a party");
        if (leader && !p.leader.equals(me.uuid)) throw new Fail(403, "Only the party leader can do that");
        return p;
    }

    void leave(User u) {
        Party p = u.party == null ? null : parties.get(u.party);
        u.party = null;
        if (p == null) return;
        p.members.remove(u.uuid);
        p.positions.remove(u.uuid);
        p.storage.remove(u.uuid);
        s.push(u.uuid, "party_update", obj("party", null));
        if (p.members.isEmpty()) {
            parties.remove(p.id);
            return;
        }
        if (p.leader.equals(u.uuid)) p.leader = p.members.iterator().next();
        say(p, u.name + " left the party");
    }

    private void say(Party p, String text) {
        JsonObject line = obj("kind", "system", "text", text, "at", System.currentTimeMillis());
        p.chat.add(line);
        for (String m : p.members) s.push(m, "party_chat", line);
        changed(p);
    }

    private void changed(Party p) {
        JsonObject data = obj("party", json(p));
        for (String m : p.members) s.push(m, "party_update", data);
    }

    private Object others(Req r, String type) {
        User me = r.me();
        Party p = mine(me, false);
        JsonObject data = r.json().deepCopy();
        data.addProperty("from", me.uuid);
        data.addProperty("fromName", me.name);
        for (String m : p.members) if (!m.equals(me.uuid)) s.push(m, type, data);
        return new JsonObject();
    }

    Report report(User me, String kind, String target, String targetName, Req r) {
        Report rep = new Report();
        rep.kind = kind;
        rep.reporter = me.uuid;
        rep.target = target;
        rep.targetName = targetName;
        rep.category = r.opt("category") == null ? "other" : r.opt("category");
        rep.reason = r.opt("reason") == null ? "" : r.opt("reason");
        rep.thread.add(obj("from", "player", "name", me.name, "text", rep.reason, "at", rep.at));
        reports.put(rep.id, rep);
        return rep;
    }

    /** The reported chat as staff see it: the DMs between the two, or the reporter's party chat. */
    private void attach(Report rep, User me, User them) {
        List<JsonObject> lines = new ArrayList<>();
        if (rep.context.equals("party")) {
            Party p = me.party == null ? null : parties.get(me.party);
            if (p != null) for (JsonObject l : p.chat) if (l.has("name")) lines.add(obj("fromName", l.get("name"),
                    "text", l.get("text"), "at", l.get("at")));
        } else {
            for (JsonObject m : messages) if (between(m, me.uuid, them.uuid)) lines.add(obj("fromName",
                    s.users.get(m.get("from").getAsString()).name, "text", m.get("text"), "at", m.get("at")));
        }
        lines.subList(0, Math.max(0, lines.size() - 50)).clear();
        lines.forEach(rep.messages::add);
    }

    private Report own(Req r) {
        Report rep = reports.get(r.str("id"));
        if (rep == null || !rep.reporter.equals(r.me().uuid)) throw new Fail(404, "No such report");
        return rep;
    }

    private JsonObject questions(User me) {
        List<Report> mine = new ArrayList<>();
        for (Report rep : reports.values()) if (rep.reporter.equals(me.uuid)) mine.add(0, rep);
        JsonArray out = new JsonArray();
        for (Report rep : mine) {
            boolean answered = false;
            for (JsonElement m : rep.thread) answered |= m.getAsJsonObject().get("from").getAsString().equals("team");
            String title = rep.category + ": " + rep.targetName;
            out.add(obj("id", rep.id, "title", title, "createdAt", rep.at, "unread", rep.unread, "answered", answered,
                    "updated", rep.updated, "thread", rep.thread));
        }
        return obj("questions", out);
    }

    User staff(Req r, boolean admin) {
        User me = r.me();
        if (me.staff == null || admin && !me.staff.equals("admin")) throw new Fail(403, "Staff only");
        return me;
    }

    private void ban(User them, JsonArray services, int days, String reason) {
        if (services == null || services.isEmpty()) throw new Fail(400, "Pick at least one service");
        them.ban = obj("services", services, "until", days <= 0 ? 0 : System.currentTimeMillis() + days * 86_400_000L,
                "reason", reason == null ? "" : reason);
        if (them.banned("parties")) leave(them);
    }

    private JsonObject player(User me, User them) {
        long against = reports.values().stream().filter(rep -> rep.target.equals(them.uuid)).count();
        boolean banned = them.ban != null && (them.ban.get("until").getAsLong() <= 0
                || them.ban.get("until").getAsLong() > System.currentTimeMillis());
        return obj("uuid", them.uuid, "username", them.name, "level", them.staff, "online", them.online(),
                "reports", against, "customCape", them.customCape, "ban", banned ? them.ban : null);
    }
}
