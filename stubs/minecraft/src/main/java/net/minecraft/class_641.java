// Stand-in for the host game's net.minecraft.class_641 (ServerList): the saved servers live in a shared store (the
// stand-in's servers.dat, filled by the launcher or a test); load copies it in, save writes it back.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_641 {
    /** The saved server list every instance loads from and saves to. */
    public static final List<class_642> SAVED = new ArrayList<>();

    private final List<class_642> servers = new ArrayList<>();

    public class_641(class_310 client) {}

    /** loadFile() */
    public void method_2981() {
        servers.clear();
        synchronized (SAVED) { servers.addAll(SAVED); }
    }

    /** saveFile() */
    public void method_2987() {
        synchronized (SAVED) {
            SAVED.clear();
            SAVED.addAll(servers);
        }
    }

    /** get(index) */
    public class_642 method_2982(int index) { return servers.get(index); }

    /** get(address): the entry with that address, or null */
    public class_642 method_44295(String address) {
        for (class_642 server : servers) if (server.field_3761.equals(address)) return server;
        return null;
    }

    /** size() */
    public int method_2984() { return servers.size(); }

    /** add(server, hidden) */
    public void method_2988(class_642 server, boolean hidden) { servers.add(server); }

    /** updateServerListEntry(server): a saved entry with the same address takes the server's values. */
    public static void method_2986(class_642 server) {
        synchronized (SAVED) {
            for (int i = 0; i < SAVED.size(); i++) {
                if (SAVED.get(i).field_3761.equals(server.field_3761)) SAVED.set(i, server);
            }
        }
    }
}
