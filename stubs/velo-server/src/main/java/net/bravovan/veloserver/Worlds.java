// Stand-in for the client's backend (the Velo server): world hosting and its TCP relay on 127.0.0.1.
package net.bravovan.veloserver;

import static net.bravovan.veloserver.VeloServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.bravovan.veloserver.VeloServer.Fail;
import net.bravovan.veloserver.VeloServer.User;

final class Worlds {
    private final VeloServer s;
    private final ServerSocket relay;
    final Map<String, World> worlds = new LinkedHashMap<>();       // by id
    private final Map<String, String[]> tickets = new HashMap<>(); // ticket -> {world, uuid}
    private final Map<String, CompletableFuture<Socket>> streams = new HashMap<>();

    static final class World {
        final String id = VeloServer.id(), hostKey = VeloServer.id() + VeloServer.id();
        final long openedAt = System.currentTimeMillis();
        String host, name, version, visibility, code;
        boolean friendsCanJoin;
        int maxPlayers = 10, guests;
        JsonArray mods;
        final Set<String> allowed = new LinkedHashSet<>(), banned = new LinkedHashSet<>(), visitors = new LinkedHashSet<>();
        Socket control;
    }

    Worlds(VeloServer s) throws IOException {
        this.s = s;
        relay = new ServerSocket(Integer.getInteger("velo.server.relayPort", 0), 50, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().name("velo-relay").start(this::accept);
        s.route("POST /v1/worlds/open", r -> {
            User me = r.me();
            if (!me.plus()) throw new Fail(403, "Hosting worlds is part of Velo+");
            if (me.banned("worlds")) throw new Fail(403, "You can't host worlds right now");
            World old = mine(me);
            if (old != null) close(old);
            World w = new World();
            w.host = me.uuid;
            w.name = r.str("name");
            w.version = r.str("version");
            w.friendsCanJoin = r.bool("friendsCanJoin");
            w.visibility = r.opt("visibility") == null ? "friends" : r.opt("visibility");
            w.mods = r.json().has("mods") ? r.json().getAsJsonArray("mods") : new JsonArray();
            worlds.put(w.id, w);
            JsonObject out = json(w);
            out.addProperty("hostKey", w.hostKey);
            out.addProperty("relayHost", "127.0.0.1");
            out.addProperty("relayPort", relay.getLocalPort());
            return out;
        });
        s.route("POST /v1/worlds/close", r -> {
            World w = mine(r.me());
            if (w != null) close(w);
            return new JsonObject();
        });
        s.route("GET /v1/worlds/mine", r -> obj("world", mine(r.me()) == null ? null : json(mine(r.me()))));
        s.route("POST /v1/worlds/invite", r -> {
            User me = r.me();
            World w = hosted(me);
            invite(w, me, s.findOr404(r.str("uuid")));
            return json(w);
        });
        s.route("POST /v1/worlds/invite-party", r -> {
            User me = r.me();
            World w = hosted(me);
            JsonObject party = s.social.party(me);
            if (party == null) throw new Fail(404, "You're not in a party");
            for (var m : party.getAsJsonArray("members")) {
                User u = s.users.get(m.getAsJsonObject().get("uuid").getAsString());
                if (u != me) invite(w, me, u);
            }
            return json(w);
        });
        s.route("POST /v1/worlds/remove", r -> {
            World w = hosted(r.me());
            String uuid = VeloServer.uuid(r.str("uuid"));
            w.allowed.remove(uuid);
            if (r.bool("ban")) w.banned.add(uuid);
            return json(w);
        });
        s.route("POST /v1/worlds/settings", r -> {
            World w = hosted(r.me());
            if (r.json().has("friendsCanJoin")) w.friendsCanJoin = r.bool("friendsCanJoin");
            if (r.opt("visibility") != null) w.visibility = r.opt("visibility");
            if (r.json().has("maxPlayers")) w.maxPlayers = Math.max(1, r.num("maxPlayers", 10));
            return json(w);
        });
        s.route("POST /v1/worlds/code", r -> {
            World w = hosted(r.me());
            w.code = r.bool("enabled") ? VeloServer.id().substring(0, 6).toUpperCase() : null;
            return json(w);
        });
        s.route("POST /v1/worlds/accept", r -> {
            World w = hosted(r.me());
            String uuid = VeloServer.uuid(r.str("uuid"));
            w.banned.remove(uuid);
            w.allowed.add(uuid);
            return json(w);
        });
        s.route("POST /v1/worlds/ask", r -> {
            User me = r.me();
            World w = world(r.str("world"));
            if (may(me, w)) return obj("allowed", true);
            if (!"request".equals(w.visibility) || w.banned.contains(me.uuid)) throw new Fail(403, "This world isn't open to you");
            s.push(w.host, "world_knock", obj("uuid", me.uuid, "username", me.name));
            return obj("allowed", false);
        });
        s.route("POST /v1/worlds/knock", r -> {
            User me = r.me();
            String code = r.str("code").strip();
            World w = worlds.values().stream().filter(x -> code.equalsIgnoreCase(x.code)).findFirst().orElse(null);
            if (w == null || w.banned.contains(me.uuid)) throw new Fail(404, "No world has that code");
            boolean allowed = may(me, w);
            if (!allowed) s.push(w.host, "world_knock", obj("uuid", me.uuid, "username", me.name));
            return obj("allowed", allowed, "world", w.id);
        });
        s.route("GET /v1/worlds/joinable", r -> {
            User me = r.me();
            JsonArray out = new JsonArray();
            for (World w : worlds.values()) if (!w.host.equals(me.uuid) && may(me, w))
                out.add(obj("id", w.id, "name", w.name, "host", w.host, "hostName", s.users.get(w.host).name,
                        "version", w.version, "guests", w.guests));
            return obj("worlds", out);
        });
        s.route("POST /v1/worlds/join", r -> {
            User me = r.me();
            World w = world(r.str("world"));
            if (!may(me, w)) throw new Fail(403, "The host doesn't let you in");
            String ticket = VeloServer.id() + VeloServer.id();
            tickets.put(ticket, new String[]{w.id, me.uuid});
            return obj("ticket", ticket, "relayHost", "127.0.0.1", "relayPort", relay.getLocalPort(),
                    "hostName", s.users.get(w.host).name, "version", w.version, "mods", w.mods);
        });
        s.route("GET /v1/worlds/public", r -> {
            JsonArray out = new JsonArray();
            for (World w : worlds.values()) if (!"friends".equals(w.visibility))
                out.add(obj("id", w.id, "name", w.name, "description", "", "host", w.host, "hostName", s.users.get(w.host).name,
                        "version", w.version, "guests", w.guests, "maxPlayers", w.maxPlayers, "ask", "request".equals(w.visibility)));
            return obj("worlds", out);
        });
        s.route("GET /v1/staff/worlds", r -> {
            s.social.staff(r, false);
            JsonArray out = new JsonArray();
            for (World w : worlds.values()) out.add(staffRow(w.id));
            return obj("worlds", out);
        });
        s.route("POST /v1/staff/worlds/takedown", r -> {
            s.social.staff(r, false);
            String owner = takedown(r.str("id"));
            if (owner == null) throw new Fail(404, "That world is closed");
            for (Social.Report rep : s.social.reports.values()) if (rep.target.equals(r.str("id")) && rep.status.equals("open"))
                rep.status = "actioned";
            if (r.json().has("blockDays")) s.content.block(s.users.get(owner), "worlds", r.num("blockDays", 0));
            return obj("ok", true);
        });
    }

    private World mine(User me) {
        for (World w : worlds.values()) if (w.host.equals(me.uuid)) return w;
        return null;
    }

    private World hosted(User me) {
        World w = mine(me);
        if (w == null) throw new Fail(404, "You're not hosting a world");
        return w;
    }

    private World world(String id) {
        World w = worlds.get(id);
        if (w == null) throw new Fail(404, "That world is closed");
        return w;
    }

    private boolean may(User u, World w) {
        if (w.banned.contains(u.uuid)) return false;
        return w.host.equals(u.uuid) || w.allowed.contains(u.uuid) || "public".equals(w.visibility)
                || w.friendsCanJoin && s.users.get(w.host).friends.contains(u.uuid);
    }

    private void invite(World w, User host, User guest) {
        w.banned.remove(guest.uuid);
        w.allowed.add(guest.uuid);
        s.push(guest.uuid, "world_invite", obj("world", w.id, "host", host.uuid, "hostName", host.name, "name", w.name));
    }

    private void close(World w) {
        worlds.remove(w.id);
        quietly(w.control);
    }

    JsonObject json(World w) {
        JsonArray allowed = new JsonArray();
        for (String a : w.allowed) allowed.add(obj("uuid", a, "username", s.users.get(a).name));
        return obj("id", w.id, "name", w.name, "friendsCanJoin", w.friendsCanJoin, "online", w.control != null,
                "guests", w.guests, "code", w.code, "allowed", allowed, "visibility", w.visibility, "maxPlayers", w.maxPlayers);
    }

    String hostName(String id) {
        World w = worlds.get(id);
        return w == null ? null : s.users.get(w.host).name;
    }

    JsonObject staffRow(String id) {
        World w = worlds.get(id);
        if (w == null) return null;
        long reports = s.social.reports.values().stream().filter(r -> r.target.equals(id) && r.status.equals("open")).count();
        return obj("id", w.id, "name", w.name, "host", w.host, "hostName", s.users.get(w.host).name, "guests", w.guests,
                "maxPlayers", w.maxPlayers, "visibility", w.visibility, "version", w.version, "visitors", w.visitors.size(),
                "mods", w.mods.size(), "openedAt", w.openedAt, "description", "", "reports", reports);
    }

    /** Closes a world; returns its host's uuid, or null when it was not open. */
    String takedown(String id) {
        World w = worlds.get(id);
        if (w == null) return null;
        close(w);
        return w.host;
    }

    void close() {
        quietly(relay);
    }

    // ---- relay -------------------------------------------------------------------------------

    private void accept() {
        while (!relay.isClosed()) {
            try {
                Socket socket = relay.accept();
                Thread.ofVirtual().start(() -> connection(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void connection(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] line = readLine(in).split(" ");
            switch (line[0]) {
                case "HOST" -> host(socket, in, line[1]);
                case "DATA" -> {
                    CompletableFuture<Socket> waiting;
                    synchronized (s) {
                        World w = byKey(line[1]);
                        waiting = w == null ? null : streams.remove(line[2]);
                    }
                    if (waiting == null) quietly(socket);
                    else waiting.complete(socket);
                }
                case "JOIN" -> join(socket, line[1]);
                default -> quietly(socket);
            }
        } catch (Exception e) {
            quietly(socket);
        }
    }

    private void host(Socket socket, InputStream in, String key) throws IOException {
        World w;
        synchronized (s) {
            w = byKey(key);
            if (w != null) {
                quietly(w.control);
                w.control = socket;
            }
        }
        if (w == null) {
            write(socket, "ERR not hosting");
            quietly(socket);
            return;
        }
        write(socket, "OK");
        try {
            while (readLine(in) != null) {
                // PINGs keep the link open; nothing else is expected from the host here.
            }
        } catch (IOException ignored) {
        }
        synchronized (s) {
            if (w.control == socket) w.control = null;
        }
        quietly(socket);
    }

    private void join(Socket guest, String ticket) throws Exception {
        World w;
        String stream = VeloServer.id(), name;
        CompletableFuture<Socket> data = new CompletableFuture<>();
        synchronized (s) {
            String[] t = tickets.remove(ticket);
            w = t == null ? null : worlds.get(t[0]);
            User u = t == null ? null : s.users.get(t[1]);
            if (w == null || !may(u, w)) {
                refuse(guest, "not allowed");
                return;
            }
            if (w.guests >= w.maxPlayers) {
                refuse(guest, "full");
                return;
            }
            if (w.control == null) {
                refuse(guest, "host didn't answer");
                return;
            }
            name = u.name;
            streams.put(stream, data);
            write(w.control, "OPEN " + stream + " " + name);
            w.visitors.add(u.uuid);
        }
        Socket host;
        try {
            host = data.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            synchronized (s) {
                streams.remove(stream);
            }
            refuse(guest, "host didn't answer");
            return;
        }
        write(guest, "OK");
        synchronized (s) {
            w.guests++;
        }
        Thread back = Thread.ofVirtual().start(() -> copy(host, guest));
        copy(guest, host);
        back.join();
        synchronized (s) {
            w.guests--;
        }
    }

    private World byKey(String key) {
        for (World w : worlds.values()) if (w.hostKey.equals(key)) return w;
        return null;
    }

    private static void refuse(Socket socket, String why) throws IOException {
        write(socket, "ERR " + why);
        quietly(socket);
    }

    /** Copies until either side ends, then closes both so the other direction ends too. */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        quietly(from);
        quietly(to);
    }

    private static void write(Socket socket, String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** One line read byte by byte, so nothing after it is taken from the raw stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void quietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
