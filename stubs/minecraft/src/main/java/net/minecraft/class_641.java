// Stand-in for the host game's net.minecraft.class_641 (ServerList): the saved servers live in servers.dat in the
// game folder (the stand-in writes it as plain lines, name TAB address); load reads it in, save writes it back.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_641 {
    private final List<class_642> servers = new ArrayList<>();
    private final Path file;

    public class_641(class_310 client) { file = client.field_1697.toPath().resolve("servers.dat"); }

    /** loadFile() */
    public void method_2981() {
        servers.clear();
        try {
            if (!Files.exists(file)) return;
            for (String line : Files.readAllLines(file)) {
                String[] f = line.split("\t", 2);
                if (f.length == 2) servers.add(new class_642(f[0], f[1], class_642.class_8678.field_45611));
            }
        } catch (IOException e) {
            // The game's list logs a failed read and carries on, while this stub throws.
            throw new UncheckedIOException(e);
        }
    }

    /** saveFile() */
    public void method_2987() {
        List<String> lines = new ArrayList<>();
        for (class_642 server : servers) lines.add(server.field_3752 + "\t" + server.field_3761);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            // The game logs a failed save instead of throwing.
            throw new UncheckedIOException(e);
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

    /** updateServerListEntry(server): the saved entry with the same name and address takes the server's place. */
    public static void method_2986(class_642 server) {
        class_641 list = new class_641(class_310.method_1551());
        list.method_2981();
        for (int i = 0; i < list.servers.size(); i++) {
            class_642 saved = list.servers.get(i);
            if (saved.field_3752.equals(server.field_3752) && saved.field_3761.equals(server.field_3761)) list.servers.set(i, server);
        }
        list.method_2987();
    }
}
